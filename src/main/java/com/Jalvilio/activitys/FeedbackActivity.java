/*
 * Collects a feedback text and a contact string and posts them, with the stored token, through
 * PublishAsyn. check trims both fields, writes the trimmed text back into the inputs, and rejects
 * empty ones with a toast. The request is built and sent only after check passes. A reply code of
 * "0" gives a thank-you toast, a null reply gives a network-failure toast, and any other code
 * shows nothing. Pause and resume are reported to the analytics agent.
 */
package com.jalvilio.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.asyn.PublishAsyn;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "FeedbackActivity";
	Button feedback;// 返回按钮
	Button publish;// 发表按钮
	Dialog dialog;// 进度提示条
	EditText content;// 意见
	EditText contact;// 联系方式
	String contentStr;
	String contactStr;
	/**
	 * Rebuilt on every send that passes check, and holds the content and contact pairs that form
	 * the post body.
	 */
	List<NameValuePair> data;

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		feedback = (Button) findViewById(R.id.feedback_back);
		publish = (Button) findViewById(R.id.feedback_publish);
		content = (EditText) findViewById(R.id.feedback_content);
		contact = (EditText) findViewById(R.id.feedback_contact);
		feedback.setOnClickListener(this);
		publish.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		content.requestFocus();
		// Runs once on a timer thread after 500 ms and asks the input manager to show the keyboard
		// for the focused content field.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) content
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(content, 0);
			}
		}, 500);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_back:
			finish();
			break;
		case R.id.feedback_publish:
			if (check()) {
				data = new ArrayList<NameValuePair>();
				// Read after check, so these are the trimmed texts that check wrote back into the
				// fields.
				data.add(new BasicNameValuePair("content", content.getText().toString()));
				data.add(new BasicNameValuePair("contact", contact.getText().toString()));
				SharedPreferences sharedPreferences = this.getSharedPreferences("user_info", MODE_PRIVATE);
				// When no token is stored this is null, and the task is still started.
				String token = sharedPreferences.getString("token", null);
				new PublishAsyn(token) {
					protected void onPreExecute() {
						super.onPreExecute();
						// The user cannot dismiss this dialog; onPostExecute cancels it when the
						// request ends.
						dialog = new ProgressDialog(FeedbackActivity.this);
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
					};

					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						dialog.cancel();
						if (result != null) {
							// Only error code "0" counts as success, and other codes pass without
							// any message.
							if (result.equals("0")) {
								Toast.makeText(getApplicationContext(), "谢谢您的意见", Toast.LENGTH_LONG).show();
							}
							
						}else {
							Toast.makeText(getApplicationContext(), "发布失败,请检查您的网络", Toast.LENGTH_LONG).show();
						}
							
					};

				}.execute(data);
			}
			break;
		}
	}

	private boolean check() {
		boolean flag = false;
		contentStr = content.getText().toString();
		contactStr = contact.getText().toString();

		if (contentStr == null || contactStr == null) {

		} else {
			contentStr = contentStr.trim();
			contactStr = contactStr.trim();
			content.setText(contentStr);
			contact.setText(contactStr);
			// Content is checked before contact, so when both are empty only the content toast
			// appears.
			if ("".equals(contentStr)) {
				Toast.makeText(getApplicationContext(), "意见不能为空噢", Toast.LENGTH_LONG).show();
			} else {
				if ("".equals(contactStr)) {
					Toast.makeText(getApplicationContext(), "联系方式是我们反馈礼物的唯一途径噢", Toast.LENGTH_LONG).show();
				} else {
					flag = true;
				}
			}
		}
		return flag;
	};

}
