/*
 * Reads and writes rows of the chat table. Each method opens the database from its own DBHelper,
 * runs one statement, and closes the database before returning. Rows become Chat objects through
 * rowMapper. add supplies its own _id from the clock instead of letting SQLite assign one.
 */
package com.Jalvilio.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Jalvilio.bean.Chat;
import com.Jalvilio.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {

    private DBHelper helper;
    
    public ChatManager(Context context){
        helper = new DBHelper(context);
    }
    
    /**
     * _id is not copied into the Chat. date is read as a string and parsed, so a NULL date makes
     * Long.parseLong throw NumberFormatException.
     */
    private Chat rowMapper(Cursor cursor){
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        String photo= cursor.getString(cursor.getColumnIndex("photo"));
        Integer type = cursor.getInt(cursor.getColumnIndex("type"));
        Long date =Long.parseLong(cursor.getString(cursor.getColumnIndex("date")));
         
        Chat c = new Chat();
        c.setName(name);
        c.setContent(content);
        c.setDate(date);
        c.setType(type);
        c.setPhoto(photo);
        return c;
    }
    
    public List<Chat> list(){
        SQLiteDatabase db = helper.getReadableDatabase(); 
        // Rows come back oldest first by date. The seed row's date is far smaller than
        // System.currentTimeMillis values, so it tends to sort first.
        Cursor cursor = db.rawQuery("SELECT * FROM chat order by date asc", null);
        List<Chat> chats = new ArrayList<Chat>();
        while (cursor.moveToNext()) {
            Chat c = rowMapper(cursor);
            chats.add(c);
        }

        cursor.close();
        db.close();
        return chats;
    }
    
    
    public Chat get(Integer id){
        SQLiteDatabase db = helper.getReadableDatabase(); 
        // SQLite matches table names without regard to case, so Chat reaches the chat table. _id
        // is the primary key, so the loop maps at most one row, and null is returned when none
        // matches.
        Cursor cursor = db.rawQuery("SELECT * FROM Chat where _id = ?", new String[]{id+""});
        Chat l = null;
        while (cursor.moveToNext()) {
            l = rowMapper(cursor);
        }

        cursor.close();
        db.close();
        return l;
    }
    
    // 不使用AutoKey
    public long add(Chat c){  
        // Two adds within the same millisecond produce the same primary key. The second execSQL
        // then throws SQLException, and finally still closes the database.
        long id = System.currentTimeMillis();
        SQLiteDatabase db =  helper.getReadableDatabase();  
        try {
            String sql = "INSERT INTO chat(_id,name ,content ,type ,photo ,date  ) " +
                        "VALUES(?,?,?,?,?,? ) "; 
            db.execSQL(sql, new Object[]{id, c.getName(), c.getContent(),
                                c.getType(), c.getPhoto(), c.getDate()});  
        } finally {
            db.close();
        }
        return id;
    } 
    
    public void delete(long id){
        SQLiteDatabase db = helper.getReadableDatabase(); 
        // Deleting an _id that does not exist changes nothing and raises no error.
        db.execSQL("delete from chat where _id = ?", new String[]{id+""});
        db.close();
    }
     
}
