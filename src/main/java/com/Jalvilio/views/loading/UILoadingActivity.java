/*
 * Shows the splash screen with the installed version name, saves that name in the "version"
 * preferences, and then sends the user on to the next screen. onCreate checks connectivity through
 * GetNetWorkStatus. With no network it shows a dialog whose only button ends the process.
 * Otherwise it starts mTask, which waits 700 ms off the UI thread and wipes the "user_info"
 * preferences that the login screen fills. It then opens the next screen on the UI thread and
 * finishes this one, so Back does not return here.
 */
package com.jalvilio.views.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.MainActivity;
import com.jalvilio.R;
import com.jalvilio.utils.GetNetWorkStatus;
import com.jalvilio.views.login.UILoginActivity;

public class UILoadingActivity extends Activity {

	private TextView versionInfoEditText;
	private String currentVersionCode;
	private String currentVersionName;
	SharedPreferences user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login screen reads and rewrites this same "version" file; here it always receives
		// the installed version name once the package lookup succeeds.
		user = getSharedPreferences("version", Context.MODE_PRIVATE);
		setContentView(R.layout.views_lgl_loading);
		versionInfoEditText = (TextView)findViewById(R.id.loading_version_info);
		
		PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
	        currentVersionCode = info.versionCode+"";
	        currentVersionName = info.versionName;
            user.edit().putString("version", currentVersionName).commit();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String versionFormat = getResources().getString(R.string.loading_version_info);
		String versionInfoText = String.format(versionFormat,currentVersionName);
		versionInfoEditText.setText(versionInfoText);
		boolean netWorkStatus = GetNetWorkStatus.WorkStatus(this);
			if (!netWorkStatus) {
				dialog();				
			} else {
				 new mTask().execute();
			}
	}
	
	private void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("网络错误");
		builder.setMessage("本应用需要联网才能继续运行，请您确认已经打开网络连接！");
		builder.setPositiveButton("点我退出本应用", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					// System.exit ends the whole process rather than only this activity, so no
					// screen of the app stays behind the dialog.
					System.exit(0);
				}
			});
		builder.create().show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume report is paired with the onPause report below, so the analytics SDK can
		// measure time spent on this screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	private final class mTask extends AsyncTask<Void, Void, Void> {

		private boolean isAlreadyLogin = false;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//休眠700毫秒
				Thread.sleep(700);
				SharedPreferences userToken = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				//清空用户信息
				userToken.edit().clear().commit();
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("test", e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			//如果已经登陆
			if(isAlreadyLogin) {
				Intent intent = new Intent(UILoadingActivity.this,MainActivity.class);
				UILoadingActivity.this.startActivity(intent);
				UILoadingActivity.this.finish();
			} else {
				// finish() after startActivity drops the splash from the back stack in both
				// branches.
				Intent intent = new Intent(UILoadingActivity.this,UILoginActivity.class);
				UILoadingActivity.this.startActivity(intent);
				UILoadingActivity.this.finish();
			}
			
		}
	}
}
