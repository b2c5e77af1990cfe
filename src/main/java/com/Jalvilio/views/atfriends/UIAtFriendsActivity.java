/*
 * Lets the user pick people and groups to mention from four tabbed lists (GZ, FS, QZ, FJ) and
 * returns the picks to the caller as "@"-joined strings. onCreate reads the saved token, checks
 * the network, wires each PullDownView to an AtFriendsAdapter backed by an AtListBean, and starts
 * the first GZ load. Tab clicks, pull-to-refresh and load-more all go through setListsDataTask,
 * which chooses a fetch method by TaskType code on a worker thread and merges the rows into that
 * tab's list on the UI thread. currTabPage is the shared state that sends refresh, more and item
 * clicks to the right tab. The FJ fetch first waits for a location fix from the location client,
 * then asks the server for nearby users.
 */
package com.jalvilio.views.atfriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.bean.friends.Friends;
import com.jalvilio.bean.groups.Group;
import com.jalvilio.bean.groups.Groups;
import com.jalvilio.user.UserInfo;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.GetNetWorkStatus;
import com.jalvilio.utils.UnicodeStringChangeUtil;
import com.jalvilio.views.answerquestion.PullDownView;
import com.jalvilio.views.login.UILoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类名: UIAtFriendsActivity
 * @功能描述: @好友页面
 */
