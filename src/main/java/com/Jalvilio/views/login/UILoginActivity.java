/*
 * Runs the login screen, which on first launch shows a swipeable guide instead and, in parallel,
 * checks for a newer app build. onCreate picks the guide or the login form from the "config" flag
 * seeUseful, then always starts checkVersion. Pressing login validates the fields with check,
 * disables the button and runs mTask. mTask posts the credentials and parses the JSON reply into
 * LoginOrRegisterBean. Based on its error code, it saves session data to the "user_info"
 * preferences and the local userinfo table, then opens the main screen or the profile-completion
 * screen. An accepted update downloads on a worker thread that reports through handler, which
 * drives one shared notification.
 */
package com.jalvilio.views.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;
import com.jalvilio.MainActivity;
import com.jalvilio.R;
import com.jalvilio.adapter.GuideAdapter;
import com.jalvilio.guidegallery.GuideGallery;
import com.jalvilio.loginorregister.LoginOrRegisterBean;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.Constants;
import com.jalvilio.utils.DBUtil;
import com.jalvilio.utils.MoreCoinDBHelper;
import com.jalvilio.views.comple.compleInfoActivity;
import com.jalvilio.views.register.UIRegisterActivity;
import com.jalvilio.views.updateversion.UpgradeAsyncTast;
import com.jalvilio.views.updateversion.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UILoginActivity extends Activity {

	private static final String TAG = "UILoginActivity";
	/**
	 * Reply error codes matched in mTask.onPostExecute; any other code, including the -1 used when
	 * no reply was parsed, only dismisses the dialog and re-enables the button.
	 */
	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_FAIL = 1;
	private static final int LOGIN_UNCOMPLETE = 2;
	/**
	 * Message codes for handler: RENEW carries a progress percentage, and INSTALL marks the
	 * download as finished.
	 */
	private static final int RENEW = 0;// 更新
	private static final int INSTALL = 1;// 安装
	/**
	 * downFile, the notification's tap intent and update all use this file name on external
	 * storage, so they point at the same APK.
	 */
	String UPDATE_SERVERAPK = "AppUpdateAndroid.apk";
	private EditText emailEditText;
	private EditText pswEditText;
	private Button loginButton;
	private Button registerButton;
    /**
     * The splash screen writes this same "version" file; here it receives the offered version when
     * the user declines an update or a download finishes.
     */
    SharedPreferences user;
    private Version version;
    ProgressDialog pd = null;

	// 用户帐号access token
	private String accessToken = null;
	/**
	 * Set when the user accepts an update and then reused by handler, so every progress report
	 * goes to the same notification object.
	 */
	NotificationManager notificationManager;
	Notification notification;
	RemoteViews contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        user = getSharedPreferences("version", Context.MODE_PRIVATE);
		SharedPreferences useful = getSharedPreferences("config", Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install sees the guide until startLife stores true.
		boolean seeUseful = useful.getBoolean("seeUseful", false);
		if (seeUseful) {
			showView();
		} else {
			showGuide();
		}
		// Runs whether the guide or the form is shown, so the update offer can appear over either.
		checkVersion();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

	
	/**
	 * Returns true only when both trimmed fields are non-empty; otherwise it shows a toast for the
	 * first empty one and returns false.
	 */
	private boolean check() {
		boolean flag = false;
		String emailEditlStr = emailEditText.getText().toString();
		String pswEditStr = pswEditText.getText().toString();

		if (emailEditlStr != null && pswEditStr != null) {
			emailEditlStr = emailEditlStr.trim();
			pswEditStr = pswEditStr.trim();
			// Writing the trimmed text back matters because mTask reads the fields again, so "
			// abc  " is sent as "abc".
			emailEditText.setText(emailEditlStr);
			pswEditText.setText(pswEditStr);
			if ("".equals(emailEditlStr)) {
				Toast.makeText(getApplicationContext(), "邮箱不能为空哟",
						Toast.LENGTH_SHORT).show();
			} else if ("".equals(pswEditStr)) {
				Toast.makeText(getApplicationContext(), "密码不能为空哟",
						Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}
		}

		return flag;
	}

	private void startMainActivityWithIntent() {
		Intent intent = new Intent(UILoginActivity.this, MainActivity.class);
		startActivity(intent);
	}

	private void startCompleInfoActivityWithIntent() {
		Intent intent = new Intent(UILoginActivity.this, compleInfoActivity.class);
				startActivity(intent);
	}
	/**
	 * 按钮监听器
	 */
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.login_button_login: {
				if (check()) {
					// The button stays disabled until mTask.onPostExecute re-enables it, which
					// prevents a second request while one is running.
					loginButton.setEnabled(false);
					new mTask().execute();
				}
				break;
			}
			case R.id.button_register: {
				Intent intent = new Intent();
				intent.setClass(UILoginActivity.this, UIRegisterActivity.class);
				startActivity(intent);
				break;
			}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 登陆任务
	 */
	class mTask extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog dialog;
		private Context context = UILoginActivity.this;
		private LoginOrRegisterBean lorBean;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be cancelled by the user while the request runs; onPostExecute
			// closes it.
			if (null == dialog) {
				dialog = new ProgressDialog(context);
				dialog.setMessage(context.getResources().getString(
						R.string.login_dialog_text));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
			}
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String id = emailEditText.getText().toString();
			String password = pswEditText.getText().toString();
			Map<String, String> map = new HashMap<String, String>();
			map.put("user_id", id);
			map.put("user_pwd", password);
			String jsonStr = null;
			try {
				jsonStr = ConnectServer.getJSON(map,
						"http://api.example/authorize.html");
				lorBean = JSON.parseObject(jsonStr, LoginOrRegisterBean.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is ignored; the outcome travels through lorBean, which stays null
			// when the request or the parsing throws.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			String errorMsg;
			// -1 matches no case in the switch below, so a missing reply produces only the
			// connection-failure toast.
			int errorCode = -1;
			if (null == lorBean) {
				errorMsg = "连接服务器失败！";
				dialog.dismiss();
				Toast.makeText(UILoginActivity.this,
						errorMsg, Toast.LENGTH_SHORT).show();
			} else {
				errorCode = lorBean.getError_code();
				errorMsg = lorBean.getError_msg();
				accessToken = lorBean.getAccess_token();
				dialog.dismiss();
			}

			switch (errorCode) {
			case LOGIN_SUCCESS:
				SharedPreferences userToken = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				// Each value is committed separately into "user_info", the file the splash screen
				// clears on the next launch.
				userToken.edit().putString("token", accessToken).commit();
				userToken.edit().putString("user_id", lorBean.getUser_info().getId()).commit();
				userToken.edit().putInt("coins", lorBean.getUser_info().getCoins()).commit();
				userToken.edit().putInt("exp", lorBean.getUser_info().getExp()).commit();
				// The login name and the typed password go into the userinfo table, which showView
				// reads to refill the form on a later visit.
				MoreCoinDBHelper helper = new MoreCoinDBHelper(UILoginActivity.this,Constants.DB_NAME,null,Constants.DB_VERSION);
				SQLiteDatabase db = helper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("user_id", lorBean.getUser_info().getLogin_name());
				cv.put("psw", pswEditText.getText().toString());
				DBUtil.insertTable(db, "userinfo", cv, UILoginActivity.this);
				Toast.makeText(UILoginActivity.this, errorMsg + "", Toast.LENGTH_SHORT).show();
				startMainActivityWithIntent();
				// finish() does not stop this method; execution still reaches the button re-enable
				// at the end.
				finish();
				break;
			case LOGIN_FAIL:
				Toast.makeText(UILoginActivity.this, errorMsg + "", Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_UNCOMPLETE:
				SharedPreferences userTokenUnComplete = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				// An incomplete profile stores only the token and id, not coins or exp, before the
				// completion screen opens.
				userTokenUnComplete.edit().putString("token", accessToken).commit();
				userTokenUnComplete.edit().putString("user_id", lorBean.getUser_info().getId()).commit();
				Toast.makeText(UILoginActivity.this, errorMsg+"\n个人信息不完整" , Toast.LENGTH_SHORT).show();
				startCompleInfoActivityWithIntent();
				finish();
				break;
			}
			// On the parsed-reply path the dialog was already dismissed above, so the isShowing
			// check avoids a second dismiss.
			if (dialog.isShowing())
				dialog.dismiss();
			loginButton.setEnabled(true);
		}
	}
	
	private void showView() {
		setContentView(R.layout.views_lgl_login);
		emailEditText = (EditText) findViewById(R.id.login_edit_email);
		pswEditText = (EditText) findViewById(R.id.login_edit_password);
		
		loginButton = (Button) findViewById(R.id.login_button_login);
		registerButton = (Button) findViewById(R.id.button_register);
		
		loginButton.setOnClickListener(new ButtonClickListener());
		registerButton.setOnClickListener(new ButtonClickListener());
		MoreCoinDBHelper helper = new MoreCoinDBHelper(UILoginActivity.this,Constants.DB_NAME,null,Constants.DB_VERSION);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Every row is read and the loop keeps the last one, using cursor columns 1 and 2; with an
		// empty table both strings stay empty and the fields are left blank.
		Cursor cursor = DBUtil.selectData(db, "userinfo", null);
		String userId="";
		String psw = "";
		while(cursor.moveToNext()) {
			userId = cursor.getString(1);
			psw = cursor.getString(2);
		}
		cursor.close();
		db.close();
		if (userId != null && !userId.equals("")) {
			emailEditText.setText(userId);
		}
		if (psw != null && !psw.equals("")) {
			pswEditText.setText(psw);
		}
	}
	
	/**
	 * Index of the highlighted guide indicator; it starts at 0 to match the first dot, which
	 * showGuide sets to useful_p1.
	 */
	private int useful_pos = 0;
	 
	private void showGuide() {
        setContentView(R.layout.guide);
        List<Integer> drawable = new ArrayList<Integer>();
        drawable.add(R.drawable.guide1);
        drawable.add(R.drawable.guide2);
        drawable.add(R.drawable.guide3);
        drawable.add(R.drawable.guide4);
        GuideAdapter guideAdapter = new GuideAdapter(this, drawable);
        GuideGallery gg = (GuideGallery)this.findViewById(R.id.guide_gallery);
        LinearLayout ll = (LinearLayout)this.findViewById(R.id.guide_pointer);
        // Adds one indicator ImageView per adapter item, in order, so child index i matches
        // gallery position i; changeUsefulPoint relies on this.
        for(int i = 0; i < guideAdapter.getCount(); ++i) {
        	ImageView iv = new ImageView(this);
        	if(i == 0)
        		iv.setBackgroundResource(R.drawable.useful_p1);
        	else
        		iv.setBackgroundResource(R.drawable.useful_p0);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 10, 10, 10);
			iv.setLayoutParams(params);
            ll.addView(iv);
        }
        gg.setAdapter(guideAdapter);
        gg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				changeUsefulPoint(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}});
	}
	
	/**
	 * Moves the highlight from useful_pos to cur. With useful_pos 0 and cur 2, child 0 gets
	 * useful_p0, child 2 gets useful_p1 and useful_pos becomes 2. If either index has no child,
	 * nothing changes.
	 */
	public void changeUsefulPoint(int cur) {
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.guide_pointer);
		View oldview = ll.getChildAt(useful_pos);
		View	curView = ll.getChildAt(cur);
		if(oldview != null && curView != null) {
	        	ImageView oldclickedimg = (ImageView) oldview;
	        	ImageView clickedimg = (ImageView) curView;
	        	oldclickedimg.setBackgroundResource(R.drawable.useful_p0);
	        	clickedimg.setBackgroundResource(R.drawable.useful_p1);
	        	useful_pos = cur;
		}
	}
	
	/**
	 * Stores seeUseful in "config" so later launches of this screen skip the guide, then swaps in
	 * the login form.
	 */
	public void startLife() {
		SharedPreferences share = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putBoolean("seeUseful", true);
		edit.commit();
		showView();
	}
	
	/**
	 * 检查是否有新版本
	 */
	private void checkVersion() {
		new UpgradeAsyncTast() {

			@Override
			protected void onPostExecute(String result) {
				// A null result, or a reply that does not parse as Version, is dropped without
				// telling the user.
				if (result != null) {
					try {
						version = JSON.parseObject(result,
								Version.class);
					} catch (Exception e) {
						return; // 应答不是版本信息
					}
					// An update is offered only when Version.compare returns a negative result for
					// the installed name against the server's appVersion.
					if (Version.compare(getVersionName(), version.appVersion) < 0) {
						doNewVersionUpdate();
					}
				}
			}
		}.execute();
	}
	
	public void doNewVersionUpdate() {
		String verName = getVersionName();
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本：");
		sb.append(verName + "\n");
		sb.append("发现版本：");
		sb.append(version.appVersion);
		// The dialog is built on the application context and given TYPE_SYSTEM_ALERT below, so it
		// is shown as a system-level window rather than inside this activity.
		Dialog dialog = new AlertDialog.Builder(getApplicationContext())
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
								notification = new Notification();
								notification.icon = R.drawable.downloading;
								notification.tickerText = "开始下载";

								// The notification uses a custom RemoteViews layout; handler later
								// rewrites its progress bar and text.
								contentView = new RemoteViews(getPackageName(),
										R.layout.notification_item);
								contentView.setTextViewText(
										R.id.notification_text, "正在下载");
								contentView.setProgressBar(
										R.id.notification_progressbar, 100, 0,
										false);
								notification.contentView = contentView;

								// make intent
								Intent completingIntent = new Intent(
										Intent.ACTION_VIEW);
								// Tapping the notification opens the downloaded APK with the
								// package-archive MIME type, which passes it to the package
								// installer.
								completingIntent
										.setDataAndType(
												Uri.fromFile(new File(
														Environment
																.getExternalStorageDirectory(),
														UPDATE_SERVERAPK)),
												"application/vnd.android.package-archive");

								PendingIntent pendingIntent = PendingIntent
										.getActivity(UILoginActivity.this, 0,
												completingIntent, 0);

								notification.contentIntent = pendingIntent;

								// The same id is passed on every notify call here and in handler,
								// so each report replaces this notification instead of adding a
								// new one.
								notificationManager.notify(18, notification);

								downFile(version.url);
							}
						})
				.setNegativeButton("暂不更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Declining also stores the offered version in the "version"
								// preferences.
								user.edit().putString("version", version.appVersion).commit();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	/**
	 * 获取版本名称
	 * 
	 * @return 当前应用的版本名称
	 */
	private String getVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}

	public void downFile(final String url) {
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(
								Environment.getExternalStorageDirectory(),
								UPDATE_SERVERAPK);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						int times = 0;
						// read returns -1 at end of stream; otherwise ch is the number of bytes
						// actually filled, so only that many are written.
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							// 每读取17次通知一次下载进度
							if (times == 16) {
								Message message = handler.obtainMessage();
								message.what = RENEW;
								Bundle bundle = new Bundle();
								bundle.putLong("max", length);
								bundle.putInt("progress",
										(int) (count * 100L / length));
								message.setData(bundle);
								handler.sendMessage(message);
								Log.i(TAG, times + "");
								times = 0;
							} else {
								times++;
							}
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Called only after the whole stream has been written, so the INSTALL message
					// marks a complete file.
					down();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void down() {
		Message message = handler.obtainMessage();
		message.what = INSTALL;
		handler.sendMessage(message);
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * download thread are handled on that thread, where the notification views are updated.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RENEW:
				Bundle bundle = msg.getData();
				// 设置更新的数据
				contentView.setProgressBar(R.id.notification_progressbar, 100,
						bundle.getInt("progress"), false);
				contentView.setTextViewText(R.id.notification_text, "已下载"
						+ bundle.getInt("progress") + "%");
				// Changing contentView alone does not refresh what the user sees, so the
				// notification is re-posted after each change.
				notificationManager.notify(18, notification);
				break;
			case INSTALL:
				user.edit().putString("version", version.appVersion).commit();
				contentView.setProgressBar(R.id.notification_progressbar, 100,
						100, false);
				contentView.setTextViewText(R.id.notification_text, "已下载100%");
				// FLAG_AUTO_CANCEL removes the notification once the user taps it to open the
				// installer intent.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(18, notification);
				Toast.makeText(UILoginActivity.this.getApplicationContext(),
						"下载完毕", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Opens the same APK file that downFile writes, through the package installer's view intent.
	 */
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), UPDATE_SERVERAPK)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
