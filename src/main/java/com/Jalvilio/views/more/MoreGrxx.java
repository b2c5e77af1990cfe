/*
 * Shows a profile screen. onCreate binds the views, reads user_id and flag from the launching
 * intent and starts MyAsyn. MyAsyn fetches the profile with the stored token, then fills the
 * texts, the subject score bars and, through AsyncImageTask, the avatar. Tapping the avatar on
 * one's own profile opens UIPopwindowPhoto. The returned image path is shown at once and sent by
 * Mytask, which reuses the userInfo and token left by MyAsyn, so an upload started before that
 * load succeeds ends with the failure message.
 */
package com.jalvilio.views.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jalvilio.R;
import com.jalvilio.loginorregister.LoginOrRegisterBean;
import com.jalvilio.user.StudyAbility;
import com.jalvilio.user.UserGradeDictionary;
import com.jalvilio.user.UserInfo;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.ImageService;
import com.jalvilio.views.selectphoto.UIPopwindowPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a user's profile and study ability scores; lets the user replace their own avatar.
 */
public class MoreGrxx extends Activity {
	/**
	 * Read from shared preferences in MyAsyn and later appended to the upload request, so uploads
	 * rely on that load having run first.
	 */
	private String token;
	/**
	 * Set by MyAsyn; stays null if the request or parsing fails, which leaves the screen at layout
	 * defaults and makes Mytask refuse to upload.
	 */
	private UserInfo userInfo;
	private LoginOrRegisterBean lorBean;
	private String user_id;
	/**
	 * Set from the upload response; -1 until a response carrying error_code has been parsed.
	 */
	private int error_code=-1;
	/** 123 means the shown profile is the current user's own */
	private int flag;
	/** picked avatar image */
	private File file;
	private ProgressDialog dialog;
	/** study ability scores, one per subject */
	private List<StudyAbility> list = new ArrayList<StudyAbility>();
	private MyAsyn myAsyn=null;
	
	private Button grxx_back;
	private ImageView grxx_pic;
	private ImageView grxx_sex;
	private Button grxx_zhpm;
	private TextView grxx_name;
	private TextView grxx_school;
	private TextView grxx_grade;
	private TextView grxx_xb;
	private TextView grxx_jyz;
	/** score bars of the subjects */
	private LinearLayout yw, sx, yy, wl, hx, sw, ls, dl, zz;
	/** score labels of the subjects */
	private TextView ywnum, sxnum, yynum, wlnum, hxnum, swnum, lsnum, dlnum, zznum;

