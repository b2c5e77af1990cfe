/*
 * Mutable holder for one learning-history record that pairs a user id and class id with a
 * last-learned date, set and read only through plain accessors.
 */
package com.Jalvilio.model;

import java.util.Date;

public class ClassLearnHistory {
    private int classId;
    private Date lastLearnDate;
    private int userId;
    public int getClassId(){
        return classId;
    }
    public Date getLastLearnDate(){
        return lastLearnDate;
    }
    public int getUserId(){
        return userId;
    }
    public void setClassId(int i){
        classId = i;
    }
    /**
     * Stores the caller's Date object itself, so later changes to that object show through
     * getLastLearnDate.
     */
    public void setLastLearnDate(Date d){
        lastLearnDate = d;
    }
    public void setUserId(int i){
        userId = i;
    }

}