public class UIAtFriendsActivity extends Activity implements
		View.OnClickListener, PullDownView.OnPullDownListener,
		AdapterView.OnItemClickListener {

	// 网络请求后的消息

	private static final int MSG_LOAD_DATA = 0;
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MORE = 2;
	/**
	 * 好友类型 - 关注
	 */
	private final static int FRIENDS_TYPE_GZ = 0;
	/**
	 * 好友类型 - 粉丝
	 */
	private final static int FRIENDS_TYPE_FS = 1;
	/**
	 * 好友类型 - 附近的人
	 */
	private final static int FRIENDS_TYPE_FJ = 2;
	/**
	 * 页面第一板块 - 关注
	 */
	private final static int PAGE_GZ = 0;
	/**
	 * 页面第二板块 - 粉丝
	 */
	private final static int PAGE_FS = 1;
	/**
	 * 页面第三板块 - 群组
	 */
	private final static int PAGE_QZ = 2;
	/**
	 * 页面第四板块 - 附近
	 */
	private final static int PAGE_FJ = 3;

	/**
	 * Set by getLocation once it reads a non-zero fix. getFJData reports the location and queries
	 * nearby users only while this is true. Nothing in this class sets it back to false.
	 */
	private boolean bSuccess = false;
	private LocationManager loctionManager;
	/**
	 * Written by the location listener callback and read by getLocation and getFJData on the
	 * task's worker thread. 0.0 also means "no fix yet", so a zero in either coordinate counts as
	 * a failed fix.
	 */
	double latitude = 0.0;
	double longitude = 0.0;

	// that visible view
	private PullDownView pullDownViewGZ = null; // 关注ListView控制器
	private PullDownView pullDownViewFS = null; // 粉丝ListView控制器
	private PullDownView pullDownViewQZ = null; // 群组ListView控制器
	private PullDownView pullDownViewFJ = null; // 附近的人ListView控制器

	private ListView listViewGZ = null; // 关注ListView
	private ListView listViewFS = null; // 粉丝ListView
	private ListView listViewQZ = null; // 群组
	private ListView listViewFJ = null; // 附近的人

	private Button buttonBack = null; // 返回按钮

	private Button buttonFinish = null; // 确定按钮

	private RadioButton rButtonGZ = null; // 关注
	private RadioButton rButtonFS = null; // 粉丝
	private RadioButton rButtonQZ = null; // 群组
	private RadioButton rButtonFJ = null; // 附近的人

	/**
	 * Read from the user_info preferences in onCreate and sent with every server request. A null
	 * or empty value leads to the login screen instead of the lists.
	 */
	private String token = null; // token
	private String user_id = null; // 我的用户id

	/**
	 * Holds one of the PAGE_* values. onRefresh, onMore and onItemClick switch on it, so it must
	 * be updated before a tab's list can receive those events.
	 */
	private int currTabPage = 0; // 当前显示的页面
								 // 默认显示第一个页面

	// my friendBean
	private AtListBean gzListBean = null; // 关注listbean
	private AtListBean fsListBean = null; // 粉丝listbean
	private AtListBean qzListBean = null; // 群组listbean
	private AtListBean fjListBean = null; // 附近的人ListBean

	private AtFriendsAdapter gzAdapter; // 关注Adapter
	private AtFriendsAdapter fsAdapter; // 粉丝Adapter
	private AtFriendsAdapter qzAdapter; // 群组Adapter
	private AtFriendsAdapter fjAdapter; // 附近的人Adapter

	private LocationClient mLocClient;

	/**
	 * Created during field initialisation on the main thread. getLocation runs on a worker thread
	 * and posts codes here so the toasts are shown on the UI thread: 1 means no coordinates after
	 * the wait, 2 means the network provider is disabled, 3 means the network provider is absent.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(UIAtFriendsActivity.this, "获取经纬度失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(UIAtFriendsActivity.this, "GPS 没有开启",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(UIAtFriendsActivity.this, "此手机不支持GPS",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	// my Task type
	private final class TaskType {
		/**
		 * The tens digit picks the tab (0 GZ, 1 FS, 2 QZ, 3 FJ) and the units digit picks the
		 * action (0 LOAD, 1 FLUSH, 2 MORE). LOAD and FLUSH fetch the same first page; they differ
		 * only in which PullDownView completion callback fires afterwards.
		 */
		public static final int GZ_LOAD = 0;
		public static final int GZ_FLUSH = 1;
		public static final int GZ_MORE = 2;
		public static final int FS_LOAD = 10;
		public static final int FS_FLUSH = 11;
		public static final int FS_MORE = 12;
		public static final int QZ_LOAD = 20;
		public static final int QZ_FLUSH = 21;
		public static final int QZ_MORE = 22;
		public static final int FJ_LOAD = 30;
		public static final int FJ_FLUSH = 31;
		public static final int FJ_MORE = 32;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The LocationManager is only used in getLocation to check that a network provider exists
		// and is enabled. Coordinates come from mLocClient.
		loctionManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocClient = new LocationClient(this);

		// 定位客户端
		LocationClientOption option = new LocationClientOption();
		// The client allows GPS, uses coordinate type bd09ll, prefers network positioning and
		// scans every 1000 ms once started. It is not started here; getLocation starts it on
		// demand.
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setPriority(LocationClientOption.NetWorkFirst);
		option.setProdName("LocationDemo");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		// The callback only copies a non-null fix into latitude and longitude. getLocation reads
		// those fields after its sleep and does not wait on this callback directly.
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
				}
			}
		});
		setContentView(R.layout.views_lgl_at_friends);

		// findView
		findViews();

		// 登录验证
		SharedPreferences userInfo = this.getSharedPreferences(
				"user_info", Activity.MODE_PRIVATE);
		token = userInfo.getString("token", null);
		user_id = userInfo.getString("user_id", null);
		// Without a token, the login screen is opened and this activity is finished, so the lists,
		// adapters and beans are never created.
		if (token == null || "".equals(token)) {
			Toast.makeText(UIAtFriendsActivity.this, "没有获取到登录信息，请重新登陆!",
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(UIAtFriendsActivity.this,
					UILoginActivity.class);
			startActivity(intent);

			/** 设置延迟线程回收 */
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(0);
						UIAtFriendsActivity.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {

			/** 判断网络 */
			if (!GetNetWorkStatus.WorkStatus(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("网络错误");
				builder.setMessage("本应用需要联网才能继续运行，请您确认已经打开网络连接！");
				builder.setPositiveButton("点我退出本应用",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								System.exit(0);
							}
						});
				AlertDialog dialog = builder.create();
				// 列表未建立：不能用返回键关掉对话框后继续操作
				dialog.setCancelable(false);
				dialog.show();
			} else {

				// The beans must exist before the adapters, because each adapter is built over its
				// bean's list.
				gzListBean = new AtListBean();
				fsListBean = new AtListBean();
				qzListBean = new AtListBean();
				fjListBean = new AtListBean();

				// adapter
				gzAdapter = new AtFriendsAdapter(UIAtFriendsActivity.this,
						gzListBean.list);
				fsAdapter = new AtFriendsAdapter(UIAtFriendsActivity.this,
						fsListBean.list);
				qzAdapter = new AtFriendsAdapter(UIAtFriendsActivity.this,
						qzListBean.list);
				fjAdapter = new AtFriendsAdapter(UIAtFriendsActivity.this,
						fjListBean.list);

				// set my listener for listView
				pullDownViewGZ.setOnPullDownListener(UIAtFriendsActivity.this);
				// Gives each PullDownView the bean's page size, the same count the fetch methods
				// request per page.
				pullDownViewGZ.setItemNumVerPage(gzListBean.pageCount);
				pullDownViewFS.setOnPullDownListener(UIAtFriendsActivity.this);
				pullDownViewFS.setItemNumVerPage(fsListBean.pageCount);
				pullDownViewQZ.setOnPullDownListener(UIAtFriendsActivity.this);
				pullDownViewQZ.setItemNumVerPage(qzListBean.pageCount);
				pullDownViewFJ.setOnPullDownListener(UIAtFriendsActivity.this);
				pullDownViewFJ.setItemNumVerPage(fjListBean.pageCount);

				listViewGZ.setOnItemClickListener(UIAtFriendsActivity.this);
				listViewFS.setOnItemClickListener(UIAtFriendsActivity.this);
				listViewQZ.setOnItemClickListener(UIAtFriendsActivity.this);
				listViewFJ.setOnItemClickListener(UIAtFriendsActivity.this);

				// set Adapter
				listViewGZ.setAdapter(gzAdapter);
				listViewFS.setAdapter(fsAdapter);
				listViewQZ.setAdapter(qzAdapter);
				listViewFJ.setAdapter(fjAdapter);

				// Starts on the GZ tab, which matches currTabPage's default PAGE_GZ. GZ_LOAD then
				// fills it and calls notifyDidLoad.
				rButtonGZ.setChecked(true);

				pullDownViewGZ.setVisibility(View.VISIBLE);
				pullDownViewFS.setVisibility(View.GONE);
				pullDownViewQZ.setVisibility(View.GONE);
				pullDownViewFJ.setVisibility(View.GONE);

				new setListsDataTask(TaskType.GZ_LOAD).execute();
			}
		}
	}

	@Override
	protected void onResume() {
		// Click listeners are attached on every resume and removed on every pause, so the buttons
		// ignore taps while the activity is not in front.
		addOnClickListener();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		removeOnClickListener();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client is only started by getLocation, so it is stopped here only if it is still
		// running.
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.stop();
			mLocClient = null;
		}
	}

	/** findView */
	private void findViews() {
		// Each ListView comes from its PullDownView rather than from the layout, so list events
		// and pull events belong to the same widget.
		pullDownViewGZ = (PullDownView) this
				.findViewById(R.id.at_friends_pulldown_listview_gz);
		pullDownViewFS = (PullDownView) this
				.findViewById(R.id.at_friends_pulldown_listview_fs);
		pullDownViewQZ = (PullDownView) this
				.findViewById(R.id.at_friends_pulldown_listview_qz);
		pullDownViewFJ = (PullDownView) this
				.findViewById(R.id.at_friends_pulldown_listview_fj);

		listViewGZ = pullDownViewGZ.getListView();
		listViewFS = pullDownViewFS.getListView();
		listViewQZ = pullDownViewQZ.getListView();
		listViewFJ = pullDownViewFJ.getListView();

		buttonBack = (Button) findViewById(R.id.at_friends_button_back);
		buttonFinish = (Button) findViewById(R.id.at_friends_button_finish);

		rButtonGZ = (RadioButton) findViewById(R.id.at_friends_radiobutton_gz);
		rButtonFS = (RadioButton) findViewById(R.id.at_friends_radiobutton_fs);
		rButtonQZ = (RadioButton) findViewById(R.id.at_friends_radiobutton_qz);
		rButtonFJ = (RadioButton) findViewById(R.id.at_friends_radiobutton_fj);
	}

	/** addOnClickListener */
	private void addOnClickListener() {
		buttonBack.setOnClickListener(this);
		buttonFinish.setOnClickListener(this);
		rButtonGZ.setOnClickListener(this);
		rButtonFS.setOnClickListener(this);
		rButtonQZ.setOnClickListener(this);
		rButtonFJ.setOnClickListener(this);

	}

	/** removeOnClickListener */
	private void removeOnClickListener() {
		buttonBack.setOnClickListener(null);
		buttonFinish.setOnClickListener(null);
		rButtonGZ.setOnClickListener(null);
		rButtonFS.setOnClickListener(null);
		rButtonQZ.setOnClickListener(null);
		rButtonFJ.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		// Back finishes without a result. Finish returns RESULT_OK with the selections. A radio
		// button switches the visible tab.
		switch (v.getId()) {

		case R.id.at_friends_button_back:
			this.finish();
			break;

		case R.id.at_friends_button_finish:

			// Builds three strings from selected beans. "id" holds user ids from GZ, FS and FJ;
			// "group" holds QZ group ids; "name" holds names from all four tabs in the order GZ,
			// FS, FJ, QZ. Example: selecting user a (id 5) on GZ and group g (id 9) on QZ gives id
			// "@5", group "@9" and name "@a@g". The same person selected on two tabs appears
			// twice.
			List<AtFriendsBean> listTemp = new ArrayList<AtFriendsBean>();
			listTemp.addAll(gzListBean.list);
			listTemp.addAll(fsListBean.list);
			listTemp.addAll(fjListBean.list);

			StringBuilder nameStr = new StringBuilder("");
			StringBuilder idStr = new StringBuilder("");
			StringBuilder groupStr = new StringBuilder("");
			for (int i = 0; i < listTemp.size(); i++) {
				AtFriendsBean bean = listTemp.get(i);
				if (bean.is_select) {

					idStr.append("@").append(bean.id);
				}
			}

			for (int i = 0; i < qzListBean.list.size(); i++) {
				AtFriendsBean bean = qzListBean.list.get(i);
				if (bean.is_select) {

					groupStr.append("@").append(bean.id);
				}
			}

			// QZ beans are added only after the id loop, so group ids stay out of "id" while group
			// names still go into "name".
			listTemp.addAll(qzListBean.list);

			for (int i = 0; i < listTemp.size(); i++) {
				AtFriendsBean bean = listTemp.get(i);
				if (bean.is_select) {

					nameStr.append("@").append(bean.name);
				}
			}

			Intent data = new Intent();
			data.putExtra("name", nameStr.toString());
			data.putExtra("id", idStr.toString());
			data.putExtra("group", groupStr.toString());
			setResult(RESULT_OK, data);
			finish();
			break;

		case R.id.at_friends_radiobutton_gz:
			pullDownViewGZ.setVisibility(View.VISIBLE);
			pullDownViewFS.setVisibility(View.GONE);
			pullDownViewQZ.setVisibility(View.GONE);
			pullDownViewFJ.setVisibility(View.GONE);
			currTabPage = PAGE_GZ;

			// to set data
			if (gzListBean.list != null && gzListBean.list.size() == 0) {
				pullDownViewGZ.showHeaderView();
				new setListsDataTask(TaskType.GZ_FLUSH).execute();
			}

			break;

		case R.id.at_friends_radiobutton_fs:
			pullDownViewGZ.setVisibility(View.GONE);
			pullDownViewFS.setVisibility(View.VISIBLE);
			pullDownViewQZ.setVisibility(View.GONE);
			pullDownViewFJ.setVisibility(View.GONE);
			currTabPage = PAGE_FS;
			// to set data
			if (fsListBean.list != null && fsListBean.list.size() == 0) {
				pullDownViewFS.showHeaderView();
				new setListsDataTask(TaskType.FS_FLUSH).execute();
			}
			break;

		case R.id.at_friends_radiobutton_qz:
			pullDownViewGZ.setVisibility(View.GONE);
			pullDownViewFS.setVisibility(View.GONE);
			pullDownViewQZ.setVisibility(View.VISIBLE);
			pullDownViewFJ.setVisibility(View.GONE);
			currTabPage = PAGE_QZ;
			// to set data
			if (qzListBean.list != null && qzListBean.list.size() == 0) {
				pullDownViewQZ.showHeaderView();
				new setListsDataTask(TaskType.QZ_FLUSH).execute();
			}
			break;

		case R.id.at_friends_radiobutton_fj:
			pullDownViewGZ.setVisibility(View.GONE);
			pullDownViewFS.setVisibility(View.GONE);
			pullDownViewQZ.setVisibility(View.GONE);
			pullDownViewFJ.setVisibility(View.VISIBLE);
			currTabPage = PAGE_FJ;
			// to set data
			if (fjListBean.list != null && fjListBean.list.size() == 0) {
				pullDownViewFJ.showHeaderView();
				new setListsDataTask(TaskType.FJ_FLUSH).execute();
			}
			break;
		}
	}

	/**
	 * 获得关注数据
	 * 
	 * @param start
	 *            开始位置
	 * @param count
	 *            数量
	 * @return
	 */
	private List<AtFriendsBean> getGZData(int start, int count) {
		// Runs on the task's worker thread. It posts token, type "0", start_at and count, and
		// turns each returned user into an AtFriendsBean (name, school, small avatar url, id). A
		// failed request, an empty or "null" body, a non-zero error_code or an empty users list
		// all give an empty list rather than null.
		List<AtFriendsBean> listGZ = new ArrayList<AtFriendsBean>();
		String jsonGZStr = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("type", "0");
			map.put("start_at", start + "");
			map.put("count", count + "");
			jsonGZStr = ConnectServer
					.getJSON(
							map,
							"http://friends.example/friends.html");
			Log.i("json",jsonGZStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (jsonGZStr == null || "".equals(jsonGZStr)
				|| "null".equals(jsonGZStr)) {
			Log.i("error", "获取关注json失败，jsonGZStr=" + jsonGZStr);
		} else {
			Friends friends = JSON.parseObject(jsonGZStr, Friends.class);
			if (friends.error_code == 0 && friends.users != null
					&& friends.users.size() > 0) {
				int len = friends.users.size();
				for (int i = 0; i < len; i++) {
					UserInfo userInfoTemp = friends.users.get(i);
					AtFriendsBean friBean = new AtFriendsBean(
							userInfoTemp.name, userInfoTemp.school,
							userInfoTemp.profile_img_small_url,
							userInfoTemp.id);
					listGZ.add(friBean);
				}
			}
		}

		return listGZ;
	}

	/**
	 * 获得粉丝数据
	 * 
	 * @param start
	 * @param count
	 * @return
	 */
	private List<AtFriendsBean> getFSData(int start, int count) {
		// Same flow as getGZData but with type "1", and the raw response is not logged.
		List<AtFriendsBean> listFS = new ArrayList<AtFriendsBean>();
		String jsonFSStr = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("type", "1");
			map.put("start_at", start + "");
			map.put("count", count + "");
			jsonFSStr = ConnectServer
					.getJSON(
							map,
							"http://friends.example/friends.html");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonFSStr == null || "".equals(jsonFSStr)
				|| "null".equals(jsonFSStr)) {
			Log.i("error", "获取粉丝json失败，jsonFSStr=" + jsonFSStr);
		} else {
			Friends friends = JSON.parseObject(jsonFSStr, Friends.class);
			if (friends.error_code == 0 && friends.users != null
					&& friends.users.size() > 0) {
				int len = friends.users.size();
				for (int i = 0; i < len; i++) {
					UserInfo userInfoTemp = friends.users.get(i);
					AtFriendsBean friBean = new AtFriendsBean(
							userInfoTemp.name, userInfoTemp.school,
							userInfoTemp.profile_img_small_url,
							userInfoTemp.id);
					listFS.add(friBean);
				}
			}
		}
		return listFS;
	}

	/**
	 * Uses the groups endpoint with no type parameter. Each group becomes a bean with the group
	 * name, a member-count label built from group_count, an empty avatar url and group_id as its
	 * id.
	 */
	private List<AtFriendsBean> getQZData(int start, int count) {
		List<AtFriendsBean> listQZ = new ArrayList<AtFriendsBean>();

		String jsonQZStr = null;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("start_at", start + "");
			map.put("count", count + "");
			jsonQZStr = ConnectServer
					.getJSON(
							map,
							"http://friends.example/groups.html");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (jsonQZStr == null || "".equals(jsonQZStr)
				|| "null".equals(jsonQZStr)) {
			Log.i("error", "获取群组json失败，jsonFSStr=" + jsonQZStr);
		} else {
			Groups groups = JSON.parseObject(jsonQZStr, Groups.class);
			if (groups.error_code == 0 && groups.groups != null
					&& groups.groups.size() > 0) {
				int len = groups.groups.size();
				for (int i = 0; i < len; i++) {
					Group groupTemp = groups.groups.get(i);
					AtFriendsBean friBean = new AtFriendsBean(
							groupTemp.group_name,
							"已有" + groupTemp.group_count + "名同学", "",
							groupTemp.group_id);
					listQZ.add(friBean);
				}
			}
		}

		return listQZ;
	}
	
	/**
	 * 上报当前位置后获取附近的人数据：服务器返回整个附近列表，取其中从 start 起的 count 个
	 * */
	private List<AtFriendsBean> getFJData(int start, int count) {
		// Blocks for at least the location wait. It returns an empty list when user_id is missing,
		// no fix was obtained, either request fails or the body is empty or "null".
		List<AtFriendsBean> listFJ = new ArrayList<AtFriendsBean>();

		String updateUserInfoStr = null;
		if (user_id != null) {
			// Must be called here on the worker thread, because getLocation sleeps for five
			// seconds.
			getLocation();
			if (bSuccess) {
				Map<String, String> mapForUpdateStr = new HashMap<String, String>();
				mapForUpdateStr.put("user_id", user_id);
				mapForUpdateStr.put("lat", latitude + "");
				mapForUpdateStr.put("lon", longitude + "");

				try {
					updateUserInfoStr = ConnectServer
							.getJSON(
									mapForUpdateStr,
									"http://location.example/api/location/update");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (updateUserInfoStr == null || "".equals(updateUserInfoStr)
						|| "null".equals(updateUserInfoStr)) {

				} else {
					int error_code = -1;
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(updateUserInfoStr);
						error_code = jsonObject.getInt("error_code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// error_code stays -1 when the update response cannot be parsed. Any value
					// other than 1 lets the nearby query go ahead; only 1 stops here.
					if (error_code != 1) {
						Map<String, String> mapForNearest = new HashMap<String, String>();
						String nearestJsonStr = null;
						mapForNearest.put("user_id", user_id);
						mapForNearest.put("token", token);
						mapForNearest.put("lat", latitude + "");
						mapForNearest.put("lon", longitude + "");
						try {
							nearestJsonStr = ConnectServer
									.getJSON(
											mapForNearest,
											"http://location.example/api/location/nearest");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (nearestJsonStr == null || "".equals(nearestJsonStr)
								|| "null".equals(nearestJsonStr)) {

						} else {

							// The nearby response is converted by unicodeToString before parsing,
							// and the result is parsed as a JSON array of BeanForNearest.
							nearestJsonStr = UnicodeStringChangeUtil
									.unicodeToString(nearestJsonStr);
							Log.i("nearestJsonStr", nearestJsonStr + "");
							List<BeanForNearest> beanForNearestList = JSON
									.parseArray(nearestJsonStr,
											BeanForNearest.class);
							if (beanForNearestList != null) {
								int size = beanForNearestList.size();
								// The server returns the whole nearby list, so paging happens
								// here. Example: with 25 entries, start 20 and count 10, the loop
								// takes indexes 20 to 24. If start is at or past the size, nothing
								// is taken. Entries without userinfo are skipped, so a page can
								// hold fewer than count rows.
								for (int i = start; i < size && i < start + count; i++) {
									BeanForNearest beanForNearestTemp = beanForNearestList
											.get(i);
									if (beanForNearestTemp != null
											&& beanForNearestTemp.userinfo != null) {
										AtFriendsBean atFriBean = new AtFriendsBean(
												beanForNearestTemp.userinfo.name,
												beanForNearestTemp.userinfo.school,
												beanForNearestTemp.userinfo.profile_img_small_url,
												beanForNearestTemp.user_id
														+ "");
										listFJ.add(atFriBean);
									}
								}
							}
						}
					}

				}
			}

		}
		return listFJ;
	}

	/**
	 * task for get json thread.
	 */
	private final class setListsDataTask extends
			AsyncTask<Integer, Integer, Integer> {
		/**
		 * One TaskType code per task. The same code selects the fetch in doInBackground and the
		 * merge in onPostExecute.
		 */
		private int type = -1;

		public setListsDataTask(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Filled in doInBackground and read in onPostExecute. AsyncTask runs the two in that
		 * order, so the UI-thread merge sees the worker's result.
		 */
		private List<AtFriendsBean> beanList;

		@Override
		protected Integer doInBackground(Integer... params) {

			// LOAD and FLUSH reset currPage to 1 and request offset 0. MORE requests offset
			// currPage * pageCount and then increments currPage. With pageCount 10, the first page
			// is offset 0; the next MORE asks for offset 10 (currPage becomes 2), and the one
			// after asks for offset 20. currPage advances even when the fetch returns nothing.
			switch (type) {

			case TaskType.GZ_LOAD:
			case TaskType.GZ_FLUSH:
				gzListBean.currPage = 1;
				beanList = getGZData(0, gzListBean.pageCount);
				break;
			case TaskType.GZ_MORE:

				beanList = getGZData(gzListBean.currPage * gzListBean.pageCount,
						gzListBean.pageCount);
				gzListBean.currPage++;

				break;

			case TaskType.FS_LOAD:
			case TaskType.FS_FLUSH:
				fsListBean.currPage = 1;
				beanList = getFSData(0, fsListBean.pageCount);
				break;
			case TaskType.FS_MORE:

				beanList = getFSData(fsListBean.currPage
						* fsListBean.pageCount, fsListBean.pageCount);
				fsListBean.currPage++;

				break;

			case TaskType.QZ_LOAD:
			case TaskType.QZ_FLUSH:
				qzListBean.currPage = 1;
				beanList = getQZData(0, qzListBean.pageCount);
				break;
			case TaskType.QZ_MORE:

				beanList = getQZData(qzListBean.currPage * qzListBean.pageCount,
						qzListBean.pageCount);
				qzListBean.currPage++;
				break;

			case TaskType.FJ_LOAD:
			case TaskType.FJ_FLUSH:
				fjListBean.currPage = 1;
				beanList = getFJData(0, fjListBean.pageCount);
				break;
			case TaskType.FJ_MORE:

				beanList = getFJData(fjListBean.currPage * fjListBean.pageCount,
						fjListBean.pageCount);
				fjListBean.currPage++;
				break;

			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// LOAD and FLUSH clear the tab's list and refill it, which also drops any selections
			// made on that tab. MORE appends. Lists change only here on the UI thread, followed by
			// a notify and the matching PullDownView callback.
			switch (type) {
			case TaskType.GZ_LOAD:
				gzListBean.list.clear();
				gzListBean.list.addAll(beanList);
				gzAdapter.notifyDataSetChanged();
				pullDownViewGZ.notifyDidLoad();
				break;

			case TaskType.GZ_FLUSH:
				gzListBean.list.clear();
				gzListBean.list.addAll(beanList);
				gzAdapter.notifyDataSetChanged();
				pullDownViewGZ.notifyDidRefresh();
				break;
			case TaskType.GZ_MORE:
				gzListBean.list.addAll(beanList);
				gzAdapter.notifyDataSetChanged();
				pullDownViewGZ.notifyDidMore();
				break;

			case TaskType.FS_LOAD:
				fsListBean.list.clear();
				fsListBean.list.addAll(beanList);
				fsAdapter.notifyDataSetChanged();
				pullDownViewFS.notifyDidLoad();
				break;

			case TaskType.FS_FLUSH:
				fsListBean.list.clear();
				fsListBean.list.addAll(beanList);
				fsAdapter.notifyDataSetChanged();
				pullDownViewFS.notifyDidRefresh();
				break;
			case TaskType.FS_MORE:
				fsListBean.list.addAll(beanList);
				fsAdapter.notifyDataSetChanged();
				pullDownViewFS.notifyDidMore();
				break;

			case TaskType.QZ_LOAD:
				qzListBean.list.clear();
				qzListBean.list.addAll(beanList);
				qzAdapter.notifyDataSetChanged();
				pullDownViewQZ.notifyDidLoad();
				break;

			case TaskType.QZ_FLUSH:
				qzListBean.list.clear();
				qzListBean.list.addAll(beanList);
				qzAdapter.notifyDataSetChanged();
				pullDownViewQZ.notifyDidRefresh();
				break;
			case TaskType.QZ_MORE:
				qzListBean.list.addAll(beanList);
				qzAdapter.notifyDataSetChanged();
				pullDownViewQZ.notifyDidMore();
				break;

			case TaskType.FJ_LOAD:
				fjListBean.list.clear();
				fjListBean.list.addAll(beanList);
				fjAdapter.notifyDataSetChanged();
				pullDownViewFJ.notifyDidLoad();
				break;

			case TaskType.FJ_FLUSH:
				fjListBean.list.clear();
				fjListBean.list.addAll(beanList);
				fjAdapter.notifyDataSetChanged();
				pullDownViewFJ.notifyDidRefresh();
				break;
			case TaskType.FJ_MORE:
				fjListBean.list.addAll(beanList);
				fjAdapter.notifyDataSetChanged();
				pullDownViewFJ.notifyDidMore();
				break;

			}
		}

	}

	/**
	 * 下拉刷新接口实现
	 */
	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads only the tab currently shown, starting again from the first
		// page.
		switch (currTabPage) {
		case PAGE_GZ:
			new setListsDataTask(TaskType.GZ_FLUSH).execute();
			break;
		case PAGE_FS:
			new setListsDataTask(TaskType.FS_FLUSH).execute();
			break;
		case PAGE_QZ:
			new setListsDataTask(TaskType.QZ_FLUSH).execute();
			break;
		case PAGE_FJ:
			new setListsDataTask(TaskType.FJ_FLUSH).execute();
			break;

		}
	}

	/**
	 * 加载更多接口实现
	 */
	@Override
	public void onMore() {
		// Load-more asks for the next page of the tab currently shown, using that tab's currPage.
		switch (currTabPage) {
		case PAGE_GZ:
			new setListsDataTask(TaskType.GZ_MORE).execute();
			break;
		case PAGE_FS:
			new setListsDataTask(TaskType.FS_MORE).execute();
			break;
		case PAGE_QZ:
			new setListsDataTask(TaskType.QZ_MORE).execute();
			break;
		case PAGE_FJ:
			new setListsDataTask(TaskType.FJ_MORE).execute();
			break;

		}
	}

	/**
	 * ListView选项点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position indexes the list of the tab currently shown. A tap flips is_select on that bean
		// and redraws the row; the flag is later read by the finish button.
		switch (currTabPage) {
		case PAGE_GZ:
			AtFriendsBean atFriendsBean = gzListBean.list.get(position);
			atFriendsBean.is_select = atFriendsBean.is_select ? false : true;
			gzAdapter.notifyDataSetChanged();
			break;
		case PAGE_FS:
			atFriendsBean = fsListBean.list.get(position);
			atFriendsBean.is_select = atFriendsBean.is_select ? false : true;
			fsAdapter.notifyDataSetChanged();

			break;
		case PAGE_QZ:
			atFriendsBean = qzListBean.list.get(position);
			atFriendsBean.is_select = atFriendsBean.is_select ? false : true;
			qzAdapter.notifyDataSetChanged();

			break;
		case PAGE_FJ:
			atFriendsBean = fjListBean.list.get(position);
			atFriendsBean.is_select = atFriendsBean.is_select ? false : true;
			fjAdapter.notifyDataSetChanged();
			break;

		}
	}

	/**
	 * 通过定位客户端获取经纬度，成功时置 bSuccess
	 * */
	private void getLocation() {
		// A fix is attempted only if the network provider is listed and enabled. Otherwise code 3
		// or code 2 is posted and bSuccess stays unchanged.
		boolean bGPS = false;
		if (loctionManager != null
				&& loctionManager.getAllProviders().contains(
						LocationManager.NETWORK_PROVIDER)) {
			bGPS = true;
		} else {
			bGPS = false;
		}
		if (bGPS) {
			if (loctionManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				loctionManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// Starts the client and requests a fix when it is stopped; if it is already
				// running, this call stops it instead.
				if (mLocClient != null) {
					if (mLocClient.isStarted()) {
						mLocClient.stop();
					} else {
						mLocClient.start();
						mLocClient.requestLocation();
					}
					try {
						// Sleeps the calling thread for five seconds so the listener can write
						// coordinates, which is why this must run off the UI thread.
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Success requires both coordinates to be non-zero. Otherwise code 1 is posted
					// and bSuccess keeps its earlier value.
					if (latitude != 0 && longitude != 0) {
						System.out.println("lat1=" + latitude + "\n" + "long1="
								+ longitude);

						bSuccess = true;
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			} else {
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}
}
