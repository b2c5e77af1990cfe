/*
 * Shows three tabs of video albums: a recommended list and a bought list, both paged from a JSON
 * server by a background task, and an offline list read from a local SQLite table. onCreate marks
 * downloading rows as paused, checks the stored token and the network, then builds the adapters
 * and starts the first recommended load. The radio buttons switch the visible list and set
 * currTabPage, which onRefresh, onMore and onItemClick read to choose which list to act on. A
 * category screen returns a subject that filters later fetches, and a static handler lets other
 * code refresh the offline list.
 */
package com.jalvilio.views.source;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.Constants;
import com.jalvilio.utils.DBUtil;
import com.jalvilio.utils.GetNetWorkStatus;
import com.jalvilio.utils.MoreCoinDBHelper;
import com.jalvilio.views.answerquestion.PullDownView;
import com.jalvilio.views.login.UILoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIsourceActivity extends Activity implements View.OnClickListener,
		PullDownView.OnPullDownListener,AdapterView.OnItemClickListener {
	/**
	 * Reassigned on every onCreate. A message with what 1 shows a toast; any other message reloads
	 * the offline list and forwards its "url" to the offline adapter's handler.
	 */
	public static MyHandler handler;
	private static final String TAG = "UIsourceActivity";
	/**
	 * Null means no category filter. It is set in onActivityResult, cleared when the bought or
	 * offline tab is clicked, and read on the worker thread by getTJData and getYGMData.
	 */
	private String subjectname=null;
	private static final String A_TYPE_TJ = "all";// 获取推荐视频
	private static final String A_TYPE_YGB = "bought";// 已购买接口
	/**
	 * Used only by getTJData, where it replaces A_TYPE_TJ once subjectname is set; getYGMData
	 * keeps A_TYPE_YGB and only adds the subject.
	 */
	private static final String A_TYPE_ALL = "recommend";// 分类用接口

	/**
	 * 视频列表
	 */
	private ListView listViewTJ;
	private ListView listViewYGM;
	private AlbumAdapter tjAdapter;
	private AlbumAdapter ygmAdapter;
	public LxgkAdapter lxgkAdapter;

	private PullDownView pullDownViewTJ = null;
	private PullDownView pullDownViewYGB = null;
	private ListView pullDownViewLXGK = null;

	private RadioButton rButtonTJ = null;
	private RadioButton rButtonYGB = null;
	private RadioButton rButtonLXGK = null;
    private Button category;
	private String token = null;

	private static final int PAGE_TJ = 0;
	private static final int PAGE_YGM = 1;
	private static final int PAGE_LXGK = 2;
	/**
	 * Holds one of the PAGE_ values. It starts at PAGE_TJ to match the recommended button that
	 * onCreate checks.
	 */
	private int currTabPage = 0;

	/**
	 * Both beans are created only when the network check passes. Each holds the list its adapter
	 * displays, plus the currPage and pageCount paging state.
	 */
	private VideosListBean tjListBean = null;
	private VideosListBean ygbListBean = null;
	private Myreciver myreciver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		myreciver = new Myreciver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("message for close");
		// The highest priority puts this receiver first for ordered broadcasts of this action; its
		// onReceive does nothing.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(myreciver, filter);

		// 数据库查询正在下载的全体更新为暂停下载
		MoreCoinDBHelper helper3 = new MoreCoinDBHelper(UIsourceActivity.this,
				null);
		// Runs on each creation, before any UI, so rows whose zhuangtai is '1' are shown with the
		// pause status.
		SQLiteDatabase db3 = helper3.getWritableDatabase();
		String where3 = "zhuangtai='1'";
		ContentValues values3 = new ContentValues();
		values3.put("zhuangtai", Constants.ZHUANGTAI_DOWNPAUSE);
		DBUtil.updateTable(db3, "liXianShiPin", values3, where3);
		db3.close();

		this.setContentView(R.layout.views_yxt_source);
		// Assigned before the token check, so the handler exists even when the activity goes
		// straight to login.
		handler = new MyHandler();

		findViews();

		SharedPreferences spf = getSharedPreferences("user_info",
				MODE_PRIVATE);
		token = spf.getString("token", null);

		if (null == token || "".equals(token)) {
			Toast.makeText(this, "没有获取到登录信息，请重新登陆!", Toast.LENGTH_SHORT)
					.show();
			// 进入登录页面
			Intent intent = new Intent(UIsourceActivity.this,
					UILoginActivity.class);
			startActivity(intent);
			// finish is called from a separate thread after the login screen is started, so
			// onCreate returns before the activity finishes.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(0);
						UIsourceActivity.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		} else {
			// Without a network the adapters and beans are never created, and the dialog's only
			// action exits the process; back cannot dismiss it.
			if (!GetNetWorkStatus.WorkStatus(UIsourceActivity.this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UIsourceActivity.this);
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
				AlertDialog hint = builder.create();
				hint.setCancelable(false);
				hint.show();
			} else {
				tjListBean = new VideosListBean();
				ygbListBean = new VideosListBean();
				new VideosListBean();
				// The adapters wrap the beans' own list objects. onPostExecute changes those lists
				// in place with clear and addAll, so the adapters keep showing the current data.
				tjAdapter = new AlbumAdapter(this, tjListBean.list);
				ygmAdapter = new AlbumAdapter(this, ygbListBean.list);
				lxgkAdapter = new LxgkAdapter(this);
				pullDownViewTJ.setOnPullDownListener(this);
				// The same pageCount is sent as albums_count in every fetch, so the view's page
				// size matches the request size.
				pullDownViewTJ.setItemNumVerPage(tjListBean.pageCount);

				pullDownViewYGB.setOnPullDownListener(this);
				pullDownViewYGB.setItemNumVerPage(ygbListBean.pageCount);
				listViewTJ.setOnItemClickListener(this);
				listViewYGM.setOnItemClickListener(this);
				pullDownViewLXGK.setOnItemClickListener(this);
				listViewTJ.setAdapter(tjAdapter);
				listViewYGM.setAdapter(ygmAdapter);
				pullDownViewLXGK.setAdapter(lxgkAdapter);
				Resources res = getResources();
				// 设置listView分割线
				listViewTJ.setDivider(res.getDrawable(R.drawable.shape));
				listViewTJ.setDividerHeight(1);
				listViewTJ.setSelector(R.drawable.shape);

				listViewYGM.setDivider(res.getDrawable(R.drawable.shape));
				listViewYGM.setDividerHeight(1);
				listViewYGM.setSelector(R.drawable.shape);

				pullDownViewLXGK.setDivider(res.getDrawable(R.drawable.shape));
				pullDownViewLXGK.setDividerHeight(1);
				pullDownViewLXGK.setSelector(R.drawable.shape);

				rButtonTJ.setChecked(true);
				pullDownViewTJ.setVisibility(View.VISIBLE);
				pullDownViewLXGK.setVisibility(View.GONE);
				// The first load uses TJ_LOAD, which calls notifyDidLoad and never removes the
				// footer. The bought list is not fetched until its tab is clicked while empty.
				new setListsDataTask(TaskType.TJ_LOAD).execute();
				pullDownViewTJ.enableAutoFetchMore(true, 1);
				pullDownViewYGB.enableAutoFetchMore(true, 1);
			}
		}
	}


	@Override
	protected void onResume() {
		// Click listeners are attached in onResume and removed in onPause, so the tabs and the
		// category button do nothing while the activity is paused.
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

	/**
	 * Grouped by tens for each tab: 0s for recommended, 10s for bought, 20s for offline.
	 */
	private final class TaskType {
		public static final int TJ_LOAD = 0;
		public static final int TJ_FLUSH = 1;
		public static final int TJ_MORE = 2;
		public static final int MHD_LOAD = 10;
		public static final int YGM_FLUSH = 11;
		public static final int YGM_MORE = 12;
		public static final int LXGK_LOAD = 20;// 离线观看界面刷新
		public static final int LXGK_FLUSH = 21;// 刷新离线观看界面
	}

	/**
	 * doInBackground fetches a page and returns how many items were fetched. onPostExecute puts
	 * them into the bean lists and updates the views that belong to the same type.
	 */
	private final class setListsDataTask extends
			AsyncTask<Integer, Integer, Integer> {
		/**
		 * Fixed when the task is built; each task instance is executed once.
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
		 * Written in doInBackground and read in onPostExecute, which runs on the UI thread after
		 * the fetch finishes.
		 */
		private List<Album> beanList = null;

		@Override
		protected Integer doInBackground(Integer... params) {
			switch (this.type) {
			// 刷新
			case TaskType.TJ_LOAD:
			case TaskType.TJ_FLUSH:// 界面刷新

				// A refresh restarts at offset 0 and sets currPage to 1, so the next TJ_MORE asks
				// for the second page.
				tjListBean.currPage = 1;
				beanList = getTJData(0, tjListBean.pageCount);
				break;
			case TaskType.TJ_MORE:// “推荐”listview加载下一页
				// The offset is currPage times pageCount. With a pageCount of 10 and currPage 1,
				// start_at is 10 and count is 10, and then currPage becomes 2. The counter
				// advances even when the page comes back empty.
				beanList = getTJData(tjListBean.currPage * tjListBean.pageCount,
						tjListBean.pageCount);
				tjListBean.currPage++;
				break;
			case TaskType.YGM_FLUSH:
			case TaskType.MHD_LOAD:

				ygbListBean.currPage = 1;
				beanList = getYGMData(0, ygbListBean.pageCount);
				break;
			case TaskType.YGM_MORE:
				beanList = getYGMData(
						ygbListBean.currPage * ygbListBean.pageCount,
						ygbListBean.pageCount);
				ygbListBean.currPage++;
				break;
			default:
				break;
			}
			// This size becomes the result parameter of onPostExecute.
			return beanList.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (this.type) {
			case TaskType.TJ_LOAD:
				tjListBean.list.clear();
				tjListBean.list.addAll(beanList);
				tjAdapter.notifyDataSetChanged();
				pullDownViewTJ.notifyDidLoad();
				break;
			case TaskType.TJ_FLUSH:
				tjListBean.list.clear();
				tjListBean.list.addAll(beanList);
				tjAdapter.notifyDataSetChanged();
				pullDownViewTJ.notifyDidRefresh();
				// result is the size of the page just fetched. A refresh that returns fewer than 10
				// items removes the footer, so no further page is offered.
				if (result < 10) {
					pullDownViewTJ.removeFooterView();
				}
				break;
			case TaskType.TJ_MORE:// “推荐”listview加载更多
				tjListBean.list.addAll(beanList);
				// The page size is compared with the fixed number 10, not with pageCount. A short
				// page removes the footer and shows a toast; a full page lets the view offer more.
				if (result < 10) {
					pullDownViewTJ.removeFooterView();
					Toast.makeText(UIsourceActivity.this, "暂时没有更多信息",
							Toast.LENGTH_SHORT).show();
				} else {
					pullDownViewTJ.notifyDidMore();
				}
				tjAdapter.notifyDataSetChanged();
				break;
			case TaskType.MHD_LOAD:
				// Mirrors TJ_LOAD for the bought list: it replaces the items and calls
				// notifyDidLoad without touching the footer.
				ygbListBean.list.clear();
				ygbListBean.list.addAll(beanList);
				ygmAdapter.notifyDataSetChanged();
				pullDownViewYGB.notifyDidLoad();
				break;
			case TaskType.YGM_FLUSH:
				ygbListBean.list.clear();
				ygbListBean.list.addAll(beanList);

				// An empty refresh shows a toast. A result of fewer than 10 also removes the footer.
				if (result == 0 || result == null) {
					Toast.makeText(UIsourceActivity.this, "暂无信息",
							Toast.LENGTH_SHORT).show();
				}
				// Unlike TJ_FLUSH, the toast and the footer change happen before the adapter and
				// the pull-down view are notified.
				if (result < 10) {
					pullDownViewYGB.removeFooterView();
				}

				ygmAdapter.notifyDataSetChanged();
				pullDownViewYGB.notifyDidRefresh();
				break;
			case TaskType.YGM_MORE:
				ygbListBean.list.addAll(beanList);
				if (result < 10) {
					pullDownViewYGB.removeFooterView();
					Toast.makeText(UIsourceActivity.this, "暂时没有更多信息",
							Toast.LENGTH_SHORT).show();
				} else {
					pullDownViewYGB.notifyDidMore();
				}
				ygmAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The recommended and bought ListViews are the inner lists of their PullDownViews, so adapters
	 * and item clicks attach to those inner lists. The offline list is a plain ListView that also
	 * gets a delete-on-long-press handler.
	 */
	private void findViews() {
		category=(Button)findViewById(R.id.button_category);
		pullDownViewTJ = (PullDownView) findViewById(R.id.pulldown_listview_recomm);
		pullDownViewYGB = (PullDownView) findViewById(R.id.pulldown_listview_buy);
		pullDownViewLXGK = (ListView) findViewById(R.id.pulldown_listview_look);

		pullDownViewLXGK.setFocusableInTouchMode(true);
		pullDownViewLXGK.setFocusable(true);
		pullDownViewLXGK
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {

						// Returning true consumes the long press, so the item click does not also
						// fire.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								UIsourceActivity.this);
						builder.setTitle("是否删除本视频");
						builder.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 获取所点击item所在行的下载地址
										MoreCoinDBHelper helper3 = new MoreCoinDBHelper(
												UIsourceActivity.this, null);
										SQLiteDatabase db3 = helper3
												.getWritableDatabase();
										// The clicked list index is matched against the position
										// column, so that column must hold the row's displayed
										// index.
										String where = "position='" + position
												+ "'";
										String playUrl = null;
										String Md5Path = null;

										// Only the first match is read. If none matches, playUrl
										// stays null and the next query compares play_url with the
										// text 'null'.
										Cursor cursor = DBUtil.selectData(db3,
												"liXianShiPin",
												new String[] { "play_url" },
												where);
										if (cursor.moveToNext()) {
											playUrl = cursor.getString(0);
										}
										cursor.close();

										// 删除该下载信息
										DBUtil.deleteTable(db3, "liXianShiPin",
												where);
										// A second helper, opened with the explicit name and
										// version, looks up downLoadPath by play_url. Every row
										// with that url is then deleted, not just the one chosen
										// by position. If no row matches, Md5Path stays null.
										MoreCoinDBHelper helper1 = new MoreCoinDBHelper(
												UIsourceActivity.this,
												Constants.DB_NAME, null, Constants.DB_VERSION);
										SQLiteDatabase db1 = helper1
												.getReadableDatabase();
										String where1 = "play_url='" + playUrl
												+ "'";

										Cursor cursor1 = DBUtil.selectData(db1,
												"liXianShiPin",
												new String[] { "downLoadPath" },
												where1);
										if (cursor1.moveToNext()) {
											Md5Path = cursor1.getString(0);
										}
										cursor1.close();
										DBUtil.deleteTable(db1, "liXianShiPin",
												where1);

										// 从队列中删除该下载信息
										lxgkAdapter.deletVideo(playUrl);
										// 删除本地文件
										String downPath = Environment
												.getExternalStorageDirectory()
												.getPath()// 文件路径
												+ "/jalvilio/DownLoad/";
										// Only the part after the last '/' is kept and joined to
										// the download folder. For example, "x/y/a.mp4" becomes
										// ".../jalvilio/DownLoad/a.mp4". With no '/', lastIndexOf
										// gives -1, so the whole string is used.
										String url = downPath
												+ Md5Path
														.substring(Md5Path
																.lastIndexOf("/") + 1);
										File file = new File(url);
										file.delete();
										Toast.makeText(UIsourceActivity.this,
												"删除成功", Toast.LENGTH_SHORT)
												.show();
										// getData reloads the offline rows, and
										// notifyDataSetChanged redraws the list with the deleted
										// video gone.
										lxgkAdapter.getData();
										lxgkAdapter.notifyDataSetChanged();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
						return true;
					}
				});

		// Must run after the PullDownViews are looked up, since the inner lists come from them.
		listViewTJ = pullDownViewTJ.getListView();
		listViewYGM = pullDownViewYGB.getListView();

		rButtonTJ = (RadioButton) findViewById(R.id.tj_radiobutton);
		rButtonYGB = (RadioButton) findViewById(R.id.ygm_radiobutton);
		rButtonLXGK = (RadioButton) findViewById(R.id.lxgk_radiobutton);
	}

	private void addOnClickListener() {
		rButtonTJ.setOnClickListener(this);
		rButtonYGB.setOnClickListener(this);
		rButtonLXGK.setOnClickListener(this);

category.setOnClickListener(this);
	}

	private void removeOnClickListener() {
		rButtonTJ.setOnClickListener(null);
		rButtonYGB.setOnClickListener(null);
		rButtonLXGK.setOnClickListener(null);
		
		category.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		// The category button sends the checked tab as "type" and uses request code 1.
		// onActivityResult acts only when resultCode is 1.
		switch (v.getId()) {
		
		case R.id.button_category://跳转到分类界面
Intent intent=new Intent(this,Select_category.class);
//判断跳转类型
if (rButtonTJ.isChecked()) {
intent.putExtra("type","tuijian");
}
if (rButtonYGB.isChecked()) {
intent.putExtra("type","yigoumai");
}
if (rButtonLXGK.isChecked()) {
intent.putExtra("type","lxgk");
}
startActivityForResult(intent,1); 
			break;
		case R.id.tj_radiobutton:
			pullDownViewTJ.setVisibility(View.VISIBLE);
			pullDownViewYGB.setVisibility(View.GONE);
			pullDownViewLXGK.setVisibility(View.GONE);
			currTabPage = PAGE_TJ;
			// A tab click fetches only when its list is empty, so switching back keeps loaded
			// items; the user pulls down to refresh.
			if (tjListBean.list != null && tjListBean.list.size() == 0) {
				pullDownViewTJ.showHeaderView();
				new setListsDataTask(TaskType.TJ_FLUSH).execute();
			}
			break;
		case R.id.ygm_radiobutton:
			// Clearing the subject here drops any category filter for later bought fetches. The
			// recommended tab click keeps its filter.
			subjectname=null;
			pullDownViewTJ.setVisibility(View.GONE);
			pullDownViewYGB.setVisibility(View.VISIBLE);
			pullDownViewLXGK.setVisibility(View.GONE);

			currTabPage = PAGE_YGM;

			if (ygbListBean.list != null && ygbListBean.list.size() == 0) {
				pullDownViewYGB.showHeaderView();
				new setListsDataTask(TaskType.YGM_FLUSH).execute();
			}
			break;
		case R.id.lxgk_radiobutton:
			subjectname=null;
			pullDownViewTJ.setVisibility(View.GONE);
			pullDownViewYGB.setVisibility(View.GONE);
			pullDownViewLXGK.setVisibility(View.VISIBLE);

			currTabPage = PAGE_LXGK;
			// The offline list is reloaded from the database each time its tab is shown.
			lxgkAdapter.getData();
			lxgkAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取一页推荐视频（有分类时按分类获取）
	 * 
	 */
	private List<Album> getTJData(int startAt, int count) {
		// Any exception during the request or the JSON parse leaves jsonStr null, and the method
		// returns an empty list instead of throwing.
		List<Album> listTJ = new ArrayList<Album>();
		String jsonStr = null;
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("token", token);
			paramsMap.put("type", A_TYPE_TJ);
			paramsMap.put("start_at", startAt + "");
			paramsMap.put("albums_count", count + "");// 请求数据条数
			if (subjectname!=null) {
				// With a subject, the type value is overwritten in the map and the subject is
				// added, so the server receives one type, not two.
				paramsMap.put("type", A_TYPE_ALL);
				paramsMap.put("subject", subjectname);
			}
			Log.i(TAG, "--"+subjectname);
			String returnStr = ConnectServer.getJSON(paramsMap,
					"http://videos.example/videos.html");
			JSONObject jsonObject = JSON.parseObject(returnStr);
			jsonStr = jsonObject.getString("albums");
			Log.i(TAG, jsonStr);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// A response of "[]" is not excluded here; it parses to an empty list with no toast.
		if (jsonStr != null && !"".equals(jsonStr) && !"null".equals(jsonStr)) {
			listTJ = JSON.parseArray(jsonStr, Album.class);
		} else {
			// The Toast is shown on the UI thread; this worker thread returns the empty list.
			runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(UIsourceActivity.this, "无此分类视频",
					Toast.LENGTH_SHORT).show();
			} });
		}
		return listTJ;
	}

	/**
	 * Works like getTJData but requests the bought type. The subject, when set, is added without
	 * changing the type.
	 */
	private List<Album> getYGMData(int startAt, int count) {
		List<Album> listYGM = new ArrayList<Album>();
		String jsonStr = null;
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("token", token);
			paramsMap.put("type", A_TYPE_YGB);
			paramsMap.put("start_at", startAt + "");
			paramsMap.put("albums_count", count + "");// 请求数据条数
			if (subjectname!=null) {
				paramsMap.put("subject", subjectname);
			}
			Log.i(TAG, "--"+subjectname);
			String returnStr = ConnectServer.getJSON(paramsMap,
					"http://videos.example/videos.html");
			JSONObject jsonObject = JSON.parseObject(returnStr);
			jsonStr = jsonObject.getString("albums");
			Log.i(TAG, jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// "[]" also counts as empty. Nothing is shown to the user here, since YGM_FLUSH shows its
		// own toast for zero results.
		if (jsonStr != null && !"".equals(jsonStr) && !"null".equals(jsonStr)
				&& !"[]".equals(jsonStr)) {
			listYGM = JSON.parseArray(jsonStr, Album.class);
		} else {
			Log.i("error", "获取我的问答失败，jsonStr=" + jsonStr);
		}
		return listYGM;
	}

	/**
	 * 刷新 加载更多
	 */
	@Override
	public void onRefresh() {
		// The task type follows the tab that is currently shown.
		switch (currTabPage) {
		case PAGE_TJ:
			new setListsDataTask(TaskType.TJ_FLUSH).execute();
			break;
		case PAGE_YGM:
			new setListsDataTask(TaskType.YGM_FLUSH).execute();
			break;
		case PAGE_LXGK:
			new setListsDataTask(TaskType.LXGK_FLUSH).execute();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMore() {
		// Only the two server lists page; the offline tab has no more action.
		switch (currTabPage) {
		case PAGE_TJ:
			new setListsDataTask(TaskType.TJ_MORE).execute();
			break;
		case PAGE_YGM:
			new setListsDataTask(TaskType.YGM_MORE).execute();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the current tab's bean list directly. The chosen album is passed to
		// SourceDetail serialized under "kcdetail". The offline tab has no case here.
		switch (currTabPage) {
		case PAGE_TJ:
			Intent intent_t = new Intent(UIsourceActivity.this, SourceDetail.class);
			Bundle bundle_t=new Bundle();
			bundle_t.putSerializable("kcdetail", tjListBean.list.get(position));
			intent_t.putExtras(bundle_t);
			startActivity(intent_t);
			tjAdapter.notifyDataSetChanged();
			break;
		case PAGE_YGM:
			Intent intent_y = new Intent(UIsourceActivity.this, SourceDetail.class);
			Bundle bundle_y=new Bundle();
			bundle_y.putSerializable("kcdetail", ygbListBean.list.get(position));
			intent_y.putExtras(bundle_y);
			startActivity(intent_y);
			tjAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The data carries "type_tj_ygm" to pick the tab and "str" as the new subject, which may
		// be null. Each branch clears the list and notifies before fetching, so the old items
		// disappear at once.
		if(resultCode==1) {
			String str=data.getStringExtra("type_tj_ygm");
			subjectname=data.getStringExtra("str");
			if(str.equals("tuijian")) {
				rButtonTJ.setChecked(true);
				pullDownViewTJ.setVisibility(View.VISIBLE);
				pullDownViewYGB.setVisibility(View.GONE);
				pullDownViewLXGK.setVisibility(View.GONE);
				currTabPage = PAGE_TJ;
					tjListBean.list.clear();
					tjAdapter.notifyDataSetChanged();
					pullDownViewTJ.showHeaderView();
					new setListsDataTask(TaskType.TJ_FLUSH).execute();
			} else if(str.equals("yigoumai")) {
				rButtonYGB.setChecked(true);
				pullDownViewTJ.setVisibility(View.GONE);
				pullDownViewYGB.setVisibility(View.VISIBLE);
				pullDownViewLXGK.setVisibility(View.GONE);
				currTabPage = PAGE_YGM;
					ygbListBean.list.clear();
					ygmAdapter.notifyDataSetChanged();
					pullDownViewYGB.showHeaderView();
					new setListsDataTask(TaskType.YGM_FLUSH).execute();
			}
			// The "lxgk" choice switches to the recommended tab, reloads the offline data, and
			// refetches recommended items with the returned subject.
			if(str.equals("lxgk")) {
				rButtonTJ.setChecked(true);
				pullDownViewTJ.setVisibility(View.VISIBLE);
				pullDownViewYGB.setVisibility(View.GONE);
				pullDownViewLXGK.setVisibility(View.GONE);
				currTabPage = PAGE_TJ;
					tjListBean.list.clear();
					lxgkAdapter.getData();
					tjAdapter.notifyDataSetChanged();
					pullDownViewTJ.showHeaderView();
					new setListsDataTask(TaskType.TJ_FLUSH).execute();
			}
		}
	}
	/**
	 * Time of the last back press. It starts at 0, so the first press is more than 2000 ms after
	 * it and only shows the toast.
	 */
	private long mExitTime;
	/**
	 * 监听后退键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isIntercepted = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second back press within 2000 ms of the first exits the process; otherwise the
			// press time is recorded.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			isIntercepted = true;
		} else {
			isIntercepted = super.onKeyDown(keyCode, event);
		}
		return isIntercepted;
	}

	/**
	 * 更新离线观看列表数据
	 * 
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Toast.makeText(UIsourceActivity.this, "视频链接异常",
						Toast.LENGTH_SHORT).show();
			} else {
				lxgkAdapter.getData();
				lxgkAdapter.notifyDataSetChanged();
				// A new Message is built so the url can be forwarded with what set to 3, rather
				// than resending the message being handled.
				Message msg_ = new Message();
				msg_.getData().putString("url",
						msg.getData().getString("url"));
				msg_.what = 3;
				lxgkAdapter.handler.sendMessage(msg_);
			}
		}
	}

	/**
	 * Registered in onCreate for the "message for close" action; receiving that broadcast
	 * currently does nothing.
	 */
	class Myreciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
