/*
 * Search screen that loads subjects on a worker thread, shows them as buttons, lets the user open
 * a subject's items, and returns a keyword plus the chosen id as its result. Every UI change goes
 * through handler. MSG_GET_DATA starts the fetch, MSG_INIT_SUBJECT draws the top-level buttons,
 * and MSG_INIT_SUBJECT_ITEM draws the items of a named subject. subjectStrArr and
 * subjectItemStrArr hold {id, name} pairs, which checkFromKeyword uses to map the chosen label
 * back to an id. The left and right buttons switch between the two levels, and every generated
 * button reports to this activity's onClick.
 */
package com.jalvilio.views.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;
import com.jalvilio.subject.Subject;
import com.jalvilio.subject.SubjectItem;
import com.jalvilio.subject.SubjectUtil;

import java.util.List;

/**
 * 
 * 搜索主界面 搜索的界面跳转直接指向搜索结果
 * 
 */
public class UISearchActivity extends Activity implements View.OnClickListener {
	private LinearLayout searchLinearLayout02;
	private FlowLayout searchFlowLayout;
	private static final int MSG_INIT_SUBJECT = 1;
	private static final int MSG_INIT_SUBJECT_ITEM = 2;
	private static final int MSG_GET_DATA = 3;

	private List<Subject> subjects;
	/**
	 * Rows are {id, name}, both trimmed, filled by the worker thread. The field stays null until a
	 * fetch succeeds.
	 */
	private String[][] subjectStrArr;
	/**
	 * Rows are {id, name} for the items of the subject opened most recently. The array is kept
	 * after going back to the top level.
	 */
	private String[][] subjectItemStrArr;
	private ImageButton imgButtonBack;
	private ImageButton imgButtonSearch;

	private ImageButton imgButtonLeft;
	private ImageButton imgButtonRight;

	private TextView selectedSubjectTextView;
	private EditText editTextKeyWord;

	private String currSelectedSubject;
	private String currSelectedSubjectItem;

