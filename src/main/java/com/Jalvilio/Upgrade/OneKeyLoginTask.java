/*
 * Runs a two-step login on a background thread and then starts the one-key download.
 * doInBackground first asks the main server for the institution address, using the device serial
 * and app version. It then logs into that address with version, IMEI and serial, stores the
 * returned user through SysApplication.setUser, and reduces every outcome to one of four result
 * codes. onPostExecute runs on the UI thread, closes the progress dialog from onPreExecute and
 * branches on the code: start OneKeyTask, show the server error, hand off to UpdateHandler, or
 * show a network toast.
 */
package com.Jalvilio.Upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.util.HttpUtil;
import com.Jalvilio.util.Utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 登录后一键下载: 先取机构地址 (mainloginxml), 再登录 (loginxml) 取得用户信息,
 * 成功后执行 OneKeyTask; 2G/3G 网络先确认流量费用。
 */
public class OneKeyLoginTask extends AsyncTask<String, Void, Integer> {

	/** 登录结果: 0 失败, 1 成功, 2 网络不可用, 3 有新版本 */
	private static final int LOGIN_FAILED = 0;
	private static final int LOGIN_OK = 1;
	private static final int LOGIN_NO_NETWORK = 2;
	private static final int LOGIN_OLD_VERSION = 3;

	private Context context;
	private ProgressDialog mProgressDialog;
	private boolean mNetworkAvailable;
	private boolean mbEdgeConn;
	/**
	 * Filled only when the login step reports failure, and shown as the text of the error dialog.
	 */
	private String ErrorMsg = "";

	public OneKeyLoginTask(boolean networkAvailable, Context context, boolean isEdge) {
		this.mNetworkAvailable = networkAvailable;
		this.context = context;
		this.mbEdgeConn = isEdge;
	}

	@Override
	protected void onPreExecute() {
		// No dialog is shown when offline, because doInBackground returns at once; onPostExecute
		// checks for null before dismissing.
		if (mNetworkAvailable) {
			Resources res = context.getResources();
			mProgressDialog = ProgressDialog.show(context, res.getString(R.string.login_title),
					res.getString(R.string.login_message), true, false);
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (!mNetworkAvailable) {
			return LOGIN_NO_NETWORK;
		}
		try {
			String version = Utils.getVersion(context);
			// 1. 根据序列号取机构的地址
			Document doc = load(String.format(
					"http://mobile.vendor.example/xmlaction!mainloginxml.do?tqpadsn=%s&tqpadver=%s",
					EastStudy.tqpadsn, version));
			if (doc == null) {
				return LOGIN_NO_NETWORK;
			}
			String result = attribute(doc, "SUCCESS", "value");
			// Checked before the test for "1", so an outdated app gets the upgrade prompt instead
			// of a network error.
			if (result.equals("2")) {
				return LOGIN_OLD_VERSION;
			}
			String eduUrl = attribute(doc, "randserial", "value");
			// Any other SUCCESS value, or an empty address, is reported as no network rather than
			// as a login failure.
			if (!result.equals("1") || eduUrl.equals("")) {
				return LOGIN_NO_NETWORK;
			}
			Utils.add(context, "url", eduUrl);

			// 2. 登录机构, 取得序列号和用户信息
			doc = load(String.format(eduUrl + EastStudy.LOGIN_URL,
					version, Utils.getTelphoneIMEI(context), EastStudy.tqpadsn));
			if (doc == null) {
				return LOGIN_NO_NETWORK;
			}
			if (!attribute(doc, "SUCCESS", "value").equals("1")) {
				ErrorMsg = attribute(doc, "errormsg", "emsg");
				return LOGIN_FAILED;
			}
			Utils.add(context, "weibo", attribute(doc, "randserial", "weibo"));
			// 本机登记的用户 (与注册的应答相同)
			NodeList users = doc.getElementsByTagName("user");
			// Only the first user element is used; without one, SysApplication keeps whatever user
			// values it held before.
			if (users.getLength() > 0) {
				Element user = (Element) users.item(0);
				SysApplication.setUser(user.getAttribute("userid"), user.getAttribute("username"),
						user.getAttribute("password"), user.getAttribute("loginid"));
			}
			return LOGIN_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return LOGIN_NO_NETWORK;
		}
	}

	/**
	 * Returns null when HttpUtil gives no stream; the finally block closes the stream even if
	 * parsing throws.
	 */
	private Document load(String url) throws Exception {
		Utils.log("OneKeyLogin " + url);
		InputStream is = HttpUtil.getInputStream(url);
		if (is == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(true);
			return factory.newDocumentBuilder().parse(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Returns the attribute of the last element with the tag, or "" when there is none, so callers
	 * can call equals without a null check. For example, two SUCCESS elements with values 0 and 1
	 * give "1".
	 */
	private static String attribute(Document doc, String tag, String name) {
		String value = "";
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0, len = nodes.getLength(); i < len; i++) {
			value = ((Element) nodes.item(i)).getAttribute(name);
		}
		return value;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;

		switch (result) {
		case LOGIN_OK:
			// Set before the cost prompt, so the flag holds even if the user then cancels the
			// download.
			EastStudy.ISUPDATE = true;
			// On a 2G/3G connection the download starts only after confirmation; cancelling just
			// closes the prompt and queues nothing.
			if (mbEdgeConn) {
				new AlertDialog.Builder(context)
						.setTitle("提示")
						.setMessage("将使用2G/3G网络进行连接，会产生高额流量费用，是否继续?")
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new OneKeyTask(context).execute();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				new OneKeyTask(context).execute();
			}
			break;
		case LOGIN_FAILED:
			new AlertDialog.Builder(context)
					.setTitle(R.string.ERROR_TIP)
					.setMessage(ErrorMsg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			break;
		case LOGIN_OLD_VERSION:
			// 老版本, 提示升级
			new UpdateHandler(context).sendEmptyMessage(UpdateHandler.NEW_VERSION);
			break;
		default:
			Toast.makeText(context, "网络连接不可用，请检查网络配置", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
