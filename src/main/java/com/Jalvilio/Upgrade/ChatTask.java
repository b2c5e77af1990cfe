/*
 * Fetches chat entries from the answer endpoint as an AsyncTask and inserts new ones into the chat
 * table. prepareUrl reads the highest _id among rows with type 1 and sends it as mobile_qid along
 * with the stored credentials. doInBackground requests that URL and hands the parsed XML to
 * updateChatTable. All work is skipped when the network was unavailable at construction, and
 * network or parse failures are swallowed.
 */
package com.Jalvilio.Upgrade;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.Jalvilio.Constans;
import com.Jalvilio.SysApplication;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.util.ImageUtil;
import com.Jalvilio.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChatTask extends AsyncTask<String,Long,Void> {
	private final boolean mNetworkAvailable;
	private Context context;
    int nLoginRet = 0;
	private DBHelper helper;
	
	public ChatTask(Context context) {
		// Network availability is sampled once here. The context must be an Activity or the cast
		// throws.
		mNetworkAvailable=Utils.isNetworkAvailable((Activity) context);
		this.context = context;
		helper = new DBHelper(context);
	}

	@Override
	protected Void doInBackground(String... params){
		
		if(mNetworkAvailable){
			
		InputStream is = null;
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(prepareUrl());
			conn = (HttpURLConnection)url.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(5000);
			conn.connect();
			// Without a 200 status and a positive Content-Length, nothing is parsed and the table
			// is unchanged.
			if(conn.getResponseCode() == 200 && conn.getContentLength() > 0){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				factory.setIgnoringComments(true);

				try{
					is = conn.getInputStream();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(is);
					updateChatTable(doc);
				 }catch(IOException ex){
				 }finally{
					 if(is != null)
					 {
						 is.close();
					 }
				 }
			}
		} catch(Exception e){
		}finally{
			if(conn != null){
				conn.disconnect();
			}
			if(is != null){
				try{
					is.close();
				}catch(Exception e){}
			}
		}
		}
		return null;
	}
	
	public String prepareUrl(){
	  	// Stays 0 if the query throws, so the request then asks from mobile_qid 0.
	  	Long mobile_qid = 0L;
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM chat where type=1", null);
			if(cursor.moveToFirst()){
				mobile_qid = cursor.getLong(0);
			}
			cursor.close();
			db.close();
		}catch(Exception e){}
		return String.format(Constans.ANSWER_URL, SysApplication.getUserName(),
	 			 SysApplication.getPassWord(), mobile_qid);
	}
	
	public void updateChatTable(Document doc)
	{
		final SQLiteDatabase db = helper.getWritableDatabase();
		try{
			NodeList nodeList = doc.getElementsByTagName("chat");
			final ContentValues values = new ContentValues();
			db.beginTransaction();
			for(int i = 0,len = nodeList.getLength();i < len;i++)
			{
				// The ContentValues is reused across entries, so clearing it keeps a photo from
				// one entry out of the next entry that has none.
				values.clear();
				Element elem = (Element)nodeList.item(i);
				values.put("content", elem.getAttribute("content"));
				// The dateline gets three zeros appended, e.g. "1400000000" becomes
				// "1400000000000". The duplicate check below uses the same suffix so stored rows
				// match.
				values.put("date", elem.getAttribute("dateline")+"000");
				values.put("name", "老师");
				Cursor cursor=db.rawQuery("SELECT name FROM chat WHERE date = ?",
						new String[] { elem.getAttribute("dateline") + "000" });
				// A row with the same date counts as already stored, so fetching the same reply
				// again inserts nothing. Two distinct entries sharing a dateline keep only the
				// first.
				if (!cursor.moveToFirst()) {
				 String photo = elem.getAttribute("photo");
				 if(!photo.equals(""))
				 {
					try{
						 // A failed image download still inserts the row, just without a photo
						 // column.
						 values.put("photo", ImageUtil.compressPicture(ImageUtil.getImageFromUrl(photo)));
					 }
					catch(Exception e)
					{
						e.printStackTrace();
					}
				  }
					db.insert("chat", null, values);
				}
				cursor.close();
				
		}
			
			// All inserts commit together. An exception before this point leaves endTransaction to
			// roll back every row from this response.
			db.setTransactionSuccessful();
		 }finally{
			db.endTransaction();
			db.close();
		  }
	}

}
