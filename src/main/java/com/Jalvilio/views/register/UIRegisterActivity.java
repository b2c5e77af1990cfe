/*
 * Registers a new account and, in parallel, offers an app update. onCreate loads the "version"
 * preferences, starts the version check, inflates the layout and wires the views only if a network
 * connection exists. A text watcher enables the register button once both fields are filled;
 * onClick validates the account and password format, then registerDemo posts them from a worker
 * thread and reports back through myHandler with message 1 or 2, using fields shared between the
 * two threads. The update path goes from checkVersion to doNewVersionUpdate, downFile, down,
 * handler and finally update, which hands the downloaded archive to the package installer.
 */
package com.jalvilio.views.register;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.GetNetWorkStatus;
import com.jalvilio.views.comple.compleInfoActivity;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.updateversion.UpgradeAsyncTast;
import com.jalvilio.views.updateversion.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**注册功能
 *
 */
@SuppressLint("ShowToast")
public class UIRegisterActivity extends Activity implements View.OnClickListener {

	private EditText nameEdit; //输入的账号
	private EditText passwordEdit;  //输入的密码
	private ImageView image_icon1,image_icon2;//账号密码的对钩
	private Button registerButton; //注册按钮
	private Button loginButton;   //已有账号登陆
	private ProgressDialog dialog;
	private String name;                //get到的输入的name值
	private String pwd;               //get到的输入的密码值
	/**
	 * Filled from a successful registration reply and saved to the "user_info" preferences as
	 * "token".
	 */
	private String accessToken;
	private String user_id;

	/**
	 * Set by the checkVersion callback and read later by the update dialog, the download and the
	 * download-finished handler.
	 */
	private Version version;
	/**
	 * Holds the last app version the user downloaded under the key "version"; it is compared
	 * against the server version.
	 */
	SharedPreferences user;

