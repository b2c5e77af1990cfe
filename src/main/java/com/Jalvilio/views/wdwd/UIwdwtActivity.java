/*
 * Shows three tabbed pull-to-refresh lists for a logged-in user. Two tabs are question lists
 * fetched from the questions endpoint with type my_q and my_a, and the third is a message list
 * fetched from the messages endpoint. onCreate reads the saved token, sends the user to login if
 * it is missing, checks the network, then builds one list bean, adapter and PullDownView per tab
 * and starts the first load. Tab taps, pulls and scroll-to-end each start a setListsDataTask,
 * whose type code picks the fetch in doInBackground and the list update in onPostExecute. The
 * shared currTabPage decides which tab a refresh, more or item click applies to, and app.result
 * holds the counts from Controller.getCount that drive the badge on the tab buttons.
 */
package com.jalvilio.views.wdwd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.myapp.MyApp;
import com.jalvilio.questions.Question;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.GetNetWorkStatus;
import com.jalvilio.views.answerquestion.PullDownView;
import com.jalvilio.views.login.UILoginActivity;
import com.jalvilio.views.questiondetail.UIQuestionDetailActivity;
import com.jalvilio.views.ts.Controller;
import com.jalvilio.views.ts.TuiSong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIwdwtActivity extends Activity implements View.OnClickListener,
		PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {

	/**
	 * Tab indexes stored in currTabPage; onRefresh, onMore and onItemClick all switch on these
	 * values.
	 */
	private final static int PAGE_MTW = 0;
	private final static int PAGE_MHD = 1;
	private final static int PAGE_TDW = 2;

	private static final int MSG_LOAD_DATA = 0;
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MORE = 2;

	/**
	 * Values sent as the "type" parameter to the questions endpoint: the MTW tab sends my_q and
	 * the MHD tab sends my_a.
	 */
	private static final String Q_TYPE_MHD = "my_a";
	private static final String Q_TYPE_MTW = "my_q";
	private static final String Q_TYPE_TDW = "";

	private MyApp app;
	private String tsjson;
	private TuiSong ts;
	private int update;
	private PullDownView pullDownViewMTW = null;
	private PullDownView pullDownViewMHD = null;
	private PullDownView pullDownViewTDW = null;
	private RadioButton rButtonMTW = null;
	private RadioButton rButtonMHD = null;
	private RadioButton rButtonTDW = null;
	private MtwAdapter mtwAdapter = null;
	private MhdAdapter mhdAdapter = null;
	private TdwAdapter tdwAdapter = null;
	private String token = null;
	private ListView listViewMTW;
	private ListView listViewMHD;
	private ListView listViewTDW;
	/**
	 * Starts at PAGE_MTW to match rButtonMTW being checked in onCreate, and only onClick changes
	 * it.
	 */
	private int currTabPage = 0;
	/**
	 * Each bean owns the list its adapter was built on. Tasks clear and fill that same list in
	 * place, so the adapters keep seeing current rows without being rebuilt.
	 */
	private QListBean mtwListBean = null;
	private QListBean mhdListBean = null;
	private AtListBean tdwListBean = null;
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	private TextView tv_wdhd;
	private LinearLayout wdtw;
	private LinearLayout wdhd;
	private TextView tv_wdtw;
	/**
	 * Badge drawable, with bounds set in findViews; it is put on a tab button when app.result
	 * reports a positive count.
	 */
	Drawable img_new;
	Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_yxt_mywd);
		app = ((MyApp) getApplication());
		// res must be set before findViews, because findViews loads img_new through it.
		res = getResources();
		findViews();

		SharedPreferences userinfo = getSharedPreferences("user_info",
				MODE_PRIVATE);
		token = userinfo.getString("token", null);
		// A null or empty token sends the user to the login screen, and the early return skips all
		// list setup, so the beans and adapters stay null.
		if (token == null || "".equals(token)) {
			Toast.makeText(this, "没有获取到登录信息，请重新登陆!", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(UIwdwtActivity.this,
					UILoginActivity.class);
			startActivity(intent);

			// The activity is finished from a separate thread after the login activity is started.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(0);
						UIwdwtActivity.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
			return;
		}

		// With no network the lists are never built, and the only way out is the dialog button,
		// which ends the whole process.
		boolean b = GetNetWorkStatus.WorkStatus(this);
		if (!b) {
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
			/* 列表未建立：不能用返回键关掉对话框后继续操作 */
			builder.setCancelable(false);
			builder.create().show();
		} else {

			mtwListBean = new QListBean();
			mhdListBean = new QListBean();
			tdwListBean = new AtListBean();

			mtwAdapter = new MtwAdapter(this, mtwListBean.list);
			mhdAdapter = new MhdAdapter(this, mhdListBean.list);
			tdwAdapter = new TdwAdapter(this, tdwListBean.list);

			// Each PullDownView reports pulls and scroll-to-end to this activity through onRefresh
			// and onMore. It is also given its bean's page size.
			pullDownViewMTW.setOnPullDownListener(this);
			pullDownViewMTW.setItemNumVerPage(mtwListBean.pageCount);

			pullDownViewMHD.setOnPullDownListener(this);
			pullDownViewMHD.setItemNumVerPage(mhdListBean.pageCount);

			pullDownViewTDW.setOnPullDownListener(this);
			pullDownViewTDW.setItemNumVerPage(tdwListBean.pageCount);

			listViewMTW.setOnItemClickListener(this);
			listViewMHD.setOnItemClickListener(this);
			listViewTDW.setOnItemClickListener(this);

			listViewMTW.setAdapter(mtwAdapter);
			listViewMHD.setAdapter(mhdAdapter);
			listViewTDW.setAdapter(tdwAdapter);

			Resources res = getResources();
			listViewMTW.setDivider(res.getDrawable(R.drawable.shape));
			listViewMTW.setDividerHeight(1);
			listViewMTW.setSelector(R.drawable.shape);
			listViewMHD.setDivider(res.getDrawable(R.drawable.shape));
			listViewMHD.setDividerHeight(1);
			listViewMHD.setSelector(R.drawable.shape);
			listViewTDW.setDivider(res.getDrawable(R.drawable.shape));
			listViewTDW.setDividerHeight(1);
			listViewTDW.setSelector(R.drawable.shape);

			// Only the MTW tab starts checked and visible. Its first page comes from MTW_LOAD,
			// which is the only task that sets the badges.
			rButtonMTW.setChecked(true);

			pullDownViewMTW.setVisibility(View.VISIBLE);
			pullDownViewTDW.setVisibility(View.GONE);

			new setListsDataTask(TaskType.MTW_LOAD).execute();

			pullDownViewMTW.enableAutoFetchMore(true, 1);
			pullDownViewMHD.enableAutoFetchMore(true, 1);
			pullDownViewTDW.enableAutoFetchMore(true, 1);
		}
	}

	@Override
	protected void onResume() {
		// Listeners are attached in onResume and detached in onPause, so taps on the tabs are
		// ignored while the activity is not in front.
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
	 * Must run after setContentView. The badge bounds start 7 pixels above the top and are 5
	 * pixels shorter than the drawable; for a 30x20 minimum size, the bounds become (0, -7, 30,
	 * 15).
	 */
	private void findViews() {
		pullDownViewMTW = (PullDownView) findViewById(R.id.pulldown_listview_wdtw);
		pullDownViewMHD = (PullDownView) findViewById(R.id.pulldown_listview_wdhd);
		pullDownViewTDW = (PullDownView) findViewById(R.id.pulldown_listview_tdw);

		listViewMTW = pullDownViewMTW.getListView();
		listViewMHD = pullDownViewMHD.getListView();
		listViewTDW = pullDownViewTDW.getListView();

		rButtonMTW = (RadioButton) findViewById(R.id.mtw_radiobutton);
		rButtonMHD = (RadioButton) findViewById(R.id.mhd_radiobutton);
		rButtonTDW = (RadioButton) findViewById(R.id.atm_radiobutton);

		wdtw = (LinearLayout) findViewById(R.id.wdtw);
		wdhd = (LinearLayout) findViewById(R.id.wdhd);
		tv_wdtw = (TextView) findViewById(R.id.tv_wdtw);
		img_new = res.getDrawable(R.drawable.mwd_new);
		img_new.setBounds(0, -7, (img_new.getMinimumWidth()),
				(img_new.getMinimumHeight() - 5));
	}

	private void addOnClickListener() {
		rButtonMTW.setOnClickListener(this);
		rButtonMHD.setOnClickListener(this);
		rButtonTDW.setOnClickListener(this);

		tv_wdtw.setOnClickListener(this);
	}

	private void removeOnClickListener() {
		rButtonMTW.setOnClickListener(null);
		rButtonMHD.setOnClickListener(null);
		rButtonTDW.setOnClickListener(null);

		tv_wdtw.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		// Each tab shows its own container and hides the others. A tab whose list is still empty
		// shows the pull header and fetches page one with a FLUSH task. Switching back later
		// reuses the rows already loaded, without a new request.
		switch (v.getId()) {
		case R.id.mtw_radiobutton:
			wdtw.setVisibility(View.VISIBLE);
			wdhd.setVisibility(View.GONE);
			pullDownViewTDW.setVisibility(View.GONE);

			currTabPage = PAGE_MTW;
			if (mtwListBean.list != null && mtwListBean.list.size() == 0) {
				pullDownViewMTW.showHeaderView();
				new setListsDataTask(TaskType.MTW_FLUSH).execute();
			}
			break;
		case R.id.mhd_radiobutton:
			wdtw.setVisibility(View.GONE);
			wdhd.setVisibility(View.VISIBLE);
			pullDownViewTDW.setVisibility(View.GONE);

			currTabPage = PAGE_MHD;
			if (mhdListBean.list != null && mhdListBean.list.size() == 0) {
				pullDownViewMHD.showHeaderView();
				new setListsDataTask(TaskType.MHD_FLUSH).execute();
			}
			break;
		case R.id.atm_radiobutton:
			wdtw.setVisibility(View.GONE);
			wdhd.setVisibility(View.GONE);
			pullDownViewTDW.setVisibility(View.VISIBLE);

			currTabPage = PAGE_TDW;
			if (tdwListBean.list != null && tdwListBean.list.size() == 0) {
				pullDownViewTDW.showHeaderView();
				new setListsDataTask(TaskType.TDW_FLUSH).execute();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the token, type my_q, the start_at offset and the page size, then reads the
	 * "questions" field of the reply. Request and outer parse failures are printed and not thrown.
	 * When the field is absent, empty or the literal "null", an empty list is returned, so callers
	 * never get null from this path.
	 */
	private List<Question> getMTWData(int currDataIndex, int pageSize) {

		List<Question> listMTW = new ArrayList<Question>();
		String jsonMTWStr = null;

		try {
			Map<String, String> questionparameter = new HashMap<String, String>();
			questionparameter.put("token", token);
			questionparameter.put("type", Q_TYPE_MTW);
			questionparameter.put("start_at", currDataIndex + "");
			questionparameter.put("count", pageSize + "");
			String jsonFromServers = ConnectServer.getJSON(questionparameter,
					"http://api.example/questions.html");
			jsonMTWStr = JSON.parseObject(jsonFromServers).getString(
					"questions");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonMTWStr != null && !"".equals(jsonMTWStr)
				&& !"null".equals(jsonMTWStr)) {
			listMTW = JSON.parseArray(jsonMTWStr, Question.class);
		} else {
			Log.i("error", "获取关注json失败，jsonMTWStr=" + jsonMTWStr);
		}

		return listMTW;
	}

	/**
	 * Same flow as getMTWData but with type my_a, so the MHD tab gets its own question list.
	 */
	private List<Question> getMHDData(int currDataIndex, int pageSize) {

		List<Question> listMHD = new ArrayList<Question>();
		String jsonMHDStr = null;

		try {
			Map<String, String> questionparameter = new HashMap<String, String>();
			questionparameter.put("token", token);
			questionparameter.put("type", Q_TYPE_MHD);
			questionparameter.put("start_at", currDataIndex + "");
			questionparameter.put("count", pageSize + "");
			Log.e("count", pageSize + "");
			String jsonFromServers = ConnectServer.getJSON(questionparameter,
					"http://api.example/questions.html");
			jsonMHDStr = JSON.parseObject(jsonFromServers)
					.getString("questions");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonMHDStr != null && !"".equals(jsonMHDStr)
				&& !"null".equals(jsonMHDStr)) {
			listMHD = JSON.parseArray(jsonMHDStr, Question.class);
		} else {
			Log.i("error", "获取粉丝json失败，jsonMHDStr=" + jsonMHDStr);
		}

		return listMHD;
	}

	/**
	 * Queries the messages endpoint without a type and reads the "msgs" field into BeanForAtme
	 * rows. On an empty or failed reply it returns an empty list without logging.
	 */
	private List<BeanForAtme> getTDWData(int currDataIndex, int pageSize) {

		List<BeanForAtme> listTDW = new ArrayList<BeanForAtme>();
		String jsonTDWStr = null;

		try {
			Map<String, String> questionparameter = new HashMap<String, String>();
			questionparameter.put("token", token);
			questionparameter.put("start_at", currDataIndex + "");
			questionparameter.put("count", pageSize + "");
			String jsonFromServers = ConnectServer.getJSON(questionparameter,
					"http://api.example/messages.html");

			jsonTDWStr = JSON.parseObject(jsonFromServers).getString("msgs");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonTDWStr != null && !"".equals(jsonTDWStr)
				&& !"null".equals(jsonTDWStr)) {
			listTDW = JSON.parseArray(jsonTDWStr, BeanForAtme.class);
		}

		return listTDW;
	}

	/**
	 * Called by the PullDownView on a pull-down. FLUSH tasks reset the tab to its first page and
	 * replace its rows.
	 */
	@Override
	public void onRefresh() {
		switch (currTabPage) {
		case PAGE_MTW:
			new setListsDataTask(TaskType.MTW_FLUSH).execute();
			break;
		case PAGE_MHD:
			new setListsDataTask(TaskType.MHD_FLUSH).execute();
			break;
		case PAGE_TDW:
			new setListsDataTask(TaskType.TDW_FLUSH).execute();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMore() {
		switch (currTabPage) {
		case PAGE_MTW:
			new setListsDataTask(TaskType.MTW_MORE).execute();
			break;
		case PAGE_MHD:
			new setListsDataTask(TaskType.MHD_MORE).execute();
			break;
		case PAGE_TDW:
			new setListsDataTask(TaskType.TDW_MORE).execute();
			break;
		default:
			break;
		}
	}

	/**
	 * The tens digit picks the tab (0 for MTW, 10 for MHD, 20 for TDW). The ones digit picks the
	 * action: 0 for a first load, 1 for a refresh, 2 for the next page.
	 */
	private final class TaskType {
		public static final int MTW_LOAD = 0;
		public static final int MTW_FLUSH = 1;
		public static final int MTW_MORE = 2;

		public static final int MHD_LOAD = 10;
		public static final int MHD_FLUSH = 11;
		public static final int MHD_MORE = 12;

		public static final int TDW_LOAD = 20;
		public static final int TDW_FLUSH = 21;
		public static final int TDW_MORE = 22;
	}

	/**
	 * doInBackground runs the network fetch off the UI thread, stores the rows in beanList
	 * (question tabs) or atbeanList (TDW), advances the bean's currPage and returns the row count.
	 * onPostExecute then copies the rows into the adapter's list on the UI thread, according to
	 * the same type.
	 */
	private final class setListsDataTask extends
			AsyncTask<Integer, Integer, Integer> {
		private int type = -1;

		public setListsDataTask(int type) {
			this.type = type;
		}

		private List<Question> beanList = null;
		private List<BeanForAtme> atbeanList = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			switch (type) {
			case TaskType.MTW_LOAD:
			case TaskType.MTW_FLUSH:
				// The MTW and TDW load and refresh paths also refresh app.result. Of these, only
				// the MTW_LOAD branch of onPostExecute reads it to set the badges.
				app.result = com.jalvilio.views.ts.Controller.getCount(token,
						UIwdwtActivity.this);

				// currPage counts pages already fetched. It is reset to 1 because the page at
				// offset 0 is being fetched again.
				mtwListBean.currPage = 1;
				beanList = getMTWData(0, mtwListBean.pageCount);

				break;

			case TaskType.MTW_MORE:
				// The offset is currPage times pageCount. With a pageCount of 10 and currPage 1,
				// the request starts at 10 and currPage becomes 2, so the next request starts at
				// 20. The increment happens even when the fetch returns no rows.
				beanList = getMTWData(mtwListBean.currPage
						* mtwListBean.pageCount, mtwListBean.pageCount);
				mtwListBean.currPage++;
				break;

			case TaskType.MHD_LOAD:
			case TaskType.MHD_FLUSH:
				mhdListBean.currPage = 1;
				beanList = getMHDData(0, mhdListBean.pageCount);

				break;

			case TaskType.MHD_MORE:
				beanList = getMHDData(mhdListBean.currPage
						* mhdListBean.pageCount, mhdListBean.pageCount);
				mhdListBean.currPage++;
				break;

			case TaskType.TDW_LOAD:
			case TaskType.TDW_FLUSH:
				app.result = com.jalvilio.views.ts.Controller.getCount(token,
						UIwdwtActivity.this);

				tdwListBean.currPage = 1;
				atbeanList = getTDWData(0, tdwListBean.pageCount);

				if (atbeanList == null)
					return 0;

				return atbeanList.size();

			case TaskType.TDW_MORE:
				atbeanList = getTDWData(tdwListBean.currPage
						* tdwListBean.pageCount, tdwListBean.pageCount);
				tdwListBean.currPage++;

				if (atbeanList == null)
					return 0;
				return atbeanList.size();

			default:
				break;
			}
			// The question-tab cases end up here. The count returned becomes result in
			// onPostExecute, which uses it to detect the last page.
			if (beanList == null)
				return 0;
			return beanList.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (type) {
			case TaskType.MTW_LOAD:
				// LOAD and FLUSH replace the whole list, while MORE only appends to it.
				mtwListBean.list.clear();
				mtwListBean.list.addAll(beanList);
				// app.result.reply above zero puts the badge on the MTW tab, and app.result.at
				// above zero puts it on the TDW tab.
				if (app.result != null) {
					if (app.result.reply > 0) {
						rButtonMTW.setCompoundDrawables(null, null, img_new,
								null);
					}
					if (app.result.at > 0) {
						rButtonTDW.setCompoundDrawables(null, null, img_new,
								null);
					}
				}
				 mtwAdapter.notifyDataSetChanged();
				 pullDownViewMTW.notifyDidLoad();
				break;
			case TaskType.MTW_FLUSH:
				mtwListBean.list.clear();
				mtwListBean.list.addAll(beanList);
				mtwAdapter.notifyDataSetChanged();
				pullDownViewMTW.notifyDidRefresh();
				break;
			case TaskType.MTW_MORE:
				mtwListBean.list.addAll(beanList);
				// A page with fewer than 10 rows is treated as the last one: the footer is removed
				// and a toast is shown. For example, a page of 4 rows gives a result of 4 and
				// removes the footer, while a full page of 10 calls notifyDidMore so paging can
				// continue.
				if (result < 10) {
					pullDownViewMTW.removeFooterView();
					Toast.makeText(UIwdwtActivity.this, "暂时没有更多信息",
							Toast.LENGTH_SHORT).show();
				} else {
					pullDownViewMTW.notifyDidMore();
				}
				mtwAdapter.notifyDataSetChanged();
				break;

			case TaskType.MHD_LOAD:
				mhdListBean.list.clear();
				mhdListBean.list.addAll(beanList);
				mhdAdapter.notifyDataSetChanged();
				pullDownViewMHD.notifyDidLoad();
				break;
			case TaskType.MHD_FLUSH:
				mhdListBean.list.clear();
				mhdListBean.list.addAll(beanList);
				mhdAdapter.notifyDataSetChanged();
				pullDownViewMHD.notifyDidRefresh();
				break;
			case TaskType.MHD_MORE:
				mhdListBean.list.addAll(beanList);
				if (result < 10) {
					pullDownViewMHD.removeFooterView();
					Toast.makeText(UIwdwtActivity.this, "暂时没有更多信息",
							Toast.LENGTH_SHORT).show();
				} else {
					pullDownViewMHD.notifyDidMore();
				}
				mhdAdapter.notifyDataSetChanged();
				break;

			case TaskType.TDW_LOAD:
				tdwListBean.list.clear();
				tdwListBean.list.addAll(atbeanList);
				tdwAdapter.notifyDataSetChanged();
				pullDownViewTDW.notifyDidLoad();
				break;
			case TaskType.TDW_FLUSH:
				tdwListBean.list.clear();
				tdwListBean.list.addAll(atbeanList);
				tdwAdapter.notifyDataSetChanged();
				pullDownViewTDW.notifyDidRefresh();
				break;
			case TaskType.TDW_MORE:
				tdwListBean.list.addAll(atbeanList);
				if (result < 10) {
					pullDownViewTDW.removeFooterView();
					Toast.makeText(UIwdwtActivity.this, "暂时没有更多信息",
							Toast.LENGTH_SHORT).show();
				} else {
					pullDownViewTDW.notifyDidMore();
				}
				tdwAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (currTabPage) {
		case PAGE_MTW:
			new updateTSTask(3).execute();
			if (app.result != null && position < app.result.reply) {
				app.result.reply = 0;
			}
			rButtonMTW.setCompoundDrawables(null, null, null, null);
			Intent intent_t = new Intent(UIwdwtActivity.this,
					UIQuestionDetailActivity.class);
			intent_t.putExtra("ID", mtwListBean.list.get(position).getId());
			startActivity(intent_t);
			mtwAdapter.notifyDataSetChanged();
			break;

		case PAGE_MHD:
			Intent intent_h = new Intent(UIwdwtActivity.this,
					UIQuestionDetailActivity.class);
			intent_h.putExtra("ID", mhdListBean.list.get(position).getId());
			startActivity(intent_h);
			mhdAdapter.notifyDataSetChanged();
			break;

		case PAGE_TDW:
			new updateTSTask(0).execute();
			if (app.result != null && position < app.result.at) {
				app.result.at = 0;
			}
			rButtonTDW.setCompoundDrawables(null, null, null, null);
			Intent intent_d = new Intent(UIwdwtActivity.this,
					UIQuestionDetailActivity.class);
			// Message rows pass getObjId as the detail ID, where the question tabs pass getId.
			intent_d.putExtra("ID", tdwListBean.list.get(position).getObjId());
			startActivity(intent_d);
			tdwAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();

			} else {
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Passes its type code, 0 or 3, with the token to Controller.resetCount on a background
	 * thread. Any other code does nothing, and the returned 0 is not read.
	 */
	private final class updateTSTask extends AsyncTask<Integer, Integer, Integer> {
		private int type = -1;

		public updateTSTask(int type) {
			this.type = type;
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			switch (type) {
			case 0:
				com.jalvilio.views.ts.Controller.resetCount(type, token, UIwdwtActivity.this);
				break;
			case 3:
				com.jalvilio.views.ts.Controller.resetCount(type, token, UIwdwtActivity.this);
				break;
			default:
				break;
			}
			return 0;
		}
	}

}
