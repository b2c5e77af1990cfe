/*
 * Mutable record tying a class's id, title and teacher to a userId along with a numeric length,
 * with plain accessors and no validation.
 */
package com.Jalvilio.model;

public class PactClassDetail {
    private int classId;
    private String classTitle;
    private String teacher;
    /**
     * An int here, where MyClass keeps length as a String; unset it reads 0.
     */
    private int timeLength;
    private int userId;
    public int getClassId(){
        return classId;
    }
    public String getClassTitle(){
        return classTitle;
    }
    public String getTeacher(){
        return teacher;
    }
    public int getTimeLength(){
        return timeLength;
    }
    public int getUserId(){
        return userId;
    }
    public void setClassId(int i){
        classId = i;
    }
    public void setClassTitle(String t){
        classTitle = t;
    }
    public void setTeacher(String t){
        teacher = t;
    }
    /**
     * Accepts any int, including negative values, since nothing is checked.
     */
    public void setTimeLength(int i){
        timeLength = i;
    }
    public void setUserId(int i){
        userId = i;
    }

}
