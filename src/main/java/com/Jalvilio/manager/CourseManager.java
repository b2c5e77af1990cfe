/*
 * Queries the course, demo, lesson and success tables to build course trees for display. rowMapper
 * turns a course or demo row into a Course, taking the Course id from the _id column. The path
 * column is used two ways: LIKE queries match a Course's path inside other rows' paths, and
 * getMyCourseIds splits comma-separated paths of qualifying lessons into an id set.
 * findMyCourseByPid and getMyCourseChildNum filter through that set. Each method opens and closes
 * its own database.
 */
package com.Jalvilio.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.Jalvilio.bean.Course;
import com.Jalvilio.database.DBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CourseManager {

    private DBHelper helper;
    
    public CourseManager(Context context){
        helper = new DBHelper(context);
    }
    
    /**
     * Reads _id rather than the id primary key. demo rows have the same columns, so findByDemoPid
     * can reuse this mapper.
     */
    private Course rowMapper(Cursor cursor){
        Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        Integer parentid = cursor.getInt(cursor.getColumnIndex("parentid"));
        Integer leaf = cursor.getInt(cursor.getColumnIndex("leaf"));
        Integer sort_order= cursor.getInt(cursor.getColumnIndex("sort_order"));
        String info = cursor.getString(cursor.getColumnIndex("info"));
        String teacherid = cursor.getString(cursor.getColumnIndex("teacherid"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        String weibo = cursor.getString(cursor.getColumnIndex("weibo"));
          
        
        Course c = new Course();
        c.set_id(id);
        c.setInfo(info);
        c.setLeaf(leaf);
        c.setName(name);
        c.setParentid(parentid);
        c.setPath(path);
        c.setSort_order(sort_order);
        c.setTeacherid(teacherid);
        c.setWeibo(weibo);
        
        return c;
    }
    
    /**
     * 查询所有Course
     * @return
     */
    public List<Course> list(){
        SQLiteDatabase db = helper.getReadableDatabase(); 
        Cursor cursor = db.rawQuery("SELECT * FROM course", null);
        List<Course> courses = new ArrayList<Course>();
        while (cursor.moveToNext()) {
            Course c = rowMapper(cursor);
            courses.add(c);
        }

        cursor.close();
        db.close();
        return courses;
    }
    
    /**
     * 根据父ID,获取列表
     * @param pid
     * @return
     */
    public List<Course> findByPid(Integer pid){
       
        SQLiteDatabase db = helper.getReadableDatabase(); 
        // pid+"" turns a null pid into the text "null", which matches no integer parentid, so the
        // list comes back empty.
        Cursor cursor = db.rawQuery("SELECT * FROM course where parentid = ?", new String[]{pid+""});
        List<Course> courses = new ArrayList<Course>();
        while (cursor.moveToNext()) {
            Course c = rowMapper(cursor);
            courses.add(c);
        }

        cursor.close();
        db.close();
        
        return courses;
    }
    
    /**
     * 根据父ID,获取列表
     * @param pid
     * @return
     */
    public List<Course> findByPidPath(Integer pid,String  path){
         Cursor cursor;
        try{
             SQLiteDatabase db = helper.getReadableDatabase();
	         // The surrounding %...% makes this a substring match. For example, path "5" also
	         // matches "15,2", so a similar-looking path can widen the result.
	         cursor = db.rawQuery("SELECT * FROM course " +
	         		"where parentid = ? and path like ?", new String[]{pid+"", "%"+path+"%"});
	        
         List<Course> list = new ArrayList<Course>();
         while (cursor.moveToNext()) {
             Course c = rowMapper(cursor);
             list.add(c);
         }
	 
	     cursor.close();
	     db.close();
	     
         return list;
        }catch(Exception e){
        	 // When any step throws, the message is logged and the method returns null instead of
        	 // a list.
        	 Log.v("main", e.getMessage());
        }
        return null;
    }
    
    /**
     * 根据父ID,获取列表
     * @param pid
     * @return
     */
    public List<Course> findByDemoPid(Integer pid){
       
        SQLiteDatabase db = helper.getReadableDatabase(); 
        Cursor cursor = db.rawQuery("SELECT * FROM demo where parentid = ?", new String[]{pid+""});
        List<Course> courses = new ArrayList<Course>();
        while (cursor.moveToNext()) {
            Course c = rowMapper(cursor);
            courses.add(c);
        }

        cursor.close();
        db.close();
        
        return courses;
    }
    
    /**
     * 我的课程列表
     * @param pid
     * @return
     */
    public List<Course> findMyCourseByPid(Integer pid){

    	// getMyCourseIds opens and closes its database before this method opens one, so its close
    	// cannot happen while this method's cursor is still reading.
    	Set<String> set = getMyCourseIds();
        SQLiteDatabase db = helper.getReadableDatabase(); 
        Cursor cursor = db.rawQuery("SELECT * FROM course where parentid = ?", new String[]{pid+""});
        List<Course> courses = new ArrayList<Course>();
        while (cursor.moveToNext()) {
            Course c = rowMapper(cursor);
            // _id is compared as a string with the path tokens. For example, a qualifying path
            // "1,5,9" gives {"1","5","9"}, so a course with _id 5 is kept.
            if(set.contains(c.get_id().toString()) ){
            	courses.add(c);
            }
        }

        cursor.close();
        db.close();
        
        return courses;
    }
    
    /**
     * 查询父ID中最小的作为根ID
     * @return
     */
    public int findRootPid(){
        SQLiteDatabase db = helper.getReadableDatabase(); 
        // MIN returns exactly one row even for an empty table, with a NULL value in that case, so
        // the loop assigns id once. The Integer is unboxed on return.
        Cursor cursor = db.rawQuery("SELECT min(parentid) FROM course  ", null);
        Integer id = null;
        while (cursor.moveToNext()) {
              id = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return id;
    }
    
    
    /**
     * 查询父ID中最小的作为根ID
     * @return
     */
    public int findRootDemoPid(){
        SQLiteDatabase db = helper.getReadableDatabase(); 
        Cursor cursor = db.rawQuery("SELECT min(parentid) FROM demo  ", null);
        Integer id = null;
        while (cursor.moveToNext()) {
              id = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return id;
    }
    
    public Course get(Integer cid){
        SQLiteDatabase db = helper.getReadableDatabase(); 
        Cursor cursor = db.rawQuery("SELECT * FROM course where _id = ?", new String[]{cid+""});
        Course c = null;

        while (cursor.moveToNext()) {
            c = rowMapper(cursor);
        }

        cursor.close();
        db.close();
        return c;
    }
    
    /**
     * 用户课程ID集合
     * @return
     */
    public Set<String> getMyCourseIds(){
        SQLiteDatabase db = helper.getReadableDatabase();
        Set<String> set = new HashSet<String>();
        // status here is the lesson column, since course has no status. Through the left join, a
        // lesson with no matching course yields a NULL path and is skipped below.
        Cursor cursor = db.rawQuery(" SELECT  path  FROM  lesson l left join course  c on c._id =l.course_id where l.type=1 and status = 4", null);
        
        while(cursor.moveToNext()){
        	
        	String idstr = cursor.getString(cursor.getColumnIndex("path"));
        	if(idstr!=null){
	        	// Tokens are trimmed, so "1, 5" gives {"1","5"}. Repeated ids collapse in the set.
	        	// An empty path adds the empty string.
	        	String []  ids = idstr.split(",");
	        	for (String o : ids) {
	        		set.add(o.trim());
				}
        	}
        }
        
        cursor.close();
        db.close();
        
        return set;
    }
    
    /**
     * 查找子目录总数
     * @param c
     * @return
     */
    public int getChildNum(Course c){
    	int i = 0;
    	try{
    		
    		SQLiteDatabase db = helper.getReadableDatabase();
    		
    		Cursor cursor;
    		// A non-leaf counts child courses whose parentid is this _id and whose path contains
    		// this course's path. A leaf counts its lessons. If getLeaf() is null, unboxing
    		// throws, the catch swallows it, and 0 is returned.
    		if(c.getLeaf()!=1){
    			cursor= db.rawQuery(
    				"SELECT count(*) FROM course where parentid = ? and path like ?", 
    				new String[]{c.get_id()+"", "%"+c.getPath()+"%"});
    		}else{
    			cursor = db.rawQuery(
        				"SELECT count(*) FROM lesson where course_id = ?", 
        				new String[]{c.get_id()+""});
    		}
    		
    		while(cursor.moveToNext()){
    			
    			i= cursor.getInt(0);
    		}
    		
    		cursor.close();
    		db.close();
    	}catch (Exception e) {
    		e.printStackTrace();
		}

		return i;
    }
    
    /**
     * 查找子目录中我的课程总数
     * @param c
     * @return
     */
    public int getMyCourseChildNum(Course c){
    	int i = 0;
    	try{
    		// A leaf counts its rows in the success table. A non-leaf counts the child courses
    		// kept by findMyCourseByPid. Any exception leaves i at 0 or at whatever it held.
    		if(c.getLeaf()==1){
				SQLiteDatabase db = helper.getReadableDatabase();
	    		Cursor cursor = db.rawQuery(
	    				"SELECT count(*) " +
	    				"FROM success " +
	    				"where course_id = ?", 
	    				new String[]{c.get_id()+""});
	    		
	    		while(cursor.moveToNext()){
	    			
	    			i= cursor.getInt(0);
	    		}
				
				cursor.close();
	    		db.close();
	    		
	    		return i;
			}
    		
			i = findMyCourseByPid(c.get_id()).size();
			
    	}catch (Exception e) {
    		e.printStackTrace();
		}

		return i;
    }

    
    public List<Course> findByPath(String path){
       
    	try{
	        SQLiteDatabase db = helper.getReadableDatabase(); 
	        // Only the end is a wildcard, so this is a prefix match. "1,5" matches "1,5,9" and
	        // also "1,50". A null path becomes "null%". On an exception, the message is logged and
	        // null is returned.
	        Cursor cursor = db.rawQuery("SELECT * FROM course where  path like ?", new String[]{path+"%"});
	        List<Course> list = new ArrayList<Course>();
	        while (cursor.moveToNext()) {
	            Course c = rowMapper(cursor);
	            list.add(c);
	        }
	
	        cursor.close();
	        db.close();
	        return list;
    	}catch(Exception e){
        	 Log.v("main", e.getMessage());
        }
    	return null;
        
    }
    
}
