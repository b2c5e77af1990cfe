/*
 * Lets the user search other users by nickname and shows the results through MoreAdapter. onCreate
 * reads the token first, sending the user to login or showing a network error dialog when needed,
 * and then binds views and listeners. A search URL-encodes the text, shows a progress dialog and
 * queries the server on a worker thread. The worker hands the parsed list to MyHandler. On the
 * main thread, the handler replaces the contents of listCZ, the same list object the adapter
 * holds, and refreshes the list.
 */
package com.jalvilio.views.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jalvilio.R;
import com.jalvilio.bean.friends.Friends;
import com.jalvilio.user.UserInfo;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.GetNetWorkStatus;
import com.jalvilio.views.contacts.FriendsBean;
import com.jalvilio.views.login.UILoginActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreCzhy extends Activity {
	private ImageButton btn_back, btn_search;
	private EditText search_content;
	private ProgressDialog dialog;
	private String token;
	/**
	 * Reused across searches. Each search overwrites both keys before the worker thread reads
	 * them.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private MyHandler handler = new MyHandler();
	private ListView list_friends;
	/**
	 * Shared with MoreAdapter by reference. It is cleared and refilled only in MyHandler.
	 */
	private List<FriendsBean> listCZ = new ArrayList<FriendsBean>();
	private MoreAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_czhy);
		token = getToken();
		findView();
		function();
	}

	private void findView() {
		btn_back = (ImageButton) findViewById(R.id.search_button_back_moreczhy);
		btn_search = (ImageButton) findViewById(R.id.search_button_search_moreczhy);
		search_content = (EditText) findViewById(R.id.search_edittext_moreczhy_moreczhy);
		list_friends = (ListView) findViewById(R.id.search_moreczhy_listview);
		adapter = new MoreAdapter(this, listCZ);
		list_friends.setAdapter(adapter);

	}

	private void function() {

		btn_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		btn_search.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String content = search_content.getText().toString();

				// The keyboard is hidden before the text is checked, so it closes even when the
				// field is empty.
				judgeKeyboard();
				if (!content.equals("") && search_content.getText() != null) {
					searchFriend(content);
				} else {
					Toast.makeText(MoreCzhy.this, "请输入好友昵称", Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
	}

	/**
	 * 隐藏软键盘
	 */
	private void judgeKeyboard() {
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (m.isActive()) {
			m.hideSoftInputFromWindow(btn_search.getWindowToken(), 0);

		}
	}

	/**
	 * 搜索好友昵称
	 */
	private void searchFriend(String content) {

		map.put("token", token);
		try {
			// The nickname is URL-encoded before it goes into the map. If UTF-8 were rejected, the
			// raw text would be sent.
			content = URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		map.put("user_name", content);
		// MyHandler dismisses this dialog when the worker's message arrives, whether the request
		// succeeded or failed.
		dialog = new ProgressDialog(MoreCzhy.this);
		dialog.setMessage("正在加载，请稍等。。。");
		dialog.show();
		// 获取搜索数据
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// Stays null if the request or the parsing throws before the list is created. An
				// exception inside the loop sends the partly filled list instead.
				List<FriendsBean> found = null;
				try {
					String messgerJson = ConnectServer.getJSON(map,
							"http://api.example/usersearch.html");
					/** 根据返回数据更新好友列表（列表在界面线程上换） */
					Friends friends = JSONObject.parseObject(messgerJson,
							Friends.class);
					found = new ArrayList<FriendsBean>();
					int len = friends.users.size();
					for (int i = 0; i < len; i++) {
						UserInfo userInfoTemp = friends.users.get(i);
						found.add(new FriendsBean(userInfoTemp.name,
								userInfoTemp.school,
								userInfoTemp.profile_img_small_url,
								userInfoTemp.id, 0,userInfoTemp.relationship));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Message 0 is sent on every path, so the progress dialog is always closed.
				handler.obtainMessage(0, found).sendToTarget();
			}
		};
		thread.start();

	}
	/**
	 * 获取token
	 */
	private String getToken() {
		/** 获取token */
		SharedPreferences sp = this.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		String token = sp.getString("token", null);
		// A missing or empty token opens the login screen and closes this page. Otherwise, a
		// failed network check shows a dialog whose button ends the process.
		if (token == null || "".equals(token)) {
			Toast.makeText(MoreCzhy.this, "没有获取到登录信息，请重新登陆!",
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, UILoginActivity.class);
			startActivity(intent);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(0);
						MoreCzhy.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		/** 检测网络状态 */
		else if (!GetNetWorkStatus.WorkStatus(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("网络错误");
			builder.setMessage("本应用需要联网才能继续运行，请您确认已经打开网络连接！");
			builder.setPositiveButton("点我退出本应用",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							System.exit(0);
						}
					});
			builder.create().show();
		}
		// Returned even when null or empty, and the search then sends it unchanged.
		return token;
	}
	/**
	 * 网络请求完成后更新页面的Handler
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				dialog.dismiss();
				// A null list means the request failed, and the previous results stay on screen.
				// Otherwise the list contents are replaced in place, and the adapter is told to
				// redraw in either case.
				if (msg.obj != null) {
					listCZ.clear();
					listCZ.addAll((List<FriendsBean>) msg.obj);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
}
