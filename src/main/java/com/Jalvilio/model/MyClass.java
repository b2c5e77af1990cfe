/*
 * Mutable bean for one class's title, teacher, id and length, with each setter storing its
 * argument unchanged and no checks.
 */
package com.Jalvilio.model;

public class MyClass {
    private int classId;
    private String classTitle;
    private String teacher;
    /**
     * Length is kept as free text, unlike PactClassDetail, which holds it as an int, so no
     * arithmetic or unit parsing happens here.
     */
    private String timeLength;
    public int getClassId(){
        return classId;
    }
    public String getClassTitle(){
        return classTitle;
    }
    public String getTeacher(){
        return teacher;
    }
    public String getTimeLength(){
        return timeLength;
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
    public void setTimeLength(String t){
        timeLength = t;
    }
}
