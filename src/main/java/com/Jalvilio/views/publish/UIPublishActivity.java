/*
 * Collects a question (text, a chosen subject, an optional photo, a voice clip and mentioned
 * friends or groups) and posts it to the server. Child windows are opened with
 * startActivityForResult, and their results fill fields that jsonData reads later. Publishing
 * needs a non-empty subject, non-empty text and a stored coin balance of at least 3. jsonData
 * uploads on a background thread, keeps the parsed reply in jsonObjectResult and signals
 * myHandler. On success myHandler starts updatecoin, closes this screen and opens the main screen.
 * Coin, experience and token values live in the "user_info" preferences.
 */
package com.jalvilio.views.publish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.MainActivity;
import com.jalvilio.R;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.views.atfriends.UIAtFriendsActivity;
import com.jalvilio.views.search.Select_xk;
import com.jalvilio.views.selectphoto.UIPopwindowSelectphotomodeActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UIPublishActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "UIPublishActivity";
	private EditText tw_edittext_question = null;
	private ImageButton imgButtonBack = null;
	private ImageButton imgButtonPublish = null;
	private ImageButton imgButtonSelect = null;
	private ImageButton imgButtonAtFriends = null;
	private ImageButton imgButtonPhoto = null;// 相机拍照按钮
	private ImageView imgButtonPic = null;// 相机拍出的图片
	private LinearLayout imgControlPic = null;
	private LinearLayout imgCameraPic = null;
	public static ImageButton imgButtonVoice = null;
	private TextView voiceTime = null;
	private TextView atFriendsTextView = null;

	private String token = null;// 保存获取到的登录成功后返回的标记码
	private String subject;// 保存获取到的学科id
	private String detail = null;// 要发布问题内容
	private int value = 0;

	public PulishBtnBean pbb = null;// 实体

	/**
	 * Copied from the recording window's "a" extra. When true, the record button is swapped for
	 * the play control.
	 */
	private boolean isChangeOnPublish = false;// 是否发布了语音文件
	private boolean isDeleteFile = false;// 是否删除了语音文件
	private LinearLayout voiceplay = null;// 播放语音的按钮
	private TextView category; // 选择类别

	private int time = 0;
	/**
	 * Photo path from the launching intent. When set, jsonData uploads it as "img_data".
	 */
	private File filepath = null;// 接收拍摄照片的文件地址

	/**
	 * These three are filled by the friend picker, where nulls become empty strings. jsonData
	 * leaves out any that are null or empty.
	 */
	private String atNameStr = null;// @
	private String atFriendsIdStr = null;// 好友id
	private String atGroupsIdStr = null;// 好友组id

	private String audio_path = null; // 接收到的音频文件地址
	private File file_audio = null; // 音频文件

	private static final String LOG_TAG = "发布界面"; // 日志标示
	private ProgressDialog dialog;// 发布时的进度框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_tw_publish);
		findViews();
	}

	private void findViews() {

		Intent intent2 = getIntent();
		Bundle b = intent2.getExtras();
		// Any launch with extras is read as carrying a photo path under "data".
		if (b != null) {
			filepath = new File(b.getString("data"));
		}

		// 问题描述框
		tw_edittext_question = (EditText) findViewById(R.id.tw_edittext_question);

		// 按钮
		imgButtonBack = (ImageButton) findViewById(R.id.tw_imgbutton_back);
		imgButtonPublish = (ImageButton) findViewById(R.id.tw_imgbutton_publish);
		imgButtonSelect = (ImageButton) findViewById(R.id.tw_imgbutton_select);
		category = (TextView) findViewById(R.id.tw_textview_select);

		imgButtonVoice = (ImageButton) findViewById(R.id.tw_imgbutton_voice);

		imgButtonAtFriends = (ImageButton) findViewById(R.id.tw_imgbutton_at_friends);

		imgButtonPhoto = (ImageButton) findViewById(R.id.tw_imgbutton_take_picture);

		// 拍摄照片的小图
		imgButtonPic = (ImageView) findViewById(R.id.tw_imgview_small_picture01);

		// 拍摄照片小图的布局
		imgControlPic = (LinearLayout) findViewById(R.id.tw_linearlayout_for_small_pictures);

		// 拍摄时相应的布局
		imgCameraPic = (LinearLayout) findViewById(R.id.tw_linearlayout_for_take_picture);

		// 发布界面插入语音控件
		voiceTime = (TextView) findViewById(R.id.voiceTime);

		voiceplay = (LinearLayout) findViewById(R.id.voiceplay);

		// 好友
		atFriendsTextView = (TextView) findViewById(R.id.tw_textview_at_friend);

		// 通过拍照带过来的值,自动显示图片
		if (filepath != null) {
			// Hides the take-picture area and shows the thumbnail area, so the passed image
			// appears at once. The full file is decoded, not a thumbnail.
			imgCameraPic.setVisibility(View.INVISIBLE);
			imgButtonPhoto.setVisibility(View.INVISIBLE);

			imgControlPic.setVisibility(View.VISIBLE);
			imgButtonPic.setVisibility(View.VISIBLE);

			imgButtonPic.setImageBitmap(BitmapFactory
					.decodeFile(filepath.getAbsolutePath()));

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the text box takes focus and the keyboard reopens each time the
		// screen comes back.
		tw_edittext_question.setFocusable(true);
		tw_edittext_question.requestFocus();

		InputMethodManager inputManager = (InputMethodManager) tw_edittext_question
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(tw_edittext_question, 0);

		// Listeners are attached here and mostly removed in onPause, so those buttons ignore
		// clicks while the screen is paused.
		imgButtonBack.setOnClickListener(this);
		imgButtonPublish.setOnClickListener(this);
		imgButtonSelect.setOnClickListener(this);
		imgButtonVoice.setOnClickListener(this);
		imgButtonAtFriends.setOnClickListener(this);
		imgButtonPhoto.setOnClickListener(this);
		voiceplay.setOnClickListener(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		imgButtonBack.setOnClickListener(null);
		imgButtonPublish.setOnClickListener(null);
		imgButtonSelect.setOnClickListener(null);
		imgButtonVoice.setOnClickListener(null);
		imgButtonAtFriends.setOnClickListener(null);

		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 返回
		case R.id.tw_imgbutton_back:
			UIPublishActivity.this.finish();
			break;

		// 发布
		case R.id.tw_imgbutton_publish:

			// The subject is checked first, then the text, then coins. Only the first failing
			// check shows a message.
			if (category.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请选择学科", 1000).show();
			} else if (tw_edittext_question.getText().toString().trim()
					.length() == 0) {
				Toast.makeText(this, "请填写内容！", 1000).show();

			} else {

				SharedPreferences shp = getSharedPreferences("user_info", MODE_PRIVATE);
				// Defaults to -1, so a missing balance counts as below 3 and blocks publishing.
				int coins = shp.getInt("coins", -1);
				int exp = shp.getInt("exp", -1);

				if (coins < 3) {
					// 学币不足3
					Toast.makeText(this, "您的学币数量不足3，无法发布问题",
							Toast.LENGTH_SHORT).show();
				} else {
					// 做相应的联网json解析
					jsonData();
				}
			}

			break;

		// 语音录制
		case R.id.tw_imgbutton_voice:
			Intent intent = new Intent(this, UISelectPopupWindow.class);

			// The recording window answers with setResult(100, ...). onActivityResult matches that
			// result code.
			startActivityForResult(intent, 100);
			break;

		// 学科
		case R.id.tw_imgbutton_select:
			Intent intent_select = new Intent(this, Select_xk.class);
			startActivityForResult(intent_select, 300);

			break;

		// 相机
		case R.id.tw_imgbutton_take_picture:
			Intent imgIntent = new Intent(this,
					UIPopwindowSelectphotomodeActivity.class);
			// Started without a request code, so this window gets nothing back from it in
			// onActivityResult.
			startActivity(imgIntent);
			break;

		// 播放录音
		case R.id.voiceplay:

			Intent intent_playvoice = new Intent(this,
					UISelectPopupWindow_PlayVoice.class);
			startActivityForResult(intent_playvoice, 200);

			break;

		// @好友
		case R.id.tw_imgbutton_at_friends:
			Intent intetn_at = new Intent(this, UIAtFriendsActivity.class);
			startActivityForResult(intetn_at, 400);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 拍照
		if (0 == requestCode) {
			// Expects the bitmap itself in the "data" extra. The view gets a 30x40 thumbnail, and
			// the full bitmap is saved as JPEG at quality 100.
			Bitmap photo = null;
			if (resultCode == RESULT_OK) {
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				photo = ThumbnailUtils.extractThumbnail(bitmap, 30, 40);

				imgCameraPic.setVisibility(View.INVISIBLE);
				imgButtonPhoto.setVisibility(View.INVISIBLE);
				imgControlPic.setVisibility(View.VISIBLE);
				imgButtonPic.setVisibility(View.VISIBLE);
				imgButtonPic.setImageBitmap(photo);

				// Without mounted storage the thumbnail is already shown, but nothing is saved.
				// Returning here also skips the branches below and super.onActivityResult.
				if (!Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					return;
				}
				String sdcardDir = Environment.getExternalStorageDirectory()
						.toString();
				DateFormat fmt = new DateFormat();
				// The name is month and day, then the 12-hour hour, minute and second. Two shots
				// in the same second, or at the same clock time twelve hours apart, get the same
				// name.
				String name = fmt.format("MMdd_hhmmss", Calendar
						.getInstance(Locale.CHINA)) + ".jpg";
				File myFile = new File(sdcardDir + File.separator + "MyWeiBo"
						+ File.separator);
				myFile.mkdirs();
				String fileName = sdcardDir + File.separator + "MyWeiBo"
						+ File.separator + name;
				try {

					// 写入到Sdcard中
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(fileName));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					bos.flush();

				} catch (FileNotFoundException e) {
					Log.i(LOG_TAG, "FileNotFoundException");
					e.printStackTrace();
				} catch (IOException e) {
					Log.i(LOG_TAG, "IOException");
					e.printStackTrace();
				}
			}
			// photo is still null when the result is not OK, so this clears any earlier thumbnail.
			imgButtonPic.setImageBitmap(photo);
		}

		// 发布录音后返回的数据，显示语音按钮
		if (resultCode == 100) {
			isChangeOnPublish = data.getExtras().getBoolean("a");
			time = data.getExtras().getInt("c");
			audio_path = data.getStringExtra("audio_data");

			if (audio_path != null) {
				file_audio = new File(audio_path);
			}
			if (isChangeOnPublish) {
				imgButtonVoice.setVisibility(View.GONE);
				voiceplay.setVisibility(View.VISIBLE);
				// Appends two apostrophes to the seconds. For example, time 15 shows as 15''.
				voiceTime
						.setText(String.valueOf(time) + "'" + "'");
			}
		}

		// 删除语音后，显示录音按钮
		if (resultCode == 200) {
			// A true "b" flag drops the clip, so jsonData no longer sends "audio_data", and
			// restores the record button.
			isDeleteFile = data.getExtras().getBoolean("b");
			if (isDeleteFile) {
				imgButtonVoice.setVisibility(View.VISIBLE);
				voiceplay.setVisibility(View.GONE);
				file_audio = null;
			}

		}

		// 学科点击后返回
		if (resultCode == 300) {
			// "str" is the subject's display text, which the publish check reads. "ids" is the id
			// sent as "subject".
			category.setText(data.getStringExtra("str"));
			subject = data.getStringExtra("ids");
		}

		if (requestCode == 400) {
			
			if (resultCode == Activity.RESULT_OK) {
				// 选中的好友和好友组字符串
				atNameStr = data.getStringExtra("name");
				atFriendsIdStr = data.getStringExtra("id");
				atGroupsIdStr = data.getStringExtra("group");
				
				// Null extras are turned into empty strings, so the text view and jsonData's
				// emptiness checks never see null.
				if (atNameStr == null) {
					atNameStr = "";
				}
				if (atFriendsIdStr == null) {
					atFriendsIdStr = "";
				}
				if (atGroupsIdStr == null) {
					atGroupsIdStr = "";
				}
				
				atFriendsTextView.setText(atNameStr);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 问题发布json解析
	 */
	private void jsonData() {

		dialog = new ProgressDialog(this);
		dialog.setMessage("请稍后......");
		// The dialog stays up until the background thread dismisses it on either outcome.
		dialog.show();

		// 设置发送请求按钮不可用
		imgButtonPublish.setClickable(false);

		final List<NameValuePair> params = new ArrayList<NameValuePair>();

		// 使用map储存参数
		final Map<String, String> mapCome = new HashMap<String, String>();

		// Files are kept apart from text fields and passed to postData as a separate map.
		final Map<String, File> mapCome1 = new HashMap<String, File>();

		// 问题描述内容
		detail = tw_edittext_question.getText().toString();
		mapCome.put("detail", detail);

		// 学科
		mapCome.put("subject", subject);

		// 默认能力值为0
		mapCome.put("value", value + "");

		// 好友id
		if (atFriendsIdStr != null && !"".equals(atFriendsIdStr)) {
			mapCome.put("sendto_user", atFriendsIdStr);
		}

		// 好友组id
		if (atGroupsIdStr != null && !"".equals(atGroupsIdStr)) {
			mapCome.put("sendto_group", atGroupsIdStr);
		}

		// 图片提交方式
		if (filepath != null) {
			mapCome1.put("img_data", filepath);
		}

		// 音频文件
		if (file_audio != null) {
			mapCome1.put("audio_data", file_audio);
		}

		// 获取token值
		SharedPreferences sharedPreferences = getSharedPreferences("user_info",
				MODE_PRIVATE);
		// A missing token is read as null, and string concatenation then puts the text "null" into
		// the URL.
		token = sharedPreferences.getString("token", null);

		// json解析
		Thread thread = new Thread() {

			String result = null;

			public void run() {
				// Any exception here, including a reply that is not valid JSON, ends in message
				// 112 and the generic failure toast.
				try {

					result = ConnectServer.postData("http://qa-service.example/publish_q.html?token="
							+ token, mapCome, mapCome1);

					// Stored in the field before the message is sent, so myHandler reads this
					// reply when it handles 111.
					jsonObjectResult = new JSONObject(result);

					Log.i(TAG, "--" + jsonObjectResult);

					dialog.dismiss();
					// 设置已经点击的按钮可用
					imgButtonPublish.setClickable(true);
					myHandler.sendEmptyMessage(111);

				} catch (Exception e) {
					e.printStackTrace();
					// 没有得到结果：关闭等待框，按钮可用，提示发布失败
					dialog.dismiss();
					imgButtonPublish.setClickable(true);
					myHandler.sendEmptyMessage(112);
				}
			}
		};

		thread.start();

	}

	/**
	 * Created on the main thread, so the toasts and activity changes for 111 and 112 run there.
	 */
	final Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 111:
				try {
					// A reply without "error_code" throws here and is only logged, so no toast is
					// shown.
					error_code = jsonObjectResult.getInt("error_code");

					Log.i(TAG, "-" + error_code);

					// Only 0 counts as success. Codes other than 0 and 1 show nothing.
					if (error_code == 0) {

						// 发布成功后显示的消息
						Toast.makeText(getApplicationContext(), "发布成功", Toast.LENGTH_LONG)
								.show();
						// 更新学币
                        new updatecoin().execute();
						// updatecoin was already started and keeps using this activity as its
						// toast context after finish.
						UIPublishActivity.this.finish();

						// 发布成功跳转到首页
						Intent intent = new Intent();
						intent.setClass(UIPublishActivity.this, MainActivity.class);
						UIPublishActivity.this.startActivity(intent);

					}
					// 发布失败提示
					if (error_code == 1) {
						Toast.makeText(getApplicationContext(), "发布失败", Toast.LENGTH_LONG)
								.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 112:
				Toast.makeText(getApplicationContext(), "发布失败", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Written by myHandler from the server reply. It is separate from the local error_code inside
	 * updatecoin.
	 */
	int error_code = 0;
	List<NameValuePair> params = null;
	HttpResponse httpResponse = null;
	JSONObject jsonObjectResult = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Charges the publish fee both locally and on the server. It is started only after a
     * successful publish.
     */
    private final class updatecoin extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            SharedPreferences shp = getSharedPreferences("user_info", MODE_PRIVATE);
            String token = shp.getString("token", null);
            // Traced: a stored balance of 5 becomes 2. A missing balance gives -1 - 3 = -4, which
            // is raised to 0.
            int coins = shp.getInt("coins", -1) - 3;
            coins = coins < 0 ? 0 : coins;
            // A missing value is read as -1, so it becomes 0 rather than 1.
            int exp = shp.getInt("exp", -1) + 1;
            // Local values are committed before the server call, so they stay changed even if the
            // server update fails.
            shp.edit().putInt("coins", coins).commit();
            shp.edit().putInt("exp", exp).commit();
            // Sends the changes as deltas, not the new totals.
            data.add(new BasicNameValuePair("coin", "-3"));//发布问题减少3学币
            data.add(new BasicNameValuePair("exp", "1"));//发布问题增加1经验值
            return ConnectServer.httpPostData(data, "http://qa-service.example/updatecoin.html?token=" + token);
        }

        @Override
        protected void onPostExecute(String result) {
            // Treats a null, empty or literal "null" reply as a failed update.
            if (result != null && !"".equals(result) && !"null".equals(result)) {
                // Stays -1 if parsing fails, which leads to the failure toast.
                int error_code = -1;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    error_code = jsonObject.getInt("error_code");
                    String error_msg = jsonObject.getString("error_msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error_code == 0) {
                    Toast.makeText(UIPublishActivity.this, "学币-3"+"\n能力值+1"+"\n经验值+1", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(UIPublishActivity.this, "学币/能力值/经验值 更新失败", Toast.LENGTH_SHORT).show();
                }

            } else {

                Toast.makeText(UIPublishActivity.this, "学币/能力值/经验值 更新失败", Toast.LENGTH_SHORT).show();

                Log.i("返回的json字符串有问题", "jsonStr=" + result);
            }

        }
    }
}
