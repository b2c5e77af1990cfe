/*
 * Shows one question and its answers as rows in a list. onCreate reads the saved token and the
 * "ID" extra, then starts MyTask. MyTask calls initData off the main thread, which fetches the
 * question JSON and turns the question and each answer into a QuestionBeanForListView, and then
 * swaps those rows into the list the adapter shows. A new answer comes back through
 * onActivityResult and is posted by MyPublishAnswerTask. On success that task starts updatecoin
 * and sends MSG_FLUSH, so MyHandler runs MyTask again. The adapter and handler are only created
 * when a token was stored.
 */
package com.jalvilio.views.questiondetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.questions.Answer;
import com.jalvilio.questions.Question;
import com.jalvilio.user.UserInfo;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.GetNetWorkStatus;
import com.jalvilio.views.login.UILoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: UIQuestionDetailActivity
 *
 * @Description: 根据题目id获取到题目信息
 */
public class UIQuestionDetailActivity extends Activity implements View.OnClickListener {

	/** 更新里表的Msg */
	public static final int MSG_UPDATE = 11;
	/** 更新整个页面 */
	public static final int MSG_FLUSH = 22;

	/**
	 * Set by initData on the background thread and read by the Answer overload of
	 * initAQuestionBeanForListViewBean, so answers can only be converted after the question has
	 * been parsed.
	 */
	private Question question = null;
	private ProgressBar progressBar; // 进度条

	/**
	 * -1 means no question id. MyTask checks for it and skips the fetch.
	 */
	private long id = -1;
	private String token = null;

	/**
	 * Stays null when no token was stored, because it is only created in the token branch of
	 * onCreate.
	 */
	public MyHandler handler = null;

	private ImageView img_pic = null;

	private ListView listView = null;
	private MyListViewAdapter adapter = null;
	/**
	 * The same instance is handed to the adapter, so MyTask clears and refills it in place rather
	 * than replacing it.
	 */
	private List<QuestionBeanForListView> list = null;
	
