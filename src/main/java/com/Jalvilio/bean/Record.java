/*
 * A plain record of an entry with an id, a date, a lesson id, a name, a time and a total, read and
 * written through getters and setters.
 */
package com.Jalvilio.bean;

public class Record {
    private int _id;
    /**
     * The date is a boxed Long, so it can be null, which getDate returns unchanged and toString
     * prints as "null".
     */
    private Long date;
    private int lesson_id;
    private String name;
    private int time;
    private int total;
    @Override
	public String toString() {
		return "Record [_id=" + _id + ", date=" + date + ", lesson_id="
				+ lesson_id + ", name=" + name + ", time=" + time + ", total="
				+ total + "]";
	}
    
    public int get_id() {
        return _id;
    }

    public Long getDate() {
        return date;
    }

    public int getLesson_id() {
        return lesson_id;
    }

    public String getName() {
        return name;
    }

    public int getTime() {
        return time;
    }

    public int getTotal() {
        return total;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setLesson_id(int lesson_id) {
        this.lesson_id = lesson_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
