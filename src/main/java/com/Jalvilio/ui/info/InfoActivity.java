/*
 * Shows a fixed-portrait, title-less information screen: a header with a title and a back button
 * that finishes the activity, over a WebView that renders a bundled HTML asset with JavaScript and
 * file access on and GBK as the fallback text encoding. prepareView runs after setContentView,
 * because it looks up views that exist only once the layout is inflated. ShowExitdialog asks for
 * confirmation, optionally wipes downloaded data according to a stored preference, and then asks
 * the application singleton to exit.
 */
package com.Jalvilio.ui.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.Downloads;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.util.Utils;

import java.io.File;

public class InfoActivity extends Activity {
	private WebView mWebView;
	private SharedPreferences mSharedPreferences;
	private TextView mTitleView;
	private ImageView backHeader;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws at runtime.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.info_activity);
		// 设置activity切换时没有动画
		getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}

	private void prepareView() {		
		// ListenListActivity opens the same "eaststudy" file; its saveDownload flag decides the
		// cleanup in ShowExitdialog.
		mSharedPreferences = getSharedPreferences("eaststudy", MODE_PRIVATE);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.info);
		backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		View.OnClickListener back = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		};
		backHeader.setOnClickListener(back);

		
		mWebView = (WebView) findViewById(R.id.web_view);
		WebSettings settings = mWebView.getSettings();
		settings.setPluginsEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setUseWideViewPort(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		// GBK applies only to pages that do not declare their own charset.
		settings.setDefaultTextEncodingName("GBK");
		mWebView.loadUrl("file:///android_asset/houda/houda.htm");

	}
	protected void ShowExitdialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				//退出
				Boolean b=mSharedPreferences.getBoolean("saveDownload", true);
				if (!b) {
					try{
						//删除数据库与文件
						ContentResolver resolver = getContentResolver();
						// In order: clear in-progress download rows, clear finished rows, reset
						// every lesson's status to 0 (the null selection matches all rows), then
						// delete the files under DOWNLOAD_PATH.
						resolver.delete(Downloads.Execute.CONTENT_URI, null, null);
						resolver.delete(Downloads.Success.CONTENT_URI, null, null);
						ContentValues values = new ContentValues();
						values.put("status", 0);
						resolver.update(Downloads.Lesson.LESSON_URI, values, null,
								null);
						File file = new File(EastStudy.DOWNLOAD_PATH);
						Utils.deleteDir(file);
				}catch(Exception e){
					e.printStackTrace();
				}
				}
				SysApplication.getInstance().exit();
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