	private ImageButton imgButtonBack = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_tmxq);

		findViews();

		list = new ArrayList<QuestionBeanForListView>();

		// A null token means no saved login. The login screen is started, but this activity stays
		// open with no adapter, handler or fetch.
		SharedPreferences shp = this.getSharedPreferences("user_info", MODE_PRIVATE);
		token = shp.getString("token", null);
		if (token == null) {
			Toast.makeText(this, "获取登陆信息失败，请您重新登陆！", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, UILoginActivity.class);
			startActivity(intent);
		} else {
			adapter = new MyListViewAdapter(this, token, list);
			listView.setAdapter(adapter);

			handler = new MyHandler();

			// 判断网络状态
			boolean netSetting = GetNetWorkStatus.WorkStatus(this);
			// The dialog does not stop loading. The process only ends, through System.exit(0),
			// when the user taps its button.
			if (netSetting == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("网络错误");
				builder.setMessage("本应用需要联网才能继续运行，请您确认已经打开网络连接！");
				builder.setPositiveButton("点我退出本应用", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						System.exit(0);
					}
				});
				builder.create().show();
			}

			id = -1; // 表示没有找到问题id，初始化的时候
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras(); // 取出数据束
			if (bundle != null) {
				// Bundle.getLong returns 0 for a missing key, so a bundle without "ID" gives id 0,
				// not -1. Only a missing bundle keeps -1.
				id = bundle.getLong("ID");
			}
			if (id == -1) {
				Toast.makeText(this, "没有获取到问题id", Toast.LENGTH_SHORT).show();
				// finish() does not leave onCreate, so MyTask below still runs. Its onPreExecute
				// sees id == -1 and skips the request.
				finish();
			}

			MyTask myTask = new MyTask();
			myTask.execute();
		}

	}

	/** 初始化工作 */
	private void findViews() {
		listView = (ListView) findViewById(R.id.tmxq_listview);
		imgButtonBack = (ImageButton) findViewById(R.id.tmxq_button_back);
		progressBar = (ProgressBar) findViewById(R.id.tmxq_progressbar);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is set here and cleared in onPause, so the back button only reacts while
		// the screen is in the foreground.
		imgButtonBack.setOnClickListener(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		imgButtonBack.setOnClickListener(null);
		MobclickAgent.onPause(this);
	}

	/** 根据Question初始化一个QuestionBeanForListView对象
	 * @Return: QuestionBeanForListView 返回QuestionBeanForListView对象
	 * @Param: @param question
	 * @Param: @return
	 */
	private QuestionBeanForListView initAQuestionBeanForListViewBean(Question question) {
		QuestionBeanForListView bean = new QuestionBeanForListView();

		bean.id = question.id;

		UserInfo userInfo = question.getUser_info();
		if (userInfo != null) {
			if (userInfo.profile_img_small_url != null) {
				bean.head_picture = userInfo.profile_img_small_url;
			}
			if (userInfo.name != null) {
				bean.name = userInfo.name;
			}
			if (userInfo.school != null) {
				bean.school = userInfo.school;
			}
			// Count, detail and pictures are copied only when user info is present. Subject, time
			// and audio are always copied.
			bean.count = question.value;
			bean.detail = question.detail;
			bean.small_pictures = question.img_small_url;
			bean.pictures = question.img_url;
			if (userInfo.grade != null) {
				bean.grade = userInfo.grade;
			}
		}
		bean.subject = question.subject;
		bean.subjectItem = null;
		bean.time = question.created_at;
		bean.audio = question.audio_url;
		bean.status = null;

		return bean;
	}

	/** 根据Answer初始化一个QuestionBeanForListView对象
	 * @Return: QuestionBeanForListView 返回QuestionBeanForListView对象
	 * @Param: @param answer
	 * @Param: @return
	 */
	
	private QuestionBeanForListView initAQuestionBeanForListViewBean(Answer answer) {
		QuestionBeanForListView bean = new QuestionBeanForListView();

		UserInfo userInfo = answer.user_info;

		// Starts with the question id. initData then overwrites it with the answer id.
		bean.id = question.id;
		if (userInfo != null) {
			// This local shadows the activity's id field and holds the answer author's id.
			String id = answer.getUser_info().getId();
			if(id != null){
				bean.answerAuthId = id;
			}
			
			if (userInfo.profile_img_small_url != null) {
				bean.head_picture = userInfo.profile_img_small_url;
			}
			if (userInfo.name != null) {
				bean.name = userInfo.name;
			}
			if (userInfo.school != null) {
				bean.school = userInfo.school;
			}
			bean.count = answer.liked_count;
			bean.detail = answer.detail;
			bean.small_pictures = answer.img_small_url;
			bean.pictures = answer.img_url;
			if (userInfo.grade != null) {
				bean.grade = userInfo.grade;
			}
		}

		/** 以下属性没有 */
		bean.subject = null;
		bean.subjectItem = null;
		bean.time = answer.created_at;
		bean.audio = answer.audio_url;
		bean.status = answer.status;

		return bean;
	}

	/** 获取数据 */
	private List<QuestionBeanForListView> initData(){
		List<QuestionBeanForListView> listTemp = new ArrayList<QuestionBeanForListView>();

		Map<String, String> map = new HashMap<String, String>();
		// The id is sent as a decimal string, for example 42 becomes "42".
		map.put("id", id + "");
		map.put("token", token);
		String jsonStr;
		try {
			jsonStr = ConnectServer.getJSON(map, "http://qa-service.example/question.html");
			// An empty body, null, or the literal text "null" counts as a failure. The empty list
			// returned makes MyTask keep the rows already shown.
			if (jsonStr == null || "".equals(jsonStr) || "null".equals(jsonStr)) {
				Log.i("获取的jsonStr出错了===", "jsonStr=" + jsonStr + "=");
				return listTemp;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return listTemp;
		}

		// Assigned to the field here so the Answer overload can read question.id.
		question = JSON.parseObject(jsonStr, Question.class);

		QuestionBeanForListView bean = initAQuestionBeanForListViewBean(question);
		// Row 0 is always the question itself.
		bean.id = question.getId(); // 问题id
		listTemp.add(bean);

		// The answer list is only read when answers_count is above zero. Answer rows follow in the
		// order the server sent them.
		if(question.answers_count > 0){ //有答案时才显示
			List<Answer> answerList = question.getAnswers_list();

			if (answerList != null) {
				int answerListLen = answerList.size();
				for (int i = 0; i < answerListLen; i++) {
					Answer answer = answerList.get(i);
					bean = initAQuestionBeanForListViewBean(answer);
					bean.id = answer.getId(); // 答案id
					listTemp.add(bean);
				}
			}
		}
		return listTemp;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tmxq_button_back:
			this.finish();
			break;
		default:
			break;
		}
	}


	// 取回返回的回答内容并发布回答
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 100 with RESULT_OK is handled. The data comes in a nested bundle under
		// "bundle".
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getBundleExtra("bundle");
			String detail = bundle.getString("detail");
			File img_data = (File) bundle.getSerializable("img_data");
			File audio_data = (File) bundle.getSerializable("audio_data");
			String token = bundle.getString("token");
			String replyto_question = bundle.getString("replyto_question");
			// Always null here, and doInBackground does not send it.
			String sendto_user = null;

			MyPublishAnswerTask task = new MyPublishAnswerTask(detail, img_data, audio_data, token, replyto_question,
					sendto_user);
			task.execute();
		}
	}

	private final class MyPublishAnswerTask extends AsyncTask<String, Integer, String> {
		String detail = null;
		File img_data = null;
		File audio_data = null;
		String token = null;
		String replyto_question = null;
		String sendto_user = null;

		public MyPublishAnswerTask(String detail, File img_data, File audio_data, String token, String replyto_question,
				String sendto_user) {
			this.detail = detail;
			this.img_data = img_data;
			this.audio_data = audio_data;
			this.token = token;
			this.replyto_question = replyto_question;
			this.sendto_user = sendto_user;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			// An empty detail is left out, and each file is added only if it exists. So an answer
			// may carry any mix of text, image and audio.
			if(detail != null && !"".equals(detail)){
				paramsMap.put("detail",detail);
			}
			paramsMap.put("replyto_question",replyto_question);
			Map<String, File> filesMap = new HashMap<String, File>();
			if(img_data != null && img_data.exists()){
				filesMap.put("img_data", img_data);
			}
			if(audio_data != null && audio_data.exists()){
				filesMap.put("audio_data", audio_data);
			}

			// The token goes in the query string, not in the form fields.
			return ConnectServer.postData("http://qa-service.example/publish_a.html?token=" + token, paramsMap, filesMap);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			if (result != null && !"".equals(result) && !"null".equals(result)) {
				// Starting at -1 means a JSON parse error or a missing "error_code" is treated as
				// a failure.
				int error_code = -1;
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					error_code = jsonObject.getInt("error_code");
					String error_msg = jsonObject.getString("error_msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (error_code == 0) {
					// Both the reward update and a full reload start on success. The reload runs
					// through MyHandler, which starts a new MyTask.
					new updatecoin().execute();
					Toast.makeText(UIQuestionDetailActivity.this, "回答问题成功", Toast.LENGTH_LONG).show();
					flushListView(); //刷新整个页面
					
				} else {
					Toast.makeText(UIQuestionDetailActivity.this, "回答问题失败", Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(UIQuestionDetailActivity.this, "回答问题失败", Toast.LENGTH_SHORT).show();
				Log.i("返回的json字符串有问题", "jsonStr=" + result);
			}
		}
	}

	/** 刷新整个页面 */
	public void flushListView() {
		// Posts to the handler instead of starting MyTask directly, so the reload is started from
		// the handler's thread.
		handler.sendEmptyMessage(UIQuestionDetailActivity.MSG_FLUSH);
	}

	/** 设置进度条是否显示 */
	public void setProgressVisible(int state) {
		// Any other value, such as View.INVISIBLE, is ignored.
		if (state == View.GONE || state == View.VISIBLE) {
			progressBar.setVisibility(state);
		}
	}
	
	/**
	 * @ClassName: MyHandler
	 *
	 * @Description: 定义一个标准的Handler
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// MSG_UPDATE only redraws the current rows. MSG_FLUSH fetches everything again.
			switch (msg.what) {
			case UIQuestionDetailActivity.MSG_UPDATE:
				adapter.notifyDataSetChanged();
				break;
			case UIQuestionDetailActivity.MSG_FLUSH:
				UIQuestionDetailActivity.MyTask myTask = new UIQuestionDetailActivity.MyTask();
				myTask.execute();
				break;
			}
		}
	}

	/**
	 * @ClassName: MyTask
	 *
	 * @Description: 定义一个AsyncTask用于获取数据封装成一个List<QuestionBeanForListView>
	 */
	private class MyTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Set to false in onPreExecute when no question id exists. Both later steps then do
		 * nothing except hide the progress bar.
		 */
		boolean flag = true;
		List<QuestionBeanForListView> listTemp = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);

			if (id == -1) {
				flag = false;
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (flag) {
				// 获取最新的数据
				listTemp = initData();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			progressBar.setVisibility(View.GONE);

			if (flag) {
				// 在主线程中替换列表数据，并立即通知列表
				if (listTemp != null && listTemp.size() > 0) {
					// Rows are replaced only when the fetch returned at least one row, so a failed
					// request leaves the old content.
					list.clear();
					list.addAll(listTemp);
					// The MSG_UPDATE sent right after this causes a second redraw through
					// MyHandler.
					adapter.notifyDataSetChanged();
				}
				// 发送信息并处理
				handler.sendEmptyMessage(UIQuestionDetailActivity.MSG_UPDATE);
			}
		}
	}



	/**
	 * Adds one to the locally saved coins and exp, then tells the server to add one of each.
	 */
	private final class updatecoin extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			SharedPreferences shp = getSharedPreferences("user_info", MODE_PRIVATE);
			String token = shp.getString("token", null);
			
			// A missing key reads as -1, so after the increment it is saved as 0. For example, a
			// stored 5 becomes 6.
			int coins = shp.getInt("coins", -1);
			coins++;
			int exp = shp.getInt("exp", -1);
			exp++;
			//保存到本地
			shp.edit().putInt("coins", coins).commit();
			shp.edit().putInt("exp", exp).commit();
			
			// The server gets fixed increments of "1", not the local totals.
			data.add(new BasicNameValuePair("coin", "1"));
			data.add(new BasicNameValuePair("exp", "1"));
			return ConnectServer.httpPostData(data, "http://qa-service.example/updatecoin.html?token=" + token);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !"".equals(result) && !"null".equals(result)) {

				int error_code = -1;
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// As in MyPublishAnswerTask, the -1 start value makes unreadable JSON show the
					// failure toast.
					error_code = jsonObject.getInt("error_code");
					String error_msg = jsonObject.getString("error_msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (error_code == 0) {
					Toast.makeText(UIQuestionDetailActivity.this, "学币+1\n能力值+1\n经验值+1", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(UIQuestionDetailActivity.this, "学币/能力值/经验值 更新失败", Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(UIQuestionDetailActivity.this, "学币/能力值/经验值 更新失败", Toast.LENGTH_SHORT).show();
				Log.i("返回的json字符串有问题", "jsonStr=" + result);
			}
		}

	}
}