	//提示框
	private static Toast toast = null;
	/**
	 * Created only when the user accepts the update, and shown by downFile.
	 */
	ProgressDialog pd = null;
	/**
	 * One file name is shared by downFile, which writes it to external storage, and update, which
	 * opens it.
	 */
	String UPDATE_SERVERAPK = "VkoUpdateAndroid.apk";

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned before checkVersion, because the async callback reads this preference.
		user=getSharedPreferences("version",MODE_PRIVATE);
		checkVersion();
		// The layout has to be inflated before statues, since findViews looks up its widgets.
		setContentView(R.layout.views_lbj_register);
		statues();
	}

	//有网络连接时才初始化控件
	public void statues(){
		// When no network is present, only a toast is shown and none of the widgets get listeners.
		boolean connect=GetNetWorkStatus.WorkStatus(this);
		if(connect==true){
			findViews(); 		
		}else{
			showToast(getApplicationContext(), "网络连接错误！");
		}
	}
	/** 获取页面控件 */
	private void findViews() {
		registerButton = (Button)findViewById(R.id.view_register);
		// Starts disabled; only the text watcher enables it, once both fields are non-empty.
		registerButton.setEnabled(false);          
		registerButton.setOnClickListener(this);

		nameEdit = (EditText)findViewById(R.id.ac_me_login_0_name);
		nameEdit.addTextChangedListener(watcher); //注册nameEdit监听事件	
		passwordEdit = (EditText)findViewById(R.id.ac_me_login_0_password);
		passwordEdit.addTextChangedListener(watcher);
		image_icon1=(ImageView) findViewById(R.id.view_login_icon1);
		image_icon2=(ImageView) findViewById(R.id.view_login_icon2);			
		loginButton = (Button)findViewById(R.id.view_login);
		loginButton.setOnClickListener(this);
	}

	//请求账号密码输入是否为空
	TextWatcher watcher =new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Runs after every edit to either field. For example, account "abc" with an empty
			// password falls to the second branch: the account gets the right icon, the password
			// gets the error icon, and the button stays disabled. When both fields hold text, the
			// last branch enables the button and gives it the active background.
			if(nameEdit.getText().toString().equals("")&&passwordEdit.getText()!=null){
				image_icon1.setImageResource(R.drawable.zc_error_icon);
				registerButton.setBackgroundResource(R.drawable.zc_logon_button);
				registerButton.setEnabled(false);
			}else if(passwordEdit.getText().toString().equals("")&&nameEdit.getText()!=null){
				image_icon1.setImageResource(R.drawable.zc_right_icon);
				image_icon2.setImageResource(R.drawable.zc_error_icon);
				registerButton.setBackgroundResource(R.drawable.zc_logon_button);
				registerButton.setEnabled(false);

			}else if(passwordEdit.getText().toString()==null&&nameEdit.getText().toString()==null){
				image_icon1.setImageResource(R.drawable.zc_error_icon);
				image_icon2.setImageResource(R.drawable.zc_error_icon);
				registerButton.setBackgroundResource(R.drawable.zc_logon_button);
				registerButton.setEnabled(false);
			}else if(passwordEdit.getText().toString()==null){
				image_icon2.setImageResource(R.drawable.zc_error_icon);
				registerButton.setBackgroundResource(R.drawable.zc_logon_button);
				registerButton.setEnabled(false);
			}else if(nameEdit.getText()!=null&&passwordEdit.getText()!=null){
				image_icon1.setImageResource(R.drawable.zc_right_icon);
				image_icon2.setImageResource(R.drawable.zc_right_icon);
				registerButton.setEnabled(true);
				registerButton.setBackgroundResource(R.drawable.zc_logon_button22);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	//注册方法
	private void registerDemo(){
		// The dialog is built once and reused on later attempts; the back key can dismiss it, but
		// touching outside it cannot.
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage("正在注册中...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
		}
		dialog.show();       //显示加载状态，注册按钮不可点击		

		// Disabled while the request runs so a second tap can't start a second thread; myHandler
		// turns it back on.
		registerButton.setEnabled(false);
		Thread thread = new Thread() {
			public void run() {
				// The fields are read on the worker thread and stored in shared fields; the result
				// goes back to the UI thread only through myHandler.
				name=nameEdit.getText().toString();
				pwd=passwordEdit.getText().toString();			
				map=new HashMap<String, String>();
				map.put("user_id", name);
				map.put("user_pwd", pwd);
				try {
					json= ConnectServer.getJSON(map, "http://register-server.example/register.html");
					if (json == null) {
						error_msg = "连接服务器失败!";
						myHandler.sendEmptyMessage(2);
					} else {
						jsonObject = new JSONObject(json);
						// error_code 0 is success: the token and user_id are saved and message 1
						// is sent. For error_code 1, message 2 shows the server's error_msg.
						error_code = Integer.parseInt(jsonObject.getString("error_code").toString());
						error_msg=jsonObject.getString("error_msg").toString();		
						if (error_code == 0) {
							accessToken = jsonObject.getString("access_token");
							user_id=jsonObject.getString("user_id");
							//加入进preferences
							SharedPreferences userToken=UIRegisterActivity.this.getSharedPreferences("user_info",MODE_PRIVATE);
							userToken.edit().putString("token", accessToken).commit();	
							userToken.edit().putString("user_id", user_id).commit();
							myHandler.sendEmptyMessage(1);
						}if (error_code == 1) {
							myHandler.sendEmptyMessage(2);	
						}

					}
				} catch (Exception e) {
					e.printStackTrace(); 
					// Any parse or network failure becomes message 2 with a generic
					// connection-failure text.
					error_msg = "连接服务器失败!";
					myHandler.sendEmptyMessage(2);
				}
			}
		};  
		thread.start();  
	}

	//注册按钮监听事件
	public void onClick(View v) {
		if(v==registerButton){
			//判断name是否是手机号或者邮箱
			boolean  x= FormatChecker.isMobileNO(nameEdit.getText().toString());
			boolean  y= FormatChecker.isEmail(nameEdit.getText().toString());
			if(x==true||y==true){
				//判断密码是否在6-15位之间
				if(checkMM(passwordEdit.getText().toString())==true){
					registerDemo();
				}else{
					// These toasts use 1000 as the duration argument, not a LENGTH_ constant.
					Toast.makeText(this, "密码长度不正确！", 1000 ).show();
				}
			}else{
				Toast.makeText(this, "用户名不正确！", 1000 ).show();
			}
		}
		if(v==loginButton){
			Intent intent=new Intent(this,UILoginActivity.class);
			startActivity(intent);
			// Finishing here stops the user from going back to the register screen from the login
			// screen.
			finish();
		}		
	}

	/** 实例化Handle对象 */
	private Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			/** 根据消息类型，来进行相应的操作 */ 
			switch (msg.what) 
			{		
			case 1: 
				// Message 1 opens the info-completion screen, shows the server's message and
				// finishes this activity; message 2 only re-enables the button so the user can
				// retry.
				dialog.dismiss();
				Intent intent =   new Intent(UIRegisterActivity.this,compleInfoActivity.class);
				startActivity(intent);
				showToast(UIRegisterActivity.this,error_msg);
				registerButton.setBackgroundResource(R.drawable.zc_logon_button22);
				registerButton.setEnabled(true);
				finish();
				break;					
			case 2:
				dialog.dismiss();
				showToast(UIRegisterActivity.this,error_msg);
				registerButton.setBackgroundResource(R.drawable.zc_logon_button22);
				registerButton.setEnabled(true);
				break;
			}
		}
	};
	//设置toast,全局下只有一个toast
	public static void showToast(Context context,String msgContent){
		// A toast already showing just has its text swapped, so rapid calls update one toast
		// instead of queueing several.
		if(toast == null){//如果还没有用过showToast方法，才需要new Toast
			toast =Toast.makeText(context, msgContent, Toast.LENGTH_LONG);
		}
		else{//只需要设置一下toast显示的文本内容就可以了
			toast.setText(msgContent);
		}
		toast.show();//显示toast
	}
	//注册请求的参数
	Map<String, String> map =null;
	String json =null;
	JSONObject jsonObject= null;
	//json里面error_code的值
	int error_code=0;
	//json里面error_msg的值
	String error_msg=null;

	//判断密码长度是否符合要求
	private boolean checkMM(String pwd){
		String	s_mincode= "111111"; //密码最小值
		String	 s_maxcode="1111111111111111"; //密码最大值
		// Accepts lengths from 6 to 15 inclusive, taken from the lengths of the two sample
		// strings: "abc123" (6) passes, and a 16-character password fails.
		if(pwd.length()>=s_mincode.length()&&pwd.length()<s_maxcode.length())
		{
			return true;
		}else{
			return false;
		}
	}

	private void checkVersion(){
		new UpgradeAsyncTast() {
			protected void onPostExecute(String result) {
				if (result != null) {
					try {
						version=JSON.parseObject(result, Version.class);
					} catch (Exception e) {
						return; // 应答不是版本信息
					}

					// On first run the stored version is "", so whether a prompt appears depends
					// on how Version.compare orders "" against the server version. A negative
					// result means the stored version is older.
					if(Version.compare(user.getString("version",""), version.appVersion) < 0){
						doNewVersionUpdate();
					}

				}
			};
		}.execute();
	}

	private String getVersionName() { // 获取版本号
		PackageManager packageManager = getPackageManager();

		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// This is the installed versionName, shown in the dialog as the current version.
		return packInfo.versionName;
	}

	public void doNewVersionUpdate() {
		String verName = getVersionName();
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本：");
		sb.append(verName+"\n");
		sb.append("发现版本：");
		sb.append(version.appVersion);
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("软件更新")
				.setMessage( sb.toString())
				.setPositiveButton("更新",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								pd = new ProgressDialog(UIRegisterActivity.this);
								pd.setTitle("正在下载");
								pd.setMessage("请稍后。。。");
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pd.setCanceledOnTouchOutside(false);
								// The downloaded file comes from the url in the parsed Version
								// object.
								downFile(version.url);
							}
						})
				.setNegativeButton("暂不更新",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
							}
						}).create();// 創建
		// Touching outside can't dismiss the prompt; the user has to choose update or not now.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void downFile(final String url) {
		pd.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						// The body is copied in 1024-byte chunks into the fixed file name on
						// external storage, overwriting any earlier download.
						File file = new File(
								Environment.getExternalStorageDirectory(),
								UPDATE_SERVERAPK);
						fileOutputStream = new FileOutputStream(file);
						byte[] b = new byte[1024];
						int charb = -1;
						int count = 0;
						while ((charb = is.read(b)) != -1) {
							fileOutputStream.write(b, 0, charb);
							count += charb;
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Runs only after the stream has been closed, so the installer never sees a
					// partly written file.
					down();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void down() {
		new Thread() {
			public void run() {
				// The handler was created on the main thread, so the message is handled there even
				// though it is sent from a background thread.
				Message message = handler.obtainMessage();
				handler.sendMessage(message);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.cancel();
			// Records the server version so the next check no longer sees it as newer, then
			// launches the install.
			user.edit().putString("version",version.appVersion).commit();
			update();
		}
	};

	public void update() {
		// Points ACTION_VIEW at the same external-storage file with the package-archive MIME type,
		// so the system installer handles it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), UPDATE_SERVERAPK)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
