/*
 * Mutable bean for one open class's display data: id, title, teacher, length, image, video link
 * and an integer pingFen. Every setter copies its argument into the matching field without checks,
 * and every getter returns it unchanged, so the object carries no behaviour beyond holding values.
 */
package com.Jalvilio.model;

public class OpenClassDetail {
    private int netOpenClassId;
    /**
     * Image and video locations are plain Strings, unchecked, so null or malformed values are
     * returned as given.
     */
    private String netOpenClassImg;
    private String netOpenClassTitle;
    private String netOpenVideoUrl;
    /**
     * A pingFen that was never set reads as 0, the same as an explicit 0.
     */
    private int pingFen;
    private String teacherName;
    private String timeLength;
    public int getNetOpenClassId(){
        return netOpenClassId;
    }
    public String getNetOpenClassImg(){
        return netOpenClassImg;
    }
    public String getNetOpenClassTitle(){
        return netOpenClassTitle;
    }
    public String getNetOpenVideoUrl(){
        return netOpenVideoUrl;
    }
    public int getPingFen(){
        return pingFen;
    }
    public String getTeacherName(){
        return teacherName;
    }

    public String getTimeLength() {
        return timeLength;
    }

    public void setNetOpenClassId(int i){
        netOpenClassId = i;
    }
    public void setNetOpenClassImg(String s){
        netOpenClassImg = s;
    }
    public void setNetOpenClassTitle(String t){
        netOpenClassTitle = t;
    }
    public void setNetOpenVideoUrl(String t){
        netOpenVideoUrl = t;
    }
    public void setPingFen(int i){
        pingFen = i;
    }
    public void setTeacherName(String name){
        teacherName = name;
    }
    public void setTimeLength(String t){
        timeLength = t;
    }
}
