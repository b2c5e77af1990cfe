/*
 * Binds a list of QuestionBeanForListView into rows of a question-detail list. Position 0 is shown
 * as the question, with its points and an answer button, and every later position as an answer,
 * with a like count and a like button. getView fills a row, loads images through AsyncImageTask
 * and attaches MyOnClickListener objects that carry the item id, token and position. Liking runs
 * MyLikeQuestionTask, which calls the server and on success starts updatecoin and asks the host
 * activity to refresh. The context must be a UIQuestionDetailActivity, because several paths cast
 * it.
 */
package com.jalvilio.views.questiondetail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilio.R;
import com.jalvilio.user.UserGradeDictionary;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.ImageService;
import com.jalvilio.views.scanpicture.UIScanPictureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义队列适配器
 */
public class MyListViewAdapter extends BaseAdapter {

	private List<QuestionBeanForListView> list = null;
	private Context context;
	/**
	 * Holds the item of the most recent getView call only; listeners keep their own id and
	 * position and never read it.
	 */
	private QuestionBeanForListView bean;

	/**
	 * These view fields are overwritten on every getView call and point at the row being bound
	 * only during that call.
	 */
	private ImageView touxiang;
	private TextView name;
	private TextView school;
	private TextView detail;
	private ImageView imgButtonPic1;
	private ImageButton imgButtonPic2;
	private ImageButton imgButtonPic3;
	private ImageButton imgButtonPic4;
	private TextView imgButtonPlayVoice;
	private TextView nianji;
	private TextView subject;
	private TextView subjectItem;
	private TextView time;
	private TextView time_huida;
	private ImageButton imgButtonAnswer;
	private ImageButton imgButtonHaoping;
	private ImageView imgViewXuebi;
	private TextView haoping;
	private TextView xuebi;
	private LayoutInflater layoutInflater;
	private String token = null;

	public MyListViewAdapter(Context context, String token,
			List<QuestionBeanForListView> list) {
		this.layoutInflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.token = token;
	}

	// 动态添加或删除item时要重写以下方法
	@Override
	public int getCount() {
		Log.i("list.size()", list.size() + "");
		return list.size();
	}