	/**
	 * The intent supplies the user_id to fetch and the flag; a missing flag becomes -1, which
	 * counts as someone else's profile.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_grxx);
		
		grxx_back = (Button) findViewById(R.id.grxx_back);
		grxx_pic = (ImageView) findViewById(R.id.grxx_pic);
		grxx_sex = (ImageView) findViewById(R.id.grxx_sex);
		grxx_zhpm = (Button) findViewById(R.id.grxx_zhpm);
		grxx_name = (TextView) findViewById(R.id.grxx_name);
		grxx_school = (TextView) findViewById(R.id.grxx_school);
		grxx_grade = (TextView) findViewById(R.id.grxx_grade);
		grxx_xb = (TextView) findViewById(R.id.grxx_xbnum);
		grxx_jyz = (TextView) findViewById(R.id.grxx_jyznum);

		yw = (LinearLayout) findViewById(R.id.grxx_yw);
		sx = (LinearLayout) findViewById(R.id.grxx_sx);
		yy = (LinearLayout) findViewById(R.id.grxx_yy);
		wl = (LinearLayout) findViewById(R.id.grxx_wl);
		hx = (LinearLayout) findViewById(R.id.grxx_hx);
		sw = (LinearLayout) findViewById(R.id.grxx_sw);
		ls = (LinearLayout) findViewById(R.id.grxx_ls);
		dl = (LinearLayout) findViewById(R.id.grxx_dl);
		zz = (LinearLayout) findViewById(R.id.grxx_zz);

		ywnum = (TextView) findViewById(R.id.grxx_ywnum);
		sxnum = (TextView) findViewById(R.id.grxx_sxnum);
		yynum = (TextView) findViewById(R.id.grxx_yynum);
		wlnum = (TextView) findViewById(R.id.grxx_wlnum);
		hxnum = (TextView) findViewById(R.id.grxx_hxnum);
		swnum = (TextView) findViewById(R.id.grxx_swnum);
		lsnum = (TextView) findViewById(R.id.grxx_lsnum);
		dlnum = (TextView) findViewById(R.id.grxx_dlnum);
		zznum = (TextView) findViewById(R.id.grxx_zznum);

		Intent intent = getIntent();
		user_id = intent.getStringExtra("user_id");
		flag = intent.getIntExtra("flag", -1);

		// Started only after every view is bound, because its onPostExecute writes into them.
		myAsyn = new MyAsyn();
		myAsyn.execute();
		
		grxx_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/** only the own avatar may be changed */
		grxx_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flag == 123) {
					Intent intent = new Intent(MoreGrxx.this, UIPopwindowPhoto.class);
					// 111 is the request code that onActivityResult checks for.
					startActivityForResult(intent, 111);
				} else {
					Toast.makeText(MoreGrxx.this, "只能更改自己的头像哦！！！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	/** receives the picked photo path, shows it and uploads it */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the photo request with a successful result is handled; a cancelled pick leaves the
		// avatar and file as they were.
		if (requestCode == 111 && resultCode == RESULT_OK) {
			// The picker returns a file path under the extra "data", not image bytes; the path is
			// decoded here for an immediate preview.
			String pic_url = data.getStringExtra("data");
			file = new File(pic_url);
			grxx_pic.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			
			// The dialog ignores touches outside it and is dismissed by Mytask on each path
			// through its background work.
			dialog = new ProgressDialog(MoreGrxx.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("正在上传个人信息");
			dialog.show();
			
			new Mytask().execute();
		}
	}

	/**
	 * Runs the avatar download off the UI thread; MyAsyn passes the profile's small image URL as
	 * the path.
	 */
	private void asyncImageLoad(ImageView imageView,String path) {
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(path);
	}

	/** loads the avatar image */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		/**
		 * Given by the constructor and only written to in onPostExecute, which runs on the UI
		 * thread.
		 */
		private ImageView imageView;
		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}
		@Override
		protected Uri doInBackground(String... params) {
			// Any failure in ImageService is swallowed and yields null, which onPostExecute treats
			// as nothing to show, so the current image stays.
			Uri uri = null;
			try {
			uri = ImageService.getImageTest(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return uri;
		}
		@Override
		protected void onPostExecute(Uri result) {
			if (result != null && imageView != null) {
			imageView.setImageURI(result);		
			}
			}		
		}

	
	/** loads the user's profile and study ability scores */
	final class  MyAsyn extends AsyncTask<String, Integer, String>{

		
		/**
		 * Parses the same response twice: fastjson maps it onto LoginOrRegisterBean for userInfo,
		 * while org.json walks user_info.study_ability, whose elements each use a different key
		 * depending on their position.
		 */
		@Override
		protected String doInBackground(String... params) {
			SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
			token=sp.getString("token",null);
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("user_id", user_id);
			String jsonStr=null;
			try {
				jsonStr = ConnectServer.getJSON(map, "http://app.example/userinfo.html");
				System.out.println("个人信息返回值"+jsonStr);
				lorBean=JSON.parseObject(jsonStr, LoginOrRegisterBean.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// lorBean stays null when the request or the fastjson parse throws, leaving userInfo
			// null.
			if(lorBean!=null){
				userInfo=lorBean.getUser_info();
			}
			JSONArray results = null;
			 try {
				// If jsonStr is null or lacks user_info or study_ability, the exception is caught
				// before list.clear(), so list keeps its earlier contents.
				JSONObject json=new JSONObject(jsonStr);
				JSONObject json1 = json.getJSONObject("user_info");
				results = json1.getJSONArray("study_ability");
				 list.clear();
					// Position decides the key: element 0 must carry "语文", element 1 "数学", and so
					// on up to element 8 with "政治". A missing key or a non-numeric value throws
					// and ends the loop with only the earlier scores added. Elements past index 8
					// are still added, without a score set.
					for (int i = 0; i < results.length(); i++) {
						JSONObject join = (JSONObject) results.opt(i);
						StudyAbility abi = new StudyAbility();
						if (i == 0) {
							abi.setScore(Integer.parseInt(join.getString("语文")));
						} else if (i == 1) {
							abi.setScore(Integer.parseInt(join.getString("数学")));
							} else if (i == 2) {
								abi.setScore(Integer.parseInt(join.getString("英语")));
							} else if (i == 3) {
								abi.setScore(Integer.parseInt(join.getString("物理")));
							} else if (i == 4) {
								abi.setScore(Integer.parseInt(join.getString("化学")));
							} else if (i == 5) {
								abi.setScore(Integer.parseInt(join.getString("生物")));
							} else if (i == 6) {
								abi.setScore(Integer.parseInt(join.getString("历史")));
							} else if (i == 7) {
								abi.setScore(Integer.parseInt(join.getString("地理")));
							} else if (i == 8) {
								abi.setScore(Integer.parseInt(join.getString("政治")));
							}
						list.add(abi);
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is unused; onPostExecute reads the fields set above instead.
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Nothing is drawn unless the profile parsed, even when the scores did.
			if (userInfo != null) {
				grxx_name.setText(userInfo.getName());
				grxx_school.setText(userInfo.getSchool());
				grxx_grade.setText(UserGradeDictionary.getGradeByNumStr(userInfo.getGrade()));
				grxx_xb.setText(userInfo.getCoins() + "");
				grxx_jyz.setText(userInfo.getExp() + "");
				grxx_zhpm.setText("综合排名 ： " + userInfo.getRank());
				// Genders other than "m" or "f" leave the layout's default icon in place.
				if (userInfo.getGender().equals("m")) {
					grxx_sex.setImageResource(R.drawable.gr_male_icon);
				} else if (userInfo.getGender().equals("f")) {
					grxx_sex.setImageResource(R.drawable.gr_female_icon);
				} else if (userInfo.getGender().equals("n")) {
				}
				if (list != null) {
					int w = 4; // bar width per score point
					int h = 15; // top margin of a bar
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Screen height in pixels picks the scale: up to 800 px gets 4 px per score
					// point, taller screens get 7.
					int heights = dm.heightPixels;

					// wider bars on taller screens
					if (heights <= 800) {
						w = 4;
					} else {
						w = 7;
					}
					for (int i = 0; i < list.size(); i++) {
						int weight = list.get(i).getScore();
						// Bar width is score times scale plus 70 px, at a fixed height of 50 px. A
						// score of 50 gives 270 px on an 800 px screen and 420 px on a taller one.
						LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(weight * w + 70, 50);
						params1.topMargin = h;
						params1.leftMargin = 7;
						
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER_VERTICAL;
						// Index i picks the subject bar in the order the scores were parsed, so
						// only bars with a parsed score are resized, labelled and made visible;
						// indices past 8 change nothing.
						if (i == 0) {
							yw.setLayoutParams(params1);
							ywnum.setText(weight + "");
							yw.setVisibility(View.VISIBLE);
						}
						if (i == 1) {
							sx.setLayoutParams(params1);
							sxnum.setText(weight + "");
							sx.setVisibility(View.VISIBLE);
						}
						if (i == 2) {
							yy.setLayoutParams(params1);
							yynum.setText(weight + "");
							yy.setVisibility(View.VISIBLE);
						}
						if (i == 3) {
							wl.setLayoutParams(params1);
							wlnum.setText(weight + "");
							wl.setVisibility(View.VISIBLE);
						}
						if (i == 4) {
							hx.setLayoutParams(params1);
							hxnum.setText(weight + "");
							hx.setVisibility(View.VISIBLE);
						}
						if (i == 5) {
							sw.setLayoutParams(params1);
							swnum.setText(weight + "");
							sw.setVisibility(View.VISIBLE);
						}
						if (i == 6) {
							ls.setLayoutParams(params1);
							lsnum.setText(weight + "");
							ls.setVisibility(View.VISIBLE);
						}
						if (i == 7) {
							dl.setLayoutParams(params1);
							dlnum.setText(weight + "");
							dl.setVisibility(View.VISIBLE);
						}
						if (i == 8) {
							zz.setLayoutParams(params1);
							zznum.setText(weight + "");
							zz.setVisibility(View.VISIBLE);
						}
					}
				}
				// The avatar is fetched only once the profile has loaded, since its URL comes from
				// userInfo.
				asyncImageLoad(grxx_pic, userInfo.getProfile_img_small_url());
			}
		}
	}


	/** uploads the user's info together with the new avatar */
	class	Mytask extends AsyncTask<String,Integer,String>{
		@Override
		protected String doInBackground(String... arg0) {
			List<String> list = new ArrayList<String>();
			Map<String, String> mapCome = new HashMap<String, String>();// 参数
			Map<String, File> mapCome1 = new HashMap<String, File>();// 参数
			// Without a loaded profile there are no current values to resend, so the upload is
			// abandoned with the failure message.
			if (userInfo == null) { // 个人信息没有取到，无从上传
				dialog.dismiss();
				return "上传失败";
			}
			// The update resends the current name, grade, gender and school along with the new
			// image. The grade is turned back into its numeric string, the reverse of the
			// conversion MyAsyn uses for display.
			mapCome.put("name", userInfo.getName());
			mapCome.put("grade", UserGradeDictionary.getNumStrByGrade(userInfo.getGrade()));
			mapCome.put("gender", userInfo.getGender());
			mapCome.put("school", userInfo.getSchool_id() + "");
			mapCome1.put("profile_img", file);// 头像
			String result;
			try {
				result = ConnectServer.postData("http://app.example/updateuserinfo.html?token=" + token, mapCome,
						mapCome1);
				// Only a non-empty response is parsed, and error_code 0 is the sole value reported
				// as success.
				if (result != null && !result.equals("")) {
					JSONObject json = new JSONObject(result);
					error_code = Integer.parseInt(json.getString("error_code"));
				}
				
				dialog.dismiss();
				if (error_code == 0) {
					return "上传成功";
				} else {
					return "上传失败";
				}
			} catch (Exception e) {
				dialog.dismiss();
				e.printStackTrace();
			}
			// Reached only after an exception, so onPostExecute shows no toast.
			return null;
		}
		/** 在界面线程上提示上传结果 */
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				Toast.makeText(MoreGrxx.this, result, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
