/*
 * Static helpers used across the app: network checks, key-value storage in the "eaststudy"
 * preferences file, device identifiers, storage-space checks, image loading, XML requests to the
 * lesson and login servers, notifications, lesson-table updates, and deleting app data. Most
 * methods stand alone, but getSiteUrl runs two requests in order. The first stores the main-site
 * address under "url" with add, and the second reads it back with get to build the login URL.
 * getImage uses isNetworkAvailable, AsyncImageLoader and ImageUtil. Failures are mostly swallowed
 * and turned into defaults or status codes rather than thrown.
 */
package com.Jalvilio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.Constans;
import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.ui.chat.ChatActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils {
	/**
	 * Posts the toast through runOnUiThread, so it can be called from a background thread.
	 */
	public static void showToast(final Activity activity, final String content) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(activity, content,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
	
	
	/**
	 * Runs on the UI thread like showToast; a null textView is skipped silently rather than
	 * throwing.
	 */
	public static void setTextViewContent(final Activity activity, final TextView textView, final String content) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (textView != null) {
					textView.setText(content);
				}
			}
		});
	}

	
	

	/**
	 * 获取网络状态
	 * @param pContext
	 * @return
	 */
	public static boolean isNetworkAvailable(Activity pContext) {
		// Returns true as soon as any network reported by the ConnectivityManager is connected,
		// and false if the array is empty or none are connected.
		boolean outcome = false;

		ConnectivityManager cmgr = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] networkInfos = cmgr.getAllNetworkInfo();

		for (int i = 0; i < networkInfos.length; i++) {
			
			if (networkInfos[i].isConnected()) {
				outcome = true;
				break;
				
			}
		}

		return outcome;
	}
	
	
	/**
	 * Same check as the Activity overload; a call passing an Activity binds to that overload at
	 * compile time, and any other Context comes here.
	 */
	public static boolean isNetworkAvailable(Context pContext) {
		boolean outcome = false;

		ConnectivityManager cmgr = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] networkInfos = cmgr.getAllNetworkInfo();

		for (int i = 0; i < networkInfos.length; i++) {
			
			if (networkInfos[i].isConnected()) {
				outcome = true;
				break;
				
			}
		}

		return outcome;
	}
	
	/**
	 * 是否EDGE网络
	 * @param context
	 * @return
	 */

	@SuppressWarnings("deprecation")
	public static boolean isEdgeConn(Context context)
	{
		// True only when a connected network has type name "mobile" and subtype "EDGE", both
		// compared case-insensitively; the first match ends the loop.
		boolean mbEdgeConn = false;

		ConnectivityManager cmgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo[] networkInfos = cmgr.getAllNetworkInfo();
		
		for (int i = 0; i < networkInfos.length; i++) {
			if (networkInfos[i].getState().equals(NetworkInfo.State.CONNECTED))
			{
				String strTypeName = networkInfos[i].getTypeName();
				if ( strTypeName.equalsIgnoreCase("mobile") )
				{
					String strSubTypeName = networkInfos[i].getSubtypeName();
					if ( strSubTypeName.equalsIgnoreCase("EDGE") )
					{
						mbEdgeConn = true;
						break;
					}					
				}
			}
		}
		return mbEdgeConn;
	}

	/**
	 * The result is inverted: true means the network is NOT available, and in that case a dialog
	 * is shown first. Callers typically return early when it is true.
	 */
	public static boolean net(Activity pContext) 
	{
		Boolean bNet = !isNetworkAvailable(pContext);
		if (bNet) {
			// The click listener is empty, so the button only dismisses the dialog.
			Dialog alertDialog = new AlertDialog.Builder(pContext).setTitle("提示").setMessage("网络不可用，请检查网络连接").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					
				}
			}).create();
	        alertDialog.show();
		}
		return bNet;
	}


	/**
	 * Same inverted result as net, but reports the problem with a long toast instead of a dialog.
	 */
	public static boolean netToast(Activity pContext) {
		Boolean bNet = !isNetworkAvailable(pContext);
		if (bNet) {
			Toast.makeText(pContext, "网络不可用，请检查网络连接", Toast.LENGTH_LONG).show();
		}
		return bNet;
	}
	
	
	/**
	 * commit writes synchronously, so the value is on disk before the method returns; the same
	 * preferences file is used by get, addInt and getInt.
	 */
	public static void add(Context c,String key,String value) {
		SharedPreferences mSharedPreferences  =  c.getSharedPreferences("eaststudy", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void addInt(Context c,String key, int value) {
		SharedPreferences mSharedPreferences  =  c.getSharedPreferences("eaststudy", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	
	/**
	 * A missing key yields a fixed default address rather than an empty string; any exception
	 * while reading leaves the result as "".
	 */
	public static String get(Context c,String key) {
		String value = "";
		try {
			SharedPreferences mSharedPreferences  =  c.getSharedPreferences("eaststudy", Context.MODE_PRIVATE); 
			value = mSharedPreferences.getString(key, "http://mobile.courseportal.example/");
		} catch (Exception e) {

		}
		
		return value;
	}
	
	
	/**
	 * Both a missing key and a failed read give 0, so callers cannot tell them apart from a stored
	 * 0.
	 */
	public static int getInt(Context c,String key) {
		int value = 0;
		try {
			SharedPreferences mSharedPreferences  =  c.getSharedPreferences("eaststudy", Context.MODE_PRIVATE); 
			value = mSharedPreferences.getInt(key, 0);
		} catch (Exception e) {

		}
		
		return value;
	}
	
	
	
	
	public static String getTelphoneIMEI(Context pContext)
	{
		return "1";
		
	}
	
	/**
	 * 取IMEI        AndroidManifest.xml :  <uses-permission android:name="android.permission.READ_PHONE_STATE" />
	 */
	public static String getIMEI(Context pContext) {
		TelephonyManager telMarger = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEIid = null;		
		IMEIid = telMarger.getDeviceId();
		if (null == IMEIid || "null".equalsIgnoreCase(IMEIid)) {
			IMEIid = getMac(pContext);
		}
		return IMEIid;
	}
	
	/**
	 * 取MAC地址
	 */
	public static String getMac(Context pContext) {		
		// On success the result is "wifi" followed by the adapter's MAC; a null or "null" address,
		// or any exception, gives the fixed string "divice_id_null".
		StringBuilder mac = new StringBuilder();
		
		try {
			WifiManager wifi = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String wifimac = info.getMacAddress();
			if  (null != wifimac && !"null".equalsIgnoreCase(wifimac)) {
				mac.append("wifi");
				mac.append(wifimac);
				return mac.toString();
			}
		} catch (Exception e) {

		}
		return "divice_id_null";
	}
	
	
	/**
	 * u is one mebibyte. The size is shown in GB only when it exceeds 1024 MB, with at most one
	 * fractional digit and a trailing space. Example: 3221225472 bytes is 3072 MB, above 1024, so
	 * the result is "3GB ". Exactly 1073741824 bytes is not above 1024, so it stays in MB with
	 * locale grouping.
	 */
	public static String formatBytes(long size) {  
		DecimalFormat f = (DecimalFormat) DecimalFormat.getInstance();
        f.setMaximumFractionDigits(1);

		long u = 1048576;
		String fo;
		
		if ((size / (double)u ) > 1024) {
			fo = f.format(size / (double)u / 1024) + "GB ";
		} else {
			fo = f.format(size / (double)u) + "MB ";
		}
		
		return fo;
    } 
	/**
	 * 显示SD卡总空间和剩余空间
	 * 
	 */
	public static void setFreeSpace(Context pContext) {
		try {
			// The context must be an Activity whose layout contains all_free_space; otherwise the
			// cast or setText fails and the catch below hides it.
			TextView mFreeSpaceText = (TextView) ((Activity)pContext).findViewById(R.id.all_free_space);
		
			StatFs stat = new StatFs(EastStudy.STORAGE_PATH);
			long blockSize = stat.getBlockSize();
	        // getAvailableBlocks is multiplied by a long, so the product is computed in long
	        // arithmetic.
	        long e = stat.getAvailableBlocks() * blockSize;
	        long i = stat.getBlockCount() * blockSize;
			mFreeSpaceText.setText("存储卡总空间:" + formatBytes(i) + "           剩余空间:" + formatBytes(e));
		} catch (Exception e3) {

		}
		
	}
	
	
	/**
	 * 检查SD卡剩余空间是否超过150M
	 * 
	 */
	public static boolean enough(Context pContext) {
		// Free space must be strictly above 150 MB; exactly 150 MB returns false and shows a
		// toast. If StatFs throws, the method falls through and returns true.
		try {
			StatFs stat = new StatFs(EastStudy.STORAGE_PATH);
			long blockSize = stat.getBlockSize();
	        long e = stat.getAvailableBlocks() * blockSize;
	        
	        if ((e / (double)(1048576 )) > 150) {
				return true;
			}
	        
			Toast.makeText(pContext, "空间不足150M!", Toast.LENGTH_SHORT).show();
			return false;
		} catch (Exception e3) {
			
		}
		
		return true;
	}
	
	
	public static void getImage(Context context, String photo, ImageView image )  {
		// Null or empty photo leaves the ImageView untouched.
		if (photo != null && !photo.equals("")) {
			// imageName keeps the leading slash from lastIndexOf, and the same name is used both
			// for the local lookup and for storing the downloaded bitmap.
			String imageName = photo.substring(photo.lastIndexOf("/"), photo.length());
			String path = EastStudy.ImagePath + "/" + imageName;
			File f = new File(path);
			if (f.exists()) {
				image.setImageDrawable(Drawable.createFromPath(path));
			} else {				
				// The context is cast to Activity to reach the Activity overload of
				// isNetworkAvailable.
				if (Utils.isNetworkAvailable((Activity) context)  == true) {
					Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(
							photo, image, new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										ImageView imageView, String imageUrl) {
									// The callback path sets the image when the loader finishes
									// later; only a non-null drawable replaces the current one.
									if (imageDrawable != null) {
										imageView
												.setImageDrawable(imageDrawable);
									}
								}
							});
	
					// A non-null return means the loader already had the image, so it is shown at
					// once and also written to storage under imageName. The cast assumes the
					// cached drawable is a BitmapDrawable.
					if (cachedImage != null) {
						image.setImageDrawable(cachedImage);
						
						
						BitmapDrawable bd = (BitmapDrawable) cachedImage;
						Bitmap bitmap = bd.getBitmap();
						
						
						ImageUtil.storeInSD(bitmap, imageName);
					}
				}													
			}
		}
	}
	
	public static String GetActualUrl(String id) {
		
		// The id is placed into the lessonid query parameter unescaped.
		String mUrl = String.format("http://lessons.courseportal.example/xmlaction!lessoncheckxml.do?lessonid=%s", id);
		boolean bRet = true;
		InputStream stream = null; 
		String mLessonUrl = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(true);
			
			stream = HttpUtil.getInputStream( mUrl);			
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(stream);
			String retVal = "";
			
	        NodeList nodes = doc.getElementsByTagName("SUCCESS");
	        
			// When several SUCCESS elements exist, the value attribute of the last one wins; with
			// none, retVal stays "" and the error branch runs.
			for (int i = 0, max = nodes.getLength(); i < max; i++) {
				Element node = (Element) nodes.item(i);
				retVal = node.getAttribute("value");
			}
			
			if (retVal.equals("1")) {
				nodes = doc.getElementsByTagName("downurl");
				for (int i = 0, max = nodes.getLength(); i < max; i++) {
					Element node = (Element) nodes.item(i);
					mLessonUrl = node.getAttribute("value");
					bRet = true;
				}
			} else {
				nodes = doc.getElementsByTagName("errormsg");
				for (int i = 0, max = nodes.getLength(); i < max; i++) {
					Element node = (Element) nodes.item(i);
					mLessonUrl = node.getAttribute("emsg");
					bRet = false;
				}
			}
							
		} catch (Exception e) {
			return "";
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ee) {
				}				
			}
		}
		if (!bRet) {
			return "";
		}
		return mLessonUrl;
	}
	
	public static String getVersion(Context pContext) {
		return "1.1.0";
	}
	
	/**
	 * 获取主站地址并登录
	 * @return 1 登录成功, 0 登录失败, 2 网络或数据错误, 3 有新版本
	 */
	public static int getSiteUrl(Context pContext) {
		String loginUri = null;
		InputStream stream = null; 
		HttpURLConnection connection = null;
		try {
			loginUri = String.format("http://mobile.courseportal.example/xmlaction!mainloginxml.do?tqpadsn=%s&tqpadver=%s", "partner", Utils.getVersion(pContext));
			Log.v("main", loginUri);
			URL url = new URL(loginUri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(3000);
			connection.connect();
			// A response without a positive Content-Length counts as error 2, even when the status
			// is 200.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLength() <= 0) {
				return 2;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(true);
			
			stream = connection.getInputStream();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(stream);
			
			String retVal = "";
			
	        NodeList nodes = doc.getElementsByTagName("SUCCESS");
			for (int i = 0, max = nodes.getLength(); i < max; i++) {
				Element node = (Element) nodes.item(i);
				retVal = node.getAttribute("value");
			}
			
			if (retVal.equals("1")) {
				retVal = "";
				nodes = doc.getElementsByTagName("randserial");							
				for (int i = 0, max = nodes.getLength(); i < max; i++) {
					Element node = (Element) nodes.item(i);
					retVal = node.getAttribute("value");
				}
				if (!"".equals(retVal)) {
					Utils.add(pContext, "url", retVal);
				} else {
					return 2;
				}
				
				
			} else if (retVal.equals("2")) {
				NodeList nodes2 = doc.getElementsByTagName("randserial");
				String new_app_url = "";
				for (int i = 0, max = nodes2.getLength(); i < max; i++) {
					Element node = (Element) nodes2.item(i);
					new_app_url = node.getAttribute("value");
				}
					
				if ("".equals(new_app_url)) {
					return 2;
				}
					
				Utils.add(pContext, "updateurl", new_app_url);
				
				return 3;
			} else {
				return 2;
			}
		} catch (Exception e) {
			// Any exception in phase one also maps to 2; the finally block disconnects and closes
			// the stream on every path, including the early returns.
			return 2;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ee) {
				}				
			}
		}
		
		// 主站地址已保存，继续登录
		HttpURLConnection conn = null;
		InputStream st = null; 
		try {
			
			// The value sent as tqpadmac comes from getTelphoneIMEI.
			String imei = getTelphoneIMEI(pContext);
			
			// If "url" were missing, get would supply its default address; phase one has just
			// written it, though.
			String mainurl = Utils.get(pContext, "url");
			String mUri = String.format(mainurl + "/xmlaction!loginxml.do?tqpadver=%s&tqpadmac=%s&tqpadsn=%s", Utils.getVersion(pContext), imei,"partner");
			Log.v("main", "1 LOGIN " + mUri);
			URL mURL = new URL(mUri);
			conn = (HttpURLConnection) mURL.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(3000);
			conn.connect();
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getContentLength() > 0) {
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				factory.setIgnoringComments(true);
				
				st = conn.getInputStream();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(st);
				String retVal = "";							        
		        
		        NodeList nodes = doc.getElementsByTagName("SUCCESS");
				for (int i = 0, maxCount = nodes.getLength(); i < maxCount; i++) {
					Element node = (Element) nodes.item(i);
					retVal = node.getAttribute("value");
				}
				
				if (retVal.equals("1")) {
					
					retVal = "";
					
					
					nodes = doc.getElementsByTagName("randserial");							
					for (int n = 0, max = nodes.getLength(); n < max; n++) {
						Element node = (Element) nodes.item(n);
						// The value attribute read here is overwritten at once by the weibo
						// attribute, so only weibo is logged and stored. Each randserial element
						// stores its weibo value in turn, and the last one remains.
						retVal = node.getAttribute("value");
						retVal = node.getAttribute("weibo");
						Log.v("main", "main  weibo" + retVal);
						Utils.add(pContext, "weibo", retVal);
						
						
					}
					return 1;
				} else {
					// The error message is read but not returned; callers only see 0.
					nodes = doc.getElementsByTagName("errormsg");
					for (int n = 0, max = nodes.getLength(); n < max; n++) {
						Element node = (Element) nodes.item(n);
						retVal = node.getAttribute("emsg");
					}
					return 0;
				}
			} else {
				return 2;
			}
		} catch (Exception e2) {
			return 2;

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception ee) {
				}				
			}
		}
	}
	
	public static void setNotification(Context c) {
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		String name = "您有新的回复";
		int icon = R.drawable.logo;
		
		// Uses the legacy Notification constructor and setLatestEventInfo. Tapping opens
		// ChatActivity, and FLAG_AUTO_CANCEL removes the notification when tapped.
		Notification nf = new Notification(icon, name, System.currentTimeMillis());
		
		Intent intent = new Intent(c, ChatActivity.class);
		PendingIntent contentIndent = PendingIntent.getActivity(c, 0, intent, 0);
		nf.setLatestEventInfo(c,name, "", contentIndent);
		nf.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 means each new reply notification replaces the previous one instead of
		// stacking.
		nm.notify(0, nf);
	}
	
	/**
	 * Upserts every lesson element into the lesson table inside one transaction. One ContentValues
	 * object is reused, and every key except status is overwritten on each pass.
	 */
	public static void updateDemoTable(Document doc, SQLiteDatabase db) {
		NodeList nodes = doc.getElementsByTagName("lesson");
		ContentValues values = new ContentValues();
		db.beginTransaction();
		for (int i = 0, max = nodes.getLength(); i < max; i++) {
			Element node = (Element) nodes.item(i);
			String id = node.getAttribute("_id");
			
			// Ids are shifted by 200000000, so a lesson with _id 15 is stored as 200000015. A
			// non-numeric _id throws NumberFormatException.
			values.put("_id", Long.valueOf(Long.valueOf(id).longValue() + 200000000L));
			values.put("url", node.getAttribute("url"));
			values.put("name", node.getAttribute("name"));
			values.put("type", Integer.valueOf(2));
			values.put("sort_order", Integer.valueOf(0));
			values.put("course_id", Integer.valueOf(-1));
			values.put("photo", node.getAttribute("photo"));					
			Cursor c = db.rawQuery("SELECT _id FROM lesson WHERE _id =  " + values.getAsLong("_id"), null);				
			// An existing row is updated without touching status; only new rows get status 0.
			if (c.moveToFirst()) {
				db.update("lesson", values, " _id =" + values.getAsLong("_id"), null);
			} else {
				values.put("status", Integer.valueOf(0));
				db.insert("lesson", null, values);					
				// status is removed again so the next element's update does not reset an existing
				// row's status.
				values.remove("status");
			}
			c.close();
		}
		db.setTransactionSuccessful();
	}

	public static void flow(String mUrl, Long count, String imei, int lid) {
		String url_param = "";
		// The request is sent only when "lessonid=" occurs after the first character of mUrl and
		// count is non-zero. url_param serves only as that guard; the request itself is built from
		// lid and count.
		if (mUrl.indexOf("lessonid=") > 0) {
			url_param = mUrl.substring(mUrl.indexOf("lessonid="));
		}
		if (!"".equals(url_param) && count != 0) {
			try {
				String url = "http://lessons.courseportal.example/xmlaction!listenAndr.do?lid="+lid+"&lessontype=1&stss=" + count;
				// Any failure is printed and ignored, so the caller never learns whether the
				// request reached the server.
				HttpUtil.getString(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void wenduStats(String lid) {
		try {
			// lid is inserted unescaped, along with the current user id from SysApplication.
			String url = String.format("http://www.tutorsite.example/api/mobile/gethits.aspx?lid=%s&userid=%s", lid, SysApplication.getUserId());
			HttpUtil.getString(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void log(String result) {
		// Logs under the "main" tag only when Constans.DEBUG is set.
		if (Constans.DEBUG) {
			Log.v("main", result);
		}
	}
	
	public static void clearApplicationData(Context pContext) {
		File cache = pContext.getCacheDir();
		// The parent of the cache directory is the app's data directory. Every entry in it except
		// "lib" is deleted recursively, including preferences and databases.
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
	}
	
	/**
	 * Deletes children depth-first and stops at the first failure, returning false and leaving the
	 * rest in place. A plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
}
