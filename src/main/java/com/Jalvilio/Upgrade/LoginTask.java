/*
 * Logs the device in against a remote XML service on a background thread, then sends the app to an
 * update prompt, an upgrade task or an offline view. onPreExecute shows a blocking progress
 * dialog, doInBackground runs login() and turns its code into bGetRet, and onPostExecute reads
 * nLoginRet, randSerialNo and new_app_url, which login() filled in, to pick the next step. login()
 * makes two GET requests in order: the first fetches and stores a base url, and the second logs in
 * against that stored url. The network flag passed to the constructor gates both the dialog and
 * the requests.
 */
package com.Jalvilio.Upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.Jalvilio.R;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.manager.UpdateManager;
import com.Jalvilio.ui.allcourse.AllCourseActivity;
import com.Jalvilio.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginTask extends AsyncTask<String, Long, Cursor[]>{	
	private AllCourseActivity context;
	private ProgressDialog mProgressDialog; // 进度条	
	private int nLoginRet;					// 返回的状态值	
	private String randSerialNo; 			// 序列号，失败时为错误信息
	private String new_app_url;		// 新版本的 app 下载路径
	/**
	 * True unless login() returned 0; onPostExecute uses it to choose between the error dialog and
	 * the normal routing.
	 */
	private boolean bGetRet = true;		// 访问流程	
	private String ErrorMsg = ""; 			//错误信息
	private boolean bLoginFail = false;		// 判断登陆是否失败
	private boolean bIsWifi = true;
	private boolean mNetworkAvailable;
	
	public LoginTask(boolean NetworkAvailable, Context context, boolean iswifi) {
		super();
		this.mNetworkAvailable = NetworkAvailable;
		// The cast means the task can only be built from an AllCourseActivity; any other Context
		// throws ClassCastException here.
		this.context = (AllCourseActivity) context;
		this.bIsWifi = iswifi;
	}
	
	@Override
	protected void onPostExecute(Cursor[] result) {
		// Only dismisses a dialog that onPreExecute created under the same flag.
		if (mNetworkAvailable)
		{
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		/*访问结果：0:异常；1：成功；2,网络不可用 3：老版本*/
		if (bGetRet)
		{
			// Returns early, so this path skips setloginStatus and the ISUPDATE flag below.
			if (nLoginRet == 3){ 	// 如果是老版本的话，提示升级
				try {
					new UpdateManager(context).showNoticeDialog(new_app_url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			// Code 1 arrives here with randSerialNo holding the login serial, which is handed to
			// the upgrade task. When the network flag was false, login() never ran, so nLoginRet
			// keeps its default 0 and this branch is taken too.
			if(nLoginRet != 2)	// 不是网络不可用，继续升级任务
			{
				UpgradeTask upgradetask = new UpgradeTask(this.mNetworkAvailable, context, this.randSerialNo);
				upgradetask.execute(
						"");
			}
			else
			{
				if(bGetRet && nLoginRet == 2)
				{
					Utils.showToast(context, "网络连接不可用，请检查网络配置");
				}
				context.isRefresh = true;	// 网络不可用时，更新 context.isRefresh
				context.prepareView();		// 准备 view
			}
			context.setloginStatus(bGetRet);				
		}
		else
		{
			// bGetRet is false only for code 0, where login() put the server's error message into
			// randSerialNo, so that text becomes the dialog message.
			AlertDialog.Builder lgbuilder = new AlertDialog.Builder(context);
			lgbuilder.setTitle(R.string.ERROR_TIP);
			lgbuilder.setMessage(randSerialNo);
			lgbuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}	
				}).create().show();
		}
		// Set on every path except the early return for code 3.
		EastStudy.ISUPDATE=true;
	}

	@Override
	protected void onPreExecute() {
		if (mNetworkAvailable)
		{
			Resources res = context.getResources(); 
			mProgressDialog = ProgressDialog.show(context, res.getString(R.string.login_title),
					res.getString(R.string.login_message), true, false);
		}
	}

	@Override
	protected Cursor[] doInBackground(String... params) {
		if (mNetworkAvailable)
		{
			nLoginRet = login();
			// Only code 0, a refusal by the server, marks the attempt as failed; codes 1, 2 and 3
			// all leave bGetRet true.
			if (nLoginRet == 0)
				this.bGetRet = false;
			else
				this.bGetRet = true;
		}
		return null;
	}
	/**
	 * 功能：登录服务器
	 * 1.先根据序列号获取机构的url；2，然后登录；
	 */
	private int login() {
		if (mNetworkAvailable == false)
			return 2;
		String loginUri = "";
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			String sn = "wendu";
			
			loginUri = String.format("http://mobile.vendor.example/xmlaction!mainloginxml.do?tqpadsn=%s&tqpadver=%s",sn, Utils.getVersion(context));
			
			Log.v("main", loginUri);
			URL url = new URL(loginUri);
			conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.connect();
			// A zero length, or an unknown one (getContentLength returns -1), is handled like a
			// non-200 status and yields 2.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK
					&& conn.getContentLength() > 0) {

				DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				objDocumentBuilderFactory.setValidating(false);
				objDocumentBuilderFactory.setIgnoringComments(true);
				// 不解析外部实体
				try {
					// Turns off resolving external entities; if the parser lacks these features
					// the exception is swallowed and parsing goes on with its defaults.
					objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ex) {
				}
				is = conn.getInputStream();

				DocumentBuilder builder = objDocumentBuilderFactory
						.newDocumentBuilder();
				Document doc = builder.parse(is);

				String result ="";
				NodeList nodes = doc.getElementsByTagName("SUCCESS");
				// With several SUCCESS elements the last one wins; with none, or no value
				// attribute, result stays empty and the final else returns 2.
				for (int i = 0, len = nodes.getLength(); i < len; i++) {
					Element e1 = (Element)nodes.item(i);
					result = e1.getAttribute("value");
				}
				// On 1 with a non-empty url nothing is returned: the url is saved under key "url",
				// the finally block closes this connection, and control falls through to the
				// second request.
				if(result.equals("1"))//1表示返回机构的url
				{
					String edu_url = "";
					nodes = doc.getElementsByTagName("randserial");
					for (int i = 0, len = nodes.getLength(); i < len; i++) {
						Element e1 = (Element) nodes.item(i);
						edu_url = e1.getAttribute("value");
					}
					if(!"".equals(edu_url))
					{
						Utils.add(context, "url", edu_url);
					}
					else
					{
						return 2;
					}
				}
				else if(result.equals("2"))//当前版本升级到最新版本apk
				{
					// The last randserial value becomes the download link; a non-empty link yields
					// 3, which makes onPostExecute show the update dialog.
					nodes = doc.getElementsByTagName("randserial");
					for (int i = 0, len = nodes.getLength(); i < len; i++) {
						Element e1 = (Element) nodes.item(i);
						new_app_url = e1.getAttribute("value");
					}
					if(!"".equals(new_app_url))
					{
						return 3; // 3:老版本
					}
					return 2;
				}
				else{
					return 2;
				}

			}
			else
			{
				return 2;
			}
		} catch (Exception e) {
			// Any failure in this phase, such as a bad url or a parse error, is reported as 2, the
			// same as an unreachable network.
			Log.v("main", "" + e.getMessage());
			e.printStackTrace();
			return 2;	// 返回网络不可用
		} finally {
			if (conn != null)
				conn.disconnect();
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}
		
		loginUri = "";
		conn = null;
		is = null;
		try {
	    	// Reads back the base url that the first phase just saved, so the login request always
	    	// targets that stored value.
	    	String baseurl = Utils.get(context, "url");
			loginUri = String.format(baseurl + "/xmlaction!loginxml.do?tqpadver=%s&tqpadmac=%s&tqpadsn=%s", Utils.getVersion(context), Utils.getTelphoneIMEI(context), "wendu");
			Log.v("main", "1 LOGIN " + loginUri);
			URL url = new URL(loginUri);
			conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(true);
			// Only this request sets a connect timeout: 30000 ms, i.e. 30 seconds.
			conn.setConnectTimeout(30000);	// 连接超时时间定为30秒
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK
					&& conn.getContentLength() > 0) {
				DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				objDocumentBuilderFactory.setValidating(false);
				objDocumentBuilderFactory.setIgnoringComments(true);
				// 不解析外部实体
				try {
					objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ex) {
				}
				is = conn.getInputStream();

				DocumentBuilder builder = objDocumentBuilderFactory
						.newDocumentBuilder();
				Document doc = builder.parse(is);

				String result ="";
				NodeList nodes = doc.getElementsByTagName("SUCCESS");
				for (int i = 0, len = nodes.getLength(); i < len; i++) {
					Element e1 = (Element)nodes.item(i);
					result = e1.getAttribute("value");
				}
				
				// Each randserial element overwrites randSerialNo and the stored "weibo" value, so
				// the last element's attributes are kept; a missing attribute gives an empty
				// string.
				if(result.equals("1"))
				{
					nodes = doc.getElementsByTagName("randserial");
					for (int i = 0, len = nodes.getLength(); i < len; i++) {
						Element e1 = (Element) nodes.item(i);
						randSerialNo = e1.getAttribute("value");
						String weibo_url = e1.getAttribute("weibo");
						Log.v("main","main  weibo"+weibo_url);
						Utils.add(context, "weibo", weibo_url);
					}
					return 1;
				}
				else 	// 取出错误信息
				{
					// Any other SUCCESS value, or none, counts as a refusal: the last errormsg
					// element's emsg text goes into randSerialNo for the error dialog.
					nodes = doc.getElementsByTagName("errormsg");
					for (int i = 0, len = nodes.getLength(); i < len; i++) {
						Element e1 = (Element) nodes.item(i);
						randSerialNo = e1.getAttribute("emsg");
					}
					return 0;
				}
			}
		} catch (Exception e) {
			return 2;
		} finally {
			if (conn != null)
				conn.disconnect();
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}
		// Reached when the login response is not 200 or has no positive declared length.
		return 2;
	} // login
}
