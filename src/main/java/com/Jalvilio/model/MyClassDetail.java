/*
 * Mutable record for one lesson inside a class, linking a lesson id and title to the owning
 * classId and to a file location.
 */
package com.Jalvilio.model;

public class MyClassDetail {
    private int classId;
    /**
     * The location is a raw String: setFileURL neither parses nor validates it, so null or
     * malformed values pass straight through.
     */
    private String fileURL;
    private int lessonId;
    private String lessonTitle;
    public int getClassId(){
        return classId;
    }
    public String getFileURL(){
        return fileURL;
    }
    public int getLessonId(){
        return lessonId;
    }
    public String getLessonTitle(){
        return lessonTitle;
    }
    public void setClassId(int i){
        classId = i;
    }
    public void setFileURL(String f){
        fileURL = f;
    }
    public void setLessonId(int i){
        lessonId = i;
    }
    public void setLessonTitle(String l){
        lessonTitle = l;
    }
}