	@Override
	public Object getItem(int postion) {
		return list.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	public View getView(int postion, View converView, ViewGroup parent) {

		// A recycled row keeps the text and visibility left by its previous item, which is why the
		// pictures are reset to GONE further down before being shown again.
		if (converView == null) {
			converView = layoutInflater
					.inflate(R.layout.views_lgl_tmxq_item, null);
		}

		touxiang = (ImageView) converView.findViewById(R.id.tmxq_item_touxiang);
		name = (TextView) converView.findViewById(R.id.tmxq_item_name);
		school = (TextView) converView.findViewById(R.id.tmxq_item_school);
		detail = (TextView) converView.findViewById(R.id.tmxq_item_content);
		imgButtonPic1 = (ImageView) converView
				.findViewById(R.id.tmxq_item_picture_1);
		imgButtonPic2 = (ImageButton) converView
				.findViewById(R.id.tmxq_item_picture_2);
		imgButtonPic3 = (ImageButton) converView
				.findViewById(R.id.tmxq_item_picture_3);
		imgButtonPic4 = (ImageButton) converView
				.findViewById(R.id.tmxq_item_picture_4);
		imgButtonPlayVoice = (TextView) converView
				.findViewById(R.id.tmxq_item_button_playvoice);
		nianji = (TextView) converView.findViewById(R.id.tmxq_item_nianji);
		subject = (TextView) converView.findViewById(R.id.tmxq_item_subject);
		subjectItem = (TextView) converView
				.findViewById(R.id.tmxq_item_subject_item);
		time = (TextView) converView.findViewById(R.id.tmxq_item_time);
		time_huida = (TextView) converView.findViewById(R.id.tmxq_item_huida);
		imgButtonAnswer = (ImageButton) converView
				.findViewById(R.id.tmxq_item_button_answer);
		imgViewXuebi = (ImageView) converView
				.findViewById(R.id.tmxq_item_img_xuebi);
		xuebi = (TextView) converView.findViewById(R.id.tmxq_item_xuebi);
		imgButtonHaoping = (ImageButton) converView
				.findViewById(R.id.tmxq_item_imgbutton_haoping);
		haoping = (TextView) converView.findViewById(R.id.tmxq_item_haoping);

		// 获得数据，并处理，加载到控件
		bean = list.get(postion);
		// The avatar loads asynchronously and is applied only if the view's tag still holds this
		// URL when the download ends.
		if (bean.head_picture != null) {
			asyncImageLoad(touxiang, bean.head_picture);
		}
		if (bean.name != null) {
			name.setText(bean.name);
		}
		if (bean.school != null) {
			school.setText(bean.school);
		}
		if (bean.detail != null) {
			detail.setText(bean.detail);
		}
		if (bean.grade != null) {
			nianji.setText(UserGradeDictionary.getGradeByNumStr(bean.grade));
		}
		if (bean.subject != null) {
			subject.setText(bean.subject);
		}
		if (bean.subjectItem != null) {
			subjectItem.setText(bean.subjectItem);
		}
		if (bean.time != null) {
			time.setText(bean.time);
			time_huida.setText(bean.time);
		}
		// The four thumbnails are hidden first, so a reused row shows only as many as the current
		// item has.
		imgButtonPic1.setVisibility(View.GONE);
		imgButtonPic2.setVisibility(View.GONE);
		imgButtonPic3.setVisibility(View.GONE);
		imgButtonPic4.setVisibility(View.GONE);

		List<String> picList = bean.small_pictures;
		if ((picList != null) && (picList.size() != 0)) {
			int len = picList.size();
			// 最多显示前四张图片
			for (int i = 0; i < len; ++i) {
				switch (i) {
				case 0:
					imgButtonPic1.setVisibility(View.VISIBLE);
					asyncImageLoad(imgButtonPic1, picList.get(i));
					break;
				case 1:
					imgButtonPic2.setVisibility(View.VISIBLE);
					asyncImageLoad(imgButtonPic2, picList.get(i));
					break;
				case 2:
					imgButtonPic3.setVisibility(View.VISIBLE);
					asyncImageLoad(imgButtonPic3, picList.get(i));
					break;
				case 3:
					imgButtonPic4.setVisibility(View.VISIBLE);
					asyncImageLoad(imgButtonPic4, picList.get(i));
					break;
				default:
					break;
				}
			}
		} else if (null != bean.audio && !"".equals(bean.audio)) {
			// 只有语音时显示默认的语音图
			imgButtonPic1.setVisibility(View.VISIBLE);
			imgButtonPic1.setTag(null); // a load still running for this view's last item must not land
			imgButtonPic1.setImageResource(R.drawable.default_voice);
		}

		// Each thumbnail gets the same listener type, so any of them opens the viewer with this
		// item's first full-size picture and its audio.
		imgButtonPic1.setOnClickListener(new MyOnClickListener(bean.id, token,
				postion, MyOnClickListener.TYPE_IMG));
		imgButtonPic2.setOnClickListener(new MyOnClickListener(bean.id, token,
				postion, MyOnClickListener.TYPE_IMG));
		imgButtonPic3.setOnClickListener(new MyOnClickListener(bean.id, token,
				postion, MyOnClickListener.TYPE_IMG));
		imgButtonPic4.setOnClickListener(new MyOnClickListener(bean.id, token,
				postion, MyOnClickListener.TYPE_IMG));

		imgButtonPlayVoice.setVisibility(View.GONE);
		if (bean.audio != null && !"".equals(bean.audio)) {
			imgButtonPlayVoice.setVisibility(View.VISIBLE);
		}

		// 第一项为问题本身，其余各项为回答
		if (postion == 0) {// true为显示问题选项
			imgButtonAnswer.setVisibility(View.VISIBLE);
			imgViewXuebi.setVisibility(View.VISIBLE);
			xuebi.setVisibility(View.VISIBLE);
			// count is shown as points on the question row; on answer rows the same field is shown
			// as the like count.
			xuebi.setText(bean.count + "积分");
			imgButtonHaoping.setVisibility(View.GONE);
			time_huida.setVisibility(View.GONE);
			haoping.setVisibility(View.GONE);

			// The answer button always targets list.get(0).id, the question, both here and on
			// answer rows.
			imgButtonAnswer.setOnClickListener(new MyOnClickListener(list
					.get(0).id, token, postion,
					MyOnClickListener.TYPE_ANSWER_QUESTION));

		} else {// false显示回答问题视图
			imgViewXuebi.setVisibility(View.GONE);
			xuebi.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
			imgButtonHaoping.setVisibility(View.VISIBLE);
			haoping.setVisibility(View.VISIBLE);
			time_huida.setVisibility(View.VISIBLE);
			haoping.setText(bean.count + "");
			// Liking uses this row's own id, which the like task sends as answer_id.
			imgButtonHaoping.setOnClickListener(new MyOnClickListener(list
					.get(postion).id, token, postion,
					MyOnClickListener.TYPE_LIKE_QUESTION));
			imgButtonAnswer.setOnClickListener(new MyOnClickListener(list
					.get(0).id, token, postion,
					MyOnClickListener.TYPE_ANSWER_QUESTION));
		}

		return converView;
	}

	// 异步加载图片；视图记下它现在要显示的地址，重用的行只接收自己的图片
	private void asyncImageLoad(ImageView image, String pictureUri) {
		// The tag is set before the task starts so onPostExecute can tell whether this view has
		// since been rebound to another URL.
		image.setTag(pictureUri);
		AsyncImageTask task = new AsyncImageTask(image);
		task.execute(pictureUri);
	}

	private void asyncImageLoad(ImageButton image, String pictureUri) {
		image.setTag(pictureUri);
		AsyncImageTask task = new AsyncImageTask(image);
		task.execute(pictureUri);
	}

	/**
	 * Downloads one image off the UI thread and applies it to whichever single view it was built
	 * with; the other view field stays null.
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		ImageView imageView;
		ImageButton imageButton;
		String url;

		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
			this.imageButton = null;
		}

		public AsyncImageTask(ImageButton imageButton) {
			this.imageButton = imageButton;
			this.imageView = null;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri uri = null;
			// The requested URL is kept so onPostExecute can compare it with the view's current
			// tag.
			url = params[0];
			try {
				// Any failure leaves uri null, and a null result changes nothing on screen.
				uri = ImageService.getImageTest(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return uri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			// If a row shows item A, is reused for item B and A's download then finishes, url is
			// A's while the tag is B's, so A's image is dropped.
			if (result != null && imageView != null && url.equals(imageView.getTag())) {
				imageView.setImageURI(result);
			}
			if (result != null && imageButton != null && url.equals(imageButton.getTag())) {
				imageButton.setImageURI(result);
			}
		}
	}

	/**
	 * The type chosen at construction decides what a click does; TYPE_VOICE and unknown types do
	 * nothing.
	 */
	private final class MyOnClickListener implements View.OnClickListener {
		public long id;
		public String token;
		public int postion;
		public int type;
		public TextView textView;

		public static final int TYPE_ANSWER_QUESTION = 1;
		public static final int TYPE_LIKE_QUESTION = 2;
		public static final int TYPE_IMG = 3;
		public static final int TYPE_VOICE = 4;

		public MyOnClickListener(long id, String token, int postion, int type) {
			this.id = id;
			this.token = token;
			this.postion = postion;
			this.type = type;
		}

		public void onClick(View v) {
			switch (type) {
			case TYPE_ANSWER_QUESTION:
				// The activity receives the question id and token as extras, and its result comes
				// back under request code 100.
				Intent intent_answerquestion = new Intent(context,
						UIPopWindowAnswerQuestionActivity.class);
				intent_answerquestion.putExtra("id", id);
				intent_answerquestion.putExtra("token", token);
				((UIQuestionDetailActivity) context).startActivityForResult(
						intent_answerquestion, 100);
				break;
			case TYPE_LIKE_QUESTION:
				SharedPreferences shp = context.getSharedPreferences(
						"user_info", Context.MODE_PRIVATE);
				String user_id = shp.getString("user_id", null);
				new MyLikeQuestionTask(id, token, postion).execute();
				break;
			case TYPE_IMG:
				String picture_url = "";
				// pictures must be non-null when clicked; an empty list passes an empty URL, and
				// audio is passed as is, possibly null.
				if (list.get(postion).pictures.size() > 0) {
					picture_url = list.get(postion).pictures.get(0);
				}
				String audio_url = list.get(postion).audio;
				Intent intent_scan = new Intent(context,
						UIScanPictureActivity.class);
				intent_scan.putExtra("pictureUrl", picture_url);
				intent_scan.putExtra("audioUrl", audio_url);
				context.startActivity(intent_scan);
				break;
			case TYPE_VOICE:
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Sends a like for one answer; it shows the host activity's progress indicator before the
	 * request and hides it after every outcome.
	 */
	private final class MyLikeQuestionTask extends
			AsyncTask<String, Integer, String> {
		public long id;
		public String token;
		public int pos;

		public MyLikeQuestionTask(long id, String token, int pos) {
			this.id = id;
			this.token = token;
			this.pos = pos;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			((UIQuestionDetailActivity) context).setProgressVisible(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("answer_id", String.valueOf(id));
			data.put("token", token);
			String jsonStr = null;
			// A network failure leaves jsonStr null, which onPostExecute reports as a failed like.
			try {
				jsonStr = ConnectServer.getJSON(data,
						"http://qa-service.example/like.html");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String jsonStr) {
			// Null, empty and the literal text "null" all count as no reply from the server.
			if (jsonStr != null && !"".equals(jsonStr)
					&& !"null".equals(jsonStr)) {
				// Stays -1 if the JSON cannot be parsed or lacks error_code, which sends the flow
				// to the non-success branch.
				int error_code = -1;
				String error_msg;
				try {
					final JSONObject json = new JSONObject(jsonStr);
					error_code = json.getInt("error_code");
					error_msg = json.getString("error_msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SharedPreferences shp = context.getSharedPreferences(
						"user_info", Context.MODE_PRIVATE);
				String user_id = shp.getString("user_id", null);				
				// answerAuthId must be non-null; liking one's own answer shows the same warning
				// whatever the server returned, and only a success on another user's answer awards
				// experience and refreshes the list.
				if (error_code == 0) {// success
					if (list.get(pos).answerAuthId.equals(user_id)) {
						Toast.makeText(context,
								"自己不能赞自己哦！！！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, " 赞成功 ", Toast.LENGTH_SHORT).show();
					new updatecoin().execute();
					((UIQuestionDetailActivity) context).flushListView();
					}
				} else {
					if (list.get(pos).answerAuthId.equals(user_id)) {
						Toast.makeText(context,
								"自己不能赞自己哦！！！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "已赞过", Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else {
				Toast.makeText(context, "赞失败", Toast.LENGTH_SHORT).show();
				Log.i("error", "获取服务器数据失败，jsonStr=" + jsonStr);
			}
			((UIQuestionDetailActivity) context)
					.setProgressVisible(View.GONE);
		}
	}

	/**
	 * Adds one experience point, first in the local user_info preferences and then on the server,
	 * sending coin 0 and exp 1 with the stored token in the query string.
	 */
	private final class updatecoin extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> data = new ArrayList<NameValuePair>();
			SharedPreferences shp = context.getSharedPreferences("user_info",
					Context.MODE_PRIVATE);
			String token = shp.getString("token", null);
			int coins=shp.getInt("coins", -1);
			// With exp stored as 5 this writes 6; with no stored value the default -1 becomes 0.
			int exp=shp.getInt("exp", -1)+1;
			// coins is written back as read, or -1 if it was absent; both writes happen before,
			// and regardless of, the server's reply.
			shp.edit().putInt("coins", coins).commit();
			shp.edit().putInt("exp", exp).commit();
			data.add(new BasicNameValuePair("coin", "0"));
			data.add(new BasicNameValuePair("exp", "1"));

			String url = "http://qa-service.example/updatecoin.html";
			url = url + "?token=" + token;
			return ConnectServer.httpPostData(data, url);
		}

		@Override
		protected void onPostExecute(String jsonStr) {

			if (jsonStr != null && !"".equals(jsonStr)
					&& !"null".equals(jsonStr)) {
				int error_code = -1;
				String error_msg = null;
				try {
					final JSONObject json = new JSONObject(jsonStr);
					error_code = json.getInt("error_code");
					error_msg = json.getString("error_msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only a parsed error_code of 0 counts as success; parse errors keep -1 and show
				// the failure toast.
				if (error_code == 0) {// success
					Toast.makeText(context, "经验值+1",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "经验值 更新失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "经验值 更新失败",
						Toast.LENGTH_SHORT).show();
				Log.i("返回的json字符串有问题", "jsonStr=" + jsonStr);
			}
		}
	}
}
