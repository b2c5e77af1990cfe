/*
 * Registers this device with a mobile number. regist checks the input and the network, then starts
 * RegistTask. RegistTask builds the request from REG_URL, parses the XML reply and stores the
 * returned user through SysApplication.setUser. Its result string carries the outcome: null means
 * success and closes the activity, and any other value is shown in an error dialog.
 */
package com.Jalvilio.ui.regist;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.util.HttpUtil;
import com.Jalvilio.util.Utils;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 注册：用手机号在 REG_URL 注册本机，成功后服务器返回的用户信息存入 SysApplication。
 */
public class RegistActivity extends Activity {
	private EditText mMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regist_activity);
		SysApplication.getInstance().addActivity(this);
		mMobile = (EditText) findViewById(R.id.editText1);
		findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regist();
			}
		});
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void regist() {
		// Trimmed, so input made only of spaces counts as empty.
		String mobile = mMobile.getText().toString().trim();
		if (mobile.length() == 0) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		// A true result from Utils.netToast stops registration before any request is sent.
		if (Utils.netToast(this)) {
			return;
		}
		new RegistTask().execute(mobile);
	}

	/** 返回 null 表示成功，否则为错误信息。 */
	private class RegistTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;
			try {
				// REG_URL is filled with tqpadsn, the IMEI and the UTF-8 URL-encoded number, in
				// that order, so its format specifiers must take three strings.
				String url = String.format(EastStudy.REG_URL, EastStudy.tqpadsn,
						Utils.getTelphoneIMEI(RegistActivity.this), URLEncoder.encode(params[0], "UTF-8"));
				is = HttpUtil.getInputStream(url);
				if (is == null) {
					return "网络连接失败，请稍后再试";
				}
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
				NodeList nodes = doc.getElementsByTagName("SUCCESS");
				// A reply with no SUCCESS element gives an empty string, which is handled like any
				// other value that is not "1".
				String ret = nodes.getLength() > 0 ? ((Element) nodes.item(0)).getAttribute("value") : "";
				if (!ret.equals("1")) {
					nodes = doc.getElementsByTagName("errormsg");
					// The server's emsg attribute is shown as it is when present; otherwise a
					// generic failure message is returned.
					return nodes.getLength() > 0 ? ((Element) nodes.item(0)).getAttribute("emsg") : "注册失败";
				}
				nodes = doc.getElementsByTagName("user");
				// If the reply has no user element, item(0) is null and the next call throws; the
				// catch turns that into the generic failure message.
				Element user = (Element) nodes.item(0);
				SysApplication.setUser(user.getAttribute("userid"), user.getAttribute("username"),
						user.getAttribute("password"), user.getAttribute("loginid"));
				return null;
			} catch (Exception e) {
				return "注册失败";
			} finally {
				// The stream is closed on every path, including the early error returns inside the
				// try.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		protected void onPostExecute(String error) {
			if (error == null) {
				Toast.makeText(RegistActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				new AlertDialog.Builder(RegistActivity.this).setTitle(R.string.ERROR_TIP)
						.setMessage(error).setPositiveButton(android.R.string.ok, null).create().show();
			}
		}
	}
}
