/*
 * Shows a pull-to-refresh list of questions, where each page holds ten items. Network calls run on
 * worker threads or an AsyncTask, each writing into a shared field: data, temp or dataMore. Each
 * worker then posts a message to the handler, which changes the list on the UI thread. The first
 * load and each search build a new adapter around a new data list. Refresh and load-more change
 * that same list in place. The jumpFlag field decides whether load-more pages through the latest
 * questions or through the last search from UISearchActivity.
 */
package com.jalvilio.views.answerquestion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.adapter.MySimpleAdapterPhoto;
import com.jalvilio.myapp.MyApp;
import com.jalvilio.user.UserGradeDictionary;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.views.questiondetail.UIQuestionDetailActivity;
import com.jalvilio.views.search.UISearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * @Description:答疑Tab，下拉刷新，上拉加载更多
 * @Description:使用图片缓存
 */
@SuppressLint("HandlerLeak")
public class UIAnswerQuestinActivity extends Activity implements View.OnClickListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	private static final int FROM_OTHER = 0;
	private static final int FROM_UISEARCH = 1;
	private static final String TAG = "UIAnswerQuestinActivity";
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private static final int WHAT_DID_SEARCH = 3;
	WeakHashMap<String, Bitmap> imageCache;
	private long mExitTime;
	MyApp myApp;
	private Button button = null;
	private String token = null;
	private String type="new";
	SharedPreferences userInfoPre = null;
	private ListView listView = null;
	MySimpleAdapterPhoto listItemAdapter = null;
	/**
	 * FROM_OTHER makes onMore page the latest questions, and FROM_UISEARCH makes it page the
	 * search results. A refresh sets this back to FROM_OTHER, and a search result sets it from the
	 * returned "flag" extra.
	 */
	private int jumpFlag = FROM_OTHER;// 用于记录从哪个位置跳回的
	private PullDownView mPullDownView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.answer_question_lbj_listview_new);
		myApp = (MyApp) getApplicationContext();
		// The bitmap cache comes from the application object, so every adapter built by
		// threadResult shares it.
		imageCache = myApp.getImageCache();
		findViews();
	}

	private void findViews() {
		userInfoPre = getSharedPreferences("user_info",
				Activity.MODE_PRIVATE);
		// The token is read once and sent with every request. It is null when it was never stored.
		token = userInfoPre.getString("token", null);
		button = (Button) findViewById(R.id.btn_home);
		button.setOnClickListener(this);
		mPullDownView = (PullDownView) findViewById(R.id.listview);
		mPullDownView.setOnPullDownListener(this);
		// This matches the page size of ten used by every request and by the "fewer than ten"
		// end-of-list checks.
		mPullDownView.setItemNumVerPage(10);
		listView=mPullDownView.getListView();
		listView.setOnItemClickListener(this);
		listView.setDivider(null);
		// The first page is requested as soon as the views are wired, and the worker then posts
		// WHAT_DID_LOAD_DATA.
		loadingLatest();
	}
	private void loadingLatest(){
		Thread thread=new Thread(){
			@Override
			public void run() {
				super.run();
				// A new list is assigned here, and threadResult later hands that list to the
				// adapter.
				data = new ArrayList<HashMap<String, Object>>();
				//准备要请求的数据  
				mapCome = new HashMap<String,String>();  
				//执行请求  
				mapCome.put("token", token);
				mapCome.put("type", type);
				mapCome.put("start", String.valueOf(0));
				mapCome.put("count", String.valueOf(10));
				String latestData=null;
				try {
					latestData = ConnectServer.getJSON(mapCome,"http://qa.example/questions.html");
					if(latestData==null){
						Toast.makeText(UIAnswerQuestinActivity.this, "连接服务器失败!", 1000);
						return;
					}
					// If parsing throws part-way through, the items added so far stay in data and
					// the load message is still posted.
					getJsonData(data, latestData,list,item);
				} catch (Exception e) {
					Log.i("最新回答new接口", "返回数据异常");
				}	
				handler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
			}
		};
		thread.start();
	}

	/**
	 * just press this method to refresh listview
	 */
	@Override
	public void onRefresh() {
		new Thread(new Runnable() {// a new thread
			@Override
			public void run() {
				// This fills temp on this worker thread. The handler only swaps it into data when
				// it is not null.
				getLatestData();
				handler.sendEmptyMessage(WHAT_DID_REFRESH);
				// After a refresh the list shows the first ten items again, so the next load-more
				// must start at offset 10 for either source.
				beginCount=10;//将加载信息的自增条件重新设置为10
				beginSearchCount=10;//将搜索加载更多自增条件重新设置为10
				jumpFlag=FROM_OTHER;
			}
		}).start();
	}
	private int beginCount=10;
	private int beginSearchCount=10;
	private int defaultCount=10;
	@Override
	public void onMore() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both branches fill dataMore. WHAT_DID_MORE then appends it and decides whether
				// more pages exist.
				if (jumpFlag ==FROM_UISEARCH) {
					Log.i("根据条件判断哪部加载更多", "搜索加载更多");
					getSearchDataMore(beginSearchCount, defaultCount);
					handler.sendEmptyMessage(WHAT_DID_MORE);
				}else {
					Log.i("根据条件判断哪部加载更多", "最新加载更多");
					getLatestDataMore(beginCount, defaultCount);
					handler.sendEmptyMessage(WHAT_DID_MORE);
                    Log.i(TAG, beginCount+"");
				}
                // Both offsets advance after every load, whichever source was used. For example,
                // the first onMore asks for start_at 10 and count 10, and the next asks for
                // start_at 20.
                beginCount=beginCount+10;
                beginSearchCount=beginSearchCount+10;
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * this is the data which will show on listview
	 */
	private List<HashMap<String, Object>> data = null;
	private List<HashMap<String, Object>> dataMore = null;
	private Map<String, String> mapCome=null;
	private List<AqBean> list = null;
	private HashMap<String, Object> item = null;

	/**
	 * request the latest questions into temp (null when none came)
	 * 
	 * @method getLatestData
	 * @return void
	 */
	protected void getLatestData() {
		// A fresh list is used so a failed refresh cannot clear what the user already sees.
		temp = new ArrayList<HashMap<String, Object>>();
		//准备要请求的数据  
		mapCome = new HashMap<String,String>();  
		//执行请求  
		mapCome.put("token", token);
		mapCome.put("type", type);
		mapCome.put("start", String.valueOf(0));
		mapCome.put("count", String.valueOf(10));
		try {
			String latestData = ConnectServer.getJSON(mapCome,"http://qa.example/questions.html");
			getJsonData(temp, latestData,list,item);
		} catch (Exception e) {
			Log.i("最新回答new接口", "返回数据异常");
			// A null temp tells the WHAT_DID_REFRESH case to skip replacing data.
			temp = null;// 没有取到列表：刷新保留已显示的数据
		}	
	}
	private void getSearchData() {
		// This loads the first search page into temp. The subject filter is only sent when
		// UISearchActivity returned one.
		temp = new ArrayList<HashMap<String, Object>>();
		//准备要请求的数据  
		HashMap<String, String> mapCom = new HashMap<String,String>();
		//执行请求  
		mapCom.put("token", token);
		mapCom.put("keyword",keywordStr);
		if (subjectStr!=null) {
			mapCom.put("subject", subjectStr);
		}
		mapCom.put("start_at", String.valueOf(0));
		mapCom.put("count", String.valueOf(10));
		try {
			String searchData = ConnectServer.getJSON(mapCom,"http://qa.example/search.html");
			getJsonData(temp, searchData,list,item);
		} catch (Exception e) {
			Log.i("加载search返回的0-10接口", "返回数据异常");
		}
	}
	/**
	 * @method getLatestDataMore
	 * @description 最新回答页面加载更多
	 * @param start
	 * @param end
	 * @return void
	 */
	protected void getLatestDataMore(int start,int end) {
		// A new dataMore is made for each call, so the handler appends only this page's items.
		dataMore = new ArrayList<HashMap<String, Object>>();
		//准备要请求的数据  
		mapCome = new HashMap<String,String>();  
		//执行请求  
		mapCome.put("token", token);
		mapCome.put("type", type);
		mapCome.put("start_at", String.valueOf(start));
		// The "count" value is the page size (defaultCount, 10), not an end offset. For example,
		// start 30 and end 10 asks for items 30 to 39.
		mapCome.put("count", String.valueOf(end));
		String latestData=null;
		try {
			latestData = ConnectServer.getJSON(mapCome,"http://qa.example/questions.html");
			getJsonData(dataMore, latestData,list,item);
		} catch (Exception e) {
			Log.i("最新更多接口", "返回数据异常");
		}	
	}

	/**
	 * @method getSearchDataMore
	 * @description 搜索加载更多 
	 * @param start
	 * @param end
	 * @return void
	 */
	private void getSearchDataMore(int start, int end) {
		// This builds the same keyword and subject parameters as the first search, plus the paging
		// offset and count.
		dataMore = new ArrayList<HashMap<String, Object>>();
		//准备要请求的数据  
		mapCome = new HashMap<String,String>();  
		//执行请求  
		mapCome.put("token", token);
		mapCome.put("keyword",keywordStr);
		if (subjectStr!=null) {
			mapCome.put("subject", subjectStr);
		}
		mapCome.put("start_at", String.valueOf(start));
		mapCome.put("count", String.valueOf(end));
		try {
			String searchDataMore = ConnectServer.getJSON(mapCome,"http://qa.example/search.html");
			getJsonData(dataMore, searchDataMore,list,item);
		} catch (Exception e) {
			Log.i("搜索更多接口", "返回数据异常");
		}
	}

	/**
	 * @Description:将JSON数据进行解析，返回到dataTemp中
	 * @param dataTemp
	 * @param jsonStr
	 */
	private void getJsonData(List<HashMap<String, Object>> dataTemp,
			String jsonStr, List<AqBean> listTemp, HashMap<String, Object> itemTemp) {
		// Each bean becomes a map whose keys match the adapter's key array in threadResult. Any
		// exception here propagates to the calling method's catch.
		Question question=JSON.parseObject(jsonStr, Question.class);
		List<AqBean> questions=question.getQuestions();
		for (int i = 0; i < questions.size(); i++) {
				HashMap<String, Object>quesItem = new HashMap<String, Object>();
				quesItem.put("detail",questions.get(i).getDetail());
				quesItem.put("subject", questions.get(i).getSubject());
				quesItem.put("value",questions.get(i).getValue());
				quesItem.put("answers_count",questions.get(i).getAnswers_count());
				quesItem.put("created_at",questions.get(i).getCreated_at());
				quesItem.put("name", questions.get(i).getUser_info().getName());
				quesItem.put("school",questions.get(i).getUser_info().getSchool());
				// A null or empty grade is shown as "未知". Any other value is looked up through
				// UserGradeDictionary.
				if(questions.get(i).getUser_info().getGrade()!=null&&!questions.get(i).getUser_info().getGrade().equals("")){
					quesItem.put("grade", UserGradeDictionary.getGradeByNumStr(questions.get(i).getUser_info().getGrade()));
				}else{
					quesItem.put("grade","未知");
				}
				quesItem.put("id",questions.get(i).getId());
				try {
					// The large profile image URL is stored under the small-URL key. The key is
					// left out entirely when the URL is null or empty.
					if(questions.get(i).getUser_info().getProfile_img_big_url()!=null&&!questions.get(i).getUser_info().getProfile_img_big_url().equals("")){
						quesItem.put("profile_img_small_url",questions.get(i).getUser_info().getProfile_img_big_url());
					}
				} catch (Exception e) {
					Log.i("解析图片", "解析图片异常");
				}
				quesItem.put("audio_url",questions.get(i).getAudio_url());
				dataTemp.add(quesItem);
		}
	}
	/**
	 * initialize our adpater,and set the result of thread
	 * 
	 * @method threadResult
	 * @return void
	 */
	private void threadResult() {
		// set our adapter
		listItemAdapter = new MySimpleAdapterPhoto(
				UIAnswerQuestinActivity.this,
				data,
				R.layout.answer_question_lbj_listview_item,//布局文件名
				new String[] { "detail","name","subject","school","grade","value","answers_count","created_at","profile_img_small_url","audio_url"},//显示数据的键
				new int[] {R.id.textView1,R.id.textView3,R.id.textView5,R.id.textView2,R.id.textView4,R.id.textView7,R.id.textView8,R.id.textView6,R.id.button2,R.id.button1},imageCache);
		// finally,set the adpater to our list
		listView.setAdapter(listItemAdapter);
		// Each key in the string array feeds the view id at the same index. For example, "detail"
		// goes to textView1 and "audio_url" goes to button1.
		listItemAdapter.notifyDataSetChanged();
	}

	/**
	 *  when refresh or more ,update the list
	 * 
	 * @method threadRefreshResult
	 * @return void
	 */
	private void threadRefreshResult() {
		// Refresh and load-more change data in place, so the current adapter only needs to be told
		// to redraw.
		listItemAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == button) {
			Intent intent = new Intent(this, UISearchActivity.class);
			startActivityForResult(intent, 100);
		}
	}
	private ArrayList<HashMap<String, Object>> temp;
	/**
	 * @description 处理子线程返回的消息
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				threadResult();
				mPullDownView.enableAutoFetchMore(true, 1);
				mPullDownView.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				// clear and addAll keep the same list object that was passed to the adapter in
				// threadResult.
				if (data!=null&&temp!=null) {
					data.clear();
					data.addAll(temp);
				}
				threadRefreshResult();
				mPullDownView.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				data.addAll(dataMore);
				// A short page means the end was reached. For example, if 7 items come back, the
				// footer is removed and notifyDidMore is skipped by the early return.
				if (dataMore.size()<10) {//不足十条，说明没有更多信息了
					threadRefreshResult();
					mPullDownView.removeFooterView();
					Toast.makeText(UIAnswerQuestinActivity.this, "暂时没有更多信息", Toast.LENGTH_SHORT).show();
					return;
				}
				threadRefreshResult();
				mPullDownView.notifyDidMore();
				break;
			case WHAT_DID_SEARCH:
				if(data==null||data.size()==0){
					Toast.makeText(UIAnswerQuestinActivity.this, "没有找到相关信息", Toast.LENGTH_SHORT).show();
				}
				// SearchData replaced data with a new list, so a new adapter has to be built
				// around it.
				threadResult();
				mPullDownView.enableAutoFetchMore(true, 1);
				mPullDownView.notifyDidLoad();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent(UIAnswerQuestinActivity.this,UIQuestionDetailActivity.class);
		intent.putExtra("flag", 0);
		// The item's "id" value is parsed to a long and passed as the "ID" extra. Nothing starts
		// while the list is empty.
		if(data.size()!=0){
			long x=Long.parseLong(data.get(position).get("id").toString());
			intent.putExtra("ID",x);
			startActivity(intent);
		}
	}
	private String keywordStr = null;
	private String subjectStr = null;
	private Intent flagIntent = null;
			@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 matches the startActivityForResult call in onClick. A cancelled search
		// leaves the current list and paging state unchanged.
		if (requestCode == 100 && resultCode == RESULT_OK) {//这里的检测值是从UISearchActivity返回来的
			jumpFlag = data.getExtras().getInt("flag");// 接受标识，看看此次返回从哪里跳
			keywordStr=data.getExtras().getString("keyword");
			 subjectStr=data.getExtras().getString("subject");
			// The search task fetches the first page, so search load-more starts at offset 10.
			beginSearchCount=10;//新的搜索从第二页开始加载更多
			mSearchDataAsyncTask=new SearchData();
			mSearchDataAsyncTask.execute();
		}else {
			return;
		}
	}
	/**
	 *@description 搜索请求获取数据
	 */
	private SearchData mSearchDataAsyncTask=null;
	/**
	 * The task returns nothing and hands its result through the shared data field, which
	 * onPostExecute checks before posting WHAT_DID_SEARCH.
	 */
	class SearchData extends AsyncTask<String, Integer, List<HashMap<String, Object>>>{
		/**
		 * @description 自动显示头部
		 */
		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before the request, so the header shows while the search
			// is loading.
			mPullDownView.showHeaderView();
		}
		@Override
		protected List<HashMap<String, Object>> doInBackground(String... params) {
			data = new ArrayList<HashMap<String, Object>>();
			//准备要请求的数据  
			HashMap<String, String> mapCom = new HashMap<String,String>();
			//执行请求  
			mapCom.put("token", token);
			if (subjectStr!=null) {
				mapCom.put("subject", subjectStr);
			}
			// This request sends no offset or count, unlike the paged search requests.
			mapCom.put("type", "all");
			mapCom.put("keyword",keywordStr);
			try {
				String searchData = ConnectServer.getJSON(mapCom,"http://qa.example/search.html");
				getJsonData(data, searchData,list,item);
			} catch (Exception e) {
				Log.i("加载search返回的0-10接口", "返回数据异常");
			}
			return null;
		}
		/**
		 * 调用handle,处理消息
		 */
		@Override
		protected void onPostExecute(List<HashMap<String, Object>> result) {
			super.onPostExecute(result);
			// Either branch posts WHAT_DID_SEARCH. With fewer than ten results, the footer is
			// removed first so that no load-more is offered.
			if (data==null||data.size()<10) {//不足十条，说明已经完全加载数据了
				mPullDownView.removeFooterView();
				handler.sendEmptyMessage(WHAT_DID_SEARCH);
				return;
			}
			handler.sendEmptyMessage(WHAT_DID_SEARCH);
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 2000 ms exit the process. For example, presses at t and
			// t+1500 exit, while a second press at t+2500 only shows the toast again and resets
			// mExitTime.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			// The back key is consumed here, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
