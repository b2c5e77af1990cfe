/*
 * Shows a page of entries that open the feedback, profile, contacts, friend search, invitation and
 * points explanation screens, plus a daily points claim and a logout button. judge() runs first in
 * onCreate: it loads the stored token into the token field and looks in the local everyday_coins
 * table for a row with that token and today's date. A tap on the claim entry runs its work on a
 * background thread. That thread reports to MyHandler through message codes 0 to 4, and it sets
 * the coin and error_message fields before sending. Logout clears user_info, broadcasts a close
 * message and finishes the page.
 */
package com.jalvilio.views.more;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.activitys.FeedbackActivity;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.MoreCoinDBHelper;
import com.jalvilio.views.contacts.UIContactsActivity;
import com.jalvilio.views.selectyqhy.UIPopwindowSelectyqhymodeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class More extends Activity{
	private TextView feedback,grxx,lxr,czhy,yqhy,mrxb,gyjf;
	private Button zxzh;
	private long mExitTime;
	/**
	 * Set on the first claim tap and cleared only in onPause, so further taps are ignored until
	 * the page is left and shown again.
	 */
	private boolean flag_toast;
	/**
	 * 一些信息
	 */
	private MyHandler handle=new MyHandler();
	/**
	 * Filled by judge() from user_info. The claim thread reads it later, so judge() must run in
	 * onCreate before any claim tap.
	 */
	private String token;
	/**
	 * Written by the claim thread just before it sends code 4; MyHandler shows it in that toast.
	 */
	private String error_message;
	/**
	 * Written by the claim thread before it sends code 2; MyHandler reads it for the
	 * congratulation toast.
	 */
	private int coin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		/**
		 * 控件初始化
		 */
		feedback=(TextView)findViewById(R.id.more_feedback);
		grxx=(TextView)findViewById(R.id.more_grxx);
		lxr=(TextView)findViewById(R.id.more_lxr);
		czhy=(TextView)findViewById(R.id.more_czhy);
		yqhy=(TextView)findViewById(R.id.more_yqhy);
		mrxb=(TextView)findViewById(R.id.more_mrjf);
		gyjf=(TextView)findViewById(R.id.more_gyjf);
		zxzh=(Button)findViewById(R.id.more_zxzh);
		/**
		 * 意见反馈
		 */
		feedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(More.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});
		//如果今日已经领取过，将字改变下
		
		if(judge()){
			mrxb.setText("每日积分赠送（今日已领取）");}
		/**
		 * 个人信息模块
		 */
		grxx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/**
				 * 获取user_id
				 */
				SharedPreferences shp=getSharedPreferences("user_info", MODE_PRIVATE);
				String user_id=shp.getString("user_id",null);
				Intent intent=new Intent(More.this,MoreGrxx.class);
				intent.putExtra("user_id", user_id);
				intent.putExtra("flag", 123);
				startActivity(intent);
			}
		});
		/**
		 * 联系人
		 */
		lxr.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(More.this,UIContactsActivity.class);
				startActivity(intent);
				
			}
		});
		/**
		 * 搜索好友
		 */
		czhy.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(More.this,MoreCzhy.class);
				startActivity(intent);
			}
		});
		/**
		 * 邀请好友
		 */
		yqhy.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(More.this,UIPopwindowSelectyqhymodeActivity.class);
				startActivity(intent);
			}
		});
		/**
		 * 每日积分赠送
		 */
		mrxb.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Guard against repeated taps: only the first tap after the page was shown starts
				// a claim thread.
				if(flag_toast==true){
					return;}
				else{
					flag_toast=true;}
				// Database and network work run off the main thread, and every screen change goes
				// through handle.
				new Thread(){
					public void run() {
						//防止用户连续点击
						//得到当前时间，若已经到达了零点则更新领取金币
						SimpleDateFormat sDateFormat   = new SimpleDateFormat("yyyy-MM-dd");   
						String date = sDateFormat.format(new java.util.Date());//获得系统时间
						MoreCoinDBHelper helper=new MoreCoinDBHelper(More.this, "everyday_coins.db", null, 2);
						SQLiteDatabase db=helper.getWritableDatabase();
						//判断这个token有无
						String sql="token = ? and date = ?";
						// String.valueOf turns a missing token into the text "null", so the query
						// still gets a non-null argument.
						Cursor cursor= db.query("everyday_coins", new String[]{"date","token"}, sql, new String[]{String.valueOf(token), date}, null, null, null);
						//如果能移动，表示今日已有领取记录
						if(cursor.moveToNext()){
							cursor.close();
							db.close();
							//告诉用户已经领取
							handle.sendEmptyMessage(0);
							return;
							}
						cursor.close();
						db.close();
						//更新textview
						handle.sendEmptyMessage(1);
						//得到金币
						coin=(int) (5+Math.random()*(10));
					try{
						//将数据传送
						List<NameValuePair> pairs=new ArrayList<NameValuePair>();
						pairs.add(new BasicNameValuePair("coin",coin+""));
						pairs.add(new BasicNameValuePair("exp",0+""));
						String str=ConnectServer.httpPostData(pairs, "http://api.example/updatecoin.html?token="+token);
						/**
						 * 获取信息
						 */
						System.out.println("str= "+str);
						JSONObject obj=new JSONObject(str);
						String error_code=obj.getString("error_code");
						error_message=obj.getString("error_msg");
						// Only the error code "0" counts as success. Any other code shows the
						// server's error_msg through code 4.
						if(error_code.equals("0")){
							//给用户提示
							handle.sendEmptyMessage(2);
							SharedPreferences shp=getSharedPreferences("user_info", MODE_PRIVATE);
							// The local coin total grows by the awarded amount. A missing entry
							// starts from -1, so 12 coins would store 11.
							int coinss=shp.getInt("coins", -1);
							coinss=coinss+coin;
							int exp=shp.getInt("exp", -1);
							shp.edit().putInt("coins", coinss).commit();
							shp.edit().putInt("exp", exp).commit();
							//更新数据集
							MoreCoinDBHelper coins=new MoreCoinDBHelper(More.this, "everyday_coins.db", null, 2);
							SQLiteDatabase dbw=coins.getWritableDatabase();
							ContentValues values=new ContentValues();
							values.put("token", token);
							values.put("date", date);
							// The day's row is written only after the server accepted the award,
							// so a failed request leaves the day claimable. insert returns -1 on
							// failure, and the label switches to claimed only when the row went
							// in.
							int id=(int)dbw.insert("everyday_coins", null, values);
							dbw.close();
							if(id!=-1)
								{
								//提示已经领取
								handle.sendEmptyMessage(3);
								}}
						else {
							//给出错误界面
							handle.sendEmptyMessage(4);
						}
						}
					catch (Exception e) {
						
					} }
				}.start();}});
		/**
		 * 关于积分，一些说明
		 */
		gyjf.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(More.this,MoreGyjf.class);
				startActivity(intent);
			}
		});
		/**
		 * 注销账号
		 */
		zxzh.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//清除用户数据，并广播通知关闭
				SharedPreferences shp=getSharedPreferences("user_info", MODE_PRIVATE);
				// commit() writes at once, so the cleared data is in place before the broadcast
				// goes out.
				shp.edit().clear().commit();
				// Screens that listen for this action string can close themselves, and this page
				// then finishes.
				Intent intent=new Intent("message for close");
				intent.putExtra("message", 0);
				sendBroadcast(intent);
				finish();
			}
		});
		
		
	}
	/**
	 * 页面恢复
	 */
	protected void onResume() {
		super.onResume();
		/**
		 * 统计页面时间
		 */
		MobclickAgent.onResume(More.this);
	}
	/**
	 * 判断今日是否已经留取,false表示未领取，true表示已领取
	 */
	private boolean judge()
	{
		//系统时间作为判定标准
		SimpleDateFormat sDateFormat   = new SimpleDateFormat("yyyy-MM-dd");   
		String date = sDateFormat.format(new java.util.Date());//获得系统时间
		SharedPreferences shp=getSharedPreferences("user_info",this.MODE_PRIVATE);
		token=shp.getString("token", null);
		MoreCoinDBHelper coin=new MoreCoinDBHelper(this, "everyday_coins.db", null, 2);
		SQLiteDatabase db=coin.getWritableDatabase();
		String sql="token = ? and date = ?";
		Cursor cursor=db.query("everyday_coins", new String[]{"date","token"}, sql, new String[]{String.valueOf(token), date}, null, null, null);
		boolean flag=false;
		if(cursor.moveToNext()){
			System.out.println(cursor.getString(0)+cursor.getString(1));
			cursor.close();
			db.close();
			flag=true;
		}else{cursor.close();
		db.close();}
		
		return flag;
	}
	/**
	 * 暂停页面
	 */
	protected void onPause() {
		super.onPause();
		flag_toast=false;
		/**
		 * 统计页面时间
		 */
		MobclickAgent.onPause(More.this);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
			// A back press more than 2000 ms after the last recorded one only warns and records
			// the time, while a press within 2000 ms ends the process. mExitTime starts at 0, so
			// the first press always warns. For example, presses at 0 and 1500 ms exit, while
			// presses at 0 and 2500 ms warn twice.
			if((System.currentTimeMillis()-mExitTime) > 2000){
                Toast.makeText(this, "再按一次退出程序",Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
            	System.exit(0);
            }
			// Back is always reported as handled, so the default behaviour never finishes the
			// activity.
			flag=true;
    	}
		
			else {
				flag= super.onKeyDown(keyCode, event);
			}	
		
		return flag;
	}
	/**
	 * Created with the activity on the main thread, so it runs there. It turns codes 0 to 4 from
	 * the claim thread into toasts and label changes.
	 */
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what=msg.what;
			if(what==0)
				Toast.makeText(More.this, "今日赠送的积分已领过了哦", Toast.LENGTH_SHORT).show();
			else if(what==1)
				mrxb.setText("每日积分赠送（今日可领取）");
			else if(what==2)
				{Toast.makeText(More.this, "恭喜您获得了"+coin+"积分哦", Toast.LENGTH_SHORT).show();
				}
			else if(what==3)
				mrxb.setText("每日积分赠送（今日已领取）");
			else if(what==4)
			{
				Toast.makeText(More.this, error_message, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