	private Handler handler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.views_lgl_search);

		imgButtonBack = (ImageButton) this
				.findViewById(R.id.search_button_back);
		imgButtonSearch = (ImageButton) this
				.findViewById(R.id.search_button_search);
		imgButtonLeft = (ImageButton) this.findViewById(R.id.search_button_left);
		imgButtonRight = (ImageButton) this.findViewById(R.id.search_button_right);
		
		selectedSubjectTextView = (TextView) this
				.findViewById(R.id.search_selected_subject_text);
		editTextKeyWord = (EditText) this
				.findViewById(R.id.search_edittext_searchtext);
		searchLinearLayout02 = (LinearLayout) this
				.findViewById(R.id.search_linearlayout02);
		searchFlowLayout = (FlowLayout) this
				.findViewById(R.id.search_flowlayout);
		
		// Left is hidden at first because the top level is shown.
		imgButtonLeft.setVisibility(View.INVISIBLE);

		// 创建Handler对象
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch (msg.what) {

				case MSG_INIT_SUBJECT:
					initStartSubjectItems();
					break;
				case MSG_INIT_SUBJECT_ITEM:
					// The subject name travels in the message bundle under "subject".
					String selectedSubjectStr = msg.getData().getString(
							"subject");

					// 设置显示选择科目
					selectedSubjectTextView.setVisibility(View.VISIBLE);
					selectedSubjectTextView.setText(selectedSubjectStr);

					initSubjectItems(selectedSubjectStr);
					break;
				case MSG_GET_DATA:
					getSubjectData();
					break;
				default:
					break;
				}
			}
		};
		
		// Going through the handler runs getSubjectData on the main thread after onCreate returns.
		// It then starts its own worker thread.
		handler.sendEmptyMessage(MSG_GET_DATA); // 读取科目

	}

	protected void onResume() {
		super.onResume();

		// The fixed buttons get listeners only while resumed and lose them in onPause. The
		// generated buttons keep theirs.
		imgButtonBack.setOnClickListener(this);
		imgButtonSearch.setOnClickListener(this);
		imgButtonLeft.setOnClickListener(this);
		imgButtonRight.setOnClickListener(this);

		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		imgButtonBack.setOnClickListener(null);
		imgButtonSearch.setOnClickListener(null);
		imgButtonLeft.setOnClickListener(null);
		imgButtonRight.setOnClickListener(null);
		
		MobclickAgent.onPause(this);
	}

	// 从关键字跳转至搜索结果
	public void checkFromKeyword(String textSubject, String keyword) {
		// The label's id is looked up first among top-level names and, only if none matched, among
		// the items of the last opened subject. currId stays null when neither matches, for
		// example an empty label with only a keyword. With subjectStrArr {{"7","X"}} and label
		// "X", currId is "7" and the item loop is skipped.
		String currId = null;
		boolean isFindSubjectId = false;
		if (subjectStrArr != null) {
			for (int i = 0, len = subjectStrArr.length; i < len; i++) {
				if (textSubject.equals(subjectStrArr[i][1])) {
					currId = subjectStrArr[i][0];
					isFindSubjectId = true;
					break;
				}
			}
		}

		if (subjectItemStrArr != null) {
			// The !isFindSubjectId term stops this loop before its first pass once a top-level
			// match was found.
			for (int i = 0, len = subjectItemStrArr.length; i < len
					&& !isFindSubjectId; i++) {
				if (textSubject.equals(subjectItemStrArr[i][1])) {
					currId = subjectItemStrArr[i][0];
					break;
				}
			}
		}
		Log.i("currid", currId + "");
		Intent intent = new Intent();
		// The caller gets flag 1, the keyword and the id, which may be null, with RESULT_OK.
		intent.putExtra("flag", 1);
		intent.putExtra("keyword", keyword + "");
		intent.putExtra("subject", currId);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {

		// flag stays false only for ids the switch does not handle, that is the generated subject
		// and item buttons. Those fall through to the switch-subject step below.
		boolean flag = false;
		// 判断点击了搜索界面的按钮还是科目的按钮
		switch (v.getId()) {
		case R.id.search_button_back:
			flag = true;
			/* 清空选择科目 */
			currSelectedSubject = null;
			currSelectedSubjectItem = null;

			// 界面退出或由搜索界面退回主页面
			this.finish();
			break;
		case R.id.search_button_search:
			flag = true;
			String textSubject = selectedSubjectTextView.getText().toString()
					.trim();// 获取选择的科目

			String keyword = editTextKeyWord.getText().toString();// 获取关键字
			// Either a shown subject label or a non-empty keyword is enough, and both branches
			// make the same call. textSubject cannot be null here because it comes from toString.
			if ((textSubject != null && !"".equals(textSubject))) {
				checkFromKeyword(textSubject, keyword);
			} else if (keyword != null && !"".equals(keyword)) {
				checkFromKeyword(textSubject, keyword);
			} else {
				Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.search_button_left://triggered when return button is pushed,  to the search main interface
			flag = true;
			imgButtonLeft.setVisibility(View.INVISIBLE);//设置返回没有安键
			imgButtonRight.setVisibility(View.VISIBLE);
			
			// Redrawing the top level also clears and hides the subject label.
			handler.sendEmptyMessage(MSG_INIT_SUBJECT);//启动handler
			
			break;
		case R.id.search_button_right:// 显示第一个科目的子科目
			flag = true;
			// Nothing to open before the subjects have come, or when the server has none.
			if (subjectStrArr == null || subjectStrArr.length == 0) {
				break;
			}
			imgButtonLeft.setVisibility(View.VISIBLE);
			imgButtonRight.setVisibility(View.INVISIBLE);//前进按钮
			/* 设置科目项内容 */
			Message msg=new Message();
			Bundle b=new Bundle();		
			// This opens the first subject.
			b.putString("subject", subjectStrArr[0][1]);
			msg.setData(b);
			msg.what=MSG_INIT_SUBJECT_ITEM;
			handler.sendMessage(msg);
			
			break;
		default:
			break;
		}

		// 科目切换
		if (!flag) {
			// The button text is used as a subject name. A top-level name matches and opens its
			// items. An item name usually matches no subject, so the buttons stay as they are, but
			// the label now shows the item, and checkFromKeyword later finds it in
			// subjectItemStrArr.
			String text = ((Button) v).getText().toString();// 文本内容
			Message msg=new Message();
			Bundle b=new Bundle();		
			b.putString("subject", text);
			msg.setData(b);
			msg.what=MSG_INIT_SUBJECT_ITEM;
			handler.sendMessage(msg);
			
			
		}
	}

	/**
	 * 获取科目数据
	 */
	private void getSubjectData() {
		new Thread() {
			@Override
			public void run() {

				// This runs on the worker thread and fills fields that the main thread reads
				// later.
				subjects = SubjectUtil
						.getSubjects("http://api.example/subjects.html");
				// On null no message is sent, so no buttons are drawn and the right button's guard
				// keeps it inert.
				if (subjects == null) {// 没有取到科目（网络或服务器出错）
					return;
				}
				subjectStrArr = new String[subjects.size()][2];
				for (int i = 0, len = subjects.size(); i < len; i++) {
					subjectStrArr[i][0] = subjects.get(i).getSubject_id()
							.trim();
					subjectStrArr[i][1] = subjects.get(i).getSubject_name()
							.trim();

				}

				// The handler was created on the main thread, so the buttons are drawn there.
				handler.sendEmptyMessage(MSG_INIT_SUBJECT);//数据获取完毕之后发送一条初始化消息
			}

		}.start();
	}

	/**
	 * 设置起始关键词
	 */
	private void initStartSubjectItems() {
		// 设置显示科目项的。。。
		LayoutInflater inflater = LayoutInflater.from(UISearchActivity.this);
		// Clearing first keeps repeated calls from stacking buttons.
		searchFlowLayout.removeAllViews();

		// 未选择的科目不显示当前选择的科目
		selectedSubjectTextView.setVisibility(View.GONE);
		// The search reads the subject from this label, so no subject is chosen any more.
		selectedSubjectTextView.setText("");

		for (int i = 0, len = subjectStrArr.length; i < len; i++) {
			Button searchItemsButtonView = (Button) inflater.inflate(
					R.layout.views_search_item_buttonview, null);
			// Taps on these buttons reach onClick's default branch and open that subject.
			searchItemsButtonView.setOnClickListener(UISearchActivity.this);
			searchItemsButtonView.setText(subjectStrArr[i][1]);
			searchFlowLayout.addView(searchItemsButtonView);
		}
	}

	/**
	 * 设置子科目项目
	 */
	private void initSubjectItems(String selectedSubjectStr) {
		// The subject is matched by name and the first match wins. With no match, the layout,
		// arrays and arrows are left unchanged.
		for (int i = 0, len = subjectStrArr.length; i < len; i++) {
			if (subjectStrArr[i][1].equals(selectedSubjectStr)) {
				/*
				 * 根据科目的内容查找科目详细信息
				 */
				imgButtonLeft.setVisibility(View.VISIBLE);
				imgButtonRight.setVisibility(View.INVISIBLE);
				List<SubjectItem> list = subjects.get(i).getSubject_detail();
				// This replaces the previous subject's item array, so a later lookup only sees
				// this subject's items.
				subjectItemStrArr = new String[list.size()][2];// 用于存放二级科目

				for (int j = 0; j < list.size(); j++) {
					subjectItemStrArr[j][0] = list.get(j)
							.getSubject_detail_id().trim();
					subjectItemStrArr[j][1] = list.get(j)
							.getSubject_detail_name().trim();
				}
				// 设置显示科目项的。。。
				LayoutInflater inflater = LayoutInflater.from(this);
				searchFlowLayout.removeAllViews();

				for (int j = 0, lenl = subjectItemStrArr.length; j < lenl; j++) {
					Button searchItemsButtonView = (Button) inflater.inflate(
							R.layout.views_search_item_buttonview, null);
					searchItemsButtonView.setOnClickListener(this);
					searchItemsButtonView.setText(subjectItemStrArr[j][1]);
					searchFlowLayout.addView(searchItemsButtonView);
				}
				// Returns after the first match, so a duplicate name never redraws twice.
				return;
			}
		}
	}

}
