/*
 * Mutable holder for one open lesson's title, duration text and file location, each stored exactly
 * as set.
 */
package com.Jalvilio.model;

public class OpenLesson {
    /**
     * Duration is a String, so its format is whatever the caller supplies.
     */
    private String duration;
    private String fileURL;
    private String title;

    public String getDuration(){
        return duration;
    }
    public String getFileURL(){
        return fileURL;

    }
    public String getTitle(){
        return title;
    }
    public void setDuration(String d){
        duration = d;
    }
    public void setFileURL(String f){
        fileURL = f;
    }
    public void setTitle(String t){
        title = t;
    }

}
