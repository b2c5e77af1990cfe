/*
 * Binds an album's Video list into rows that show each name with play and download buttons. Play
 * starts VideoPlayActivity with the video URL. Download requires storage not in the unmounted
 * state, at least 5 coins in the user_info prefs and a connected network, and asks about Wi-Fi
 * when the connected network is something else. download() records the video in the liXianShiPin
 * table once per URL, starts updatecoin to charge 5 coins and add 1 experience, and posts the URL
 * to UIsourceActivity.handler.
 */
package com.jalvilio.views.source;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilio.R;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.Constants;
import com.jalvilio.utils.DBUtil;
import com.jalvilio.utils.MoreCoinDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class KcDetailAdapter extends BaseAdapter {
	private static final String TAG = "KcDetailAdapter";

	List<Video> list = null;
	private SourceDetail activity = null;
	private LayoutInflater inflater = null;
	/**
	 * Loop index for the network scan in the download click handler; as a field it is shared by
	 * all rows and carries nothing between clicks.
	 */
	int networkIndex = 0;
	/**
	 * Supplies album_url for every row that download() inserts.
	 */
	private Album album;

	public KcDetailAdapter(SourceDetail activity, List<Video> list, Album album) {
		this.list = list;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.album = album;

	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view is inflated only when none is passed in, so everything below
		// must be reset for the current position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.views_yxt_kcdetail_item,
					null);

		}
		TextView v_name = (TextView) convertView.findViewById(R.id.v_name);
		TextView t_play = (TextView) convertView.findViewById(R.id.play);
		TextView load = (TextView) convertView.findViewById(R.id.load);
		final Video bean = list.get(position);

		v_name.setText(bean.getName());
		t_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		load.setOnClickListener(new View.OnClickListener() {
			final Video mbean = bean;

			@Override
			public void onClick(View v) {

				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_UNMOUNTED)) {
					Toast.makeText(activity, "未检测到SD卡", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				SharedPreferences shp = activity.getSharedPreferences(
						"user_info", activity.MODE_PRIVATE);
				// A missing coins value reads as -1 and blocks the download, just as 4 coins
				// would; 5 or more passes.
				Integer i = shp.getInt("coins", -1);
				if (i < 5) {
					Toast.makeText(activity, "您的积分数量不够5，无法下载视频",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// 检查网络状态
				ConnectivityManager cm = (ConnectivityManager) activity
						.getSystemService(activity.CONNECTIVITY_SERVICE);

				NetworkInfo activeInfo = cm.getActiveNetworkInfo();
				if (activeInfo != null && activeInfo.isAvailable()) {
					NetworkInfo[] networkInfos = cm.getAllNetworkInfo();

					// Acts only on the first CONNECTED network and then breaks, so each click
					// gives at most one dialog or download; if none is connected, the click does
					// nothing.
					for (networkIndex = 0; networkIndex < networkInfos.length; networkIndex++) {
						if (networkInfos[networkIndex].getState() == NetworkInfo.State.CONNECTED) {
							// On a non-Wi-Fi connection the user chooses: confirm opens Wi-Fi
							// settings, cancel downloads over the current network.
							if (networkInfos[networkIndex].getType() != ConnectivityManager.TYPE_WIFI) {
								AlertDialog.Builder buidler = new AlertDialog.Builder(
										activity);
								buidler.setTitle("是否切换到wifi状态下下载");
								buidler.setMessage("前往设置网络...");
								buidler.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent wifi = new Intent(
														Settings.ACTION_WIFI_SETTINGS);
												activity.startActivity(wifi);
												// 按下时的网络，不是弹框前取到的
												NetworkInfo now = cm.getActiveNetworkInfo();
												// Confirm queues the download only when the active
												// network is Wi-Fi at this moment; otherwise nothing
												// is queued.
												if (now != null && now
														.getType() == ConnectivityManager.TYPE_WIFI) {
													download(mbean, position);
												}
											}
										});
								buidler.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Cancel means go ahead without Wi-Fi, on whatever
												// network is connected.
												download(mbean, position);
											}
										});

								
								buidler.create();
								buidler.show();

							} else {
								download(mbean, position);
							}
							break;

						}
					}

				} else {
					Toast.makeText(activity, "手机网络不可用，请设置网络",
							Toast.LENGTH_SHORT).show();
					return;
				}

			}
		});

		// Replaces the listener set earlier in this method, since a view keeps one click listener;
		// the player's result returns to SourceDetail under request code 0.
		t_play.setOnClickListener(new View.OnClickListener() {
			final Video mbean = bean;

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, VideoPlayActivity.class);
				intent.putExtra("mark", "net");
				intent.putExtra("video_url", mbean.getUrl());
				Log.i(TAG, "---" + mbean.getUrl());
				activity.startActivityForResult(intent, 0);

			}
		});// 点击播放视频
		// Both branches set visibility, because a recycled row may still be GONE from a video that
		// could not play.
		if(bean.getCan_play() == Constants.CANNOTPLAY) {
			Log.i(TAG, "" + bean.getCan_play());
			t_play.setVisibility(View.GONE);
			load.setVisibility(View.GONE);
		} else {
			t_play.setVisibility(View.VISIBLE);
			load.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * position is stored as the episode number (jishu), and the play URL serves as the duplicate
	 * key.
	 */
	public void download(Video mbean, int position) {
		MoreCoinDBHelper dbHelper = new MoreCoinDBHelper(activity,
				Constants.DB_NAME, null, Constants.DB_VERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = DBUtil.selectData(db, "liXianShiPin", null,
				"play_url=" + DatabaseUtils.sqlEscapeString(mbean.getUrl()));
		Log.i(TAG, "---" + mbean.getUrl());
		// Any existing row for this URL, finished or still downloading, blocks a second queueing
		// and a second charge.
		if (cursor.moveToNext()) {
			Toast.makeText(activity, "您已经下载或正在下载中", Toast.LENGTH_SHORT)
					.show();
			cursor.close();
			db.close();
		} else {
			// 添加下载
			String path = mbean.getUrl();
			ContentValues values = new ContentValues();
			values.put("album_url", album.getAlbum_url());
			values.put("name", mbean.getName());
			values.put("jishu", position);
			values.put("play_url", path);
			// Progress and size start at "0", and the status marks the row as downloading.
			values.put("jindu", "0");
			values.put("daxiao", "0");
			values.put("zhuangtai", Constants.ZHUANGTAI_DOWNLOADING);// 插入视频到数据库

			DBUtil.insertTable(db, "liXianShiPin", values, activity);

			cursor.close();

			Toast.makeText(activity, "成功添加到下载队列", Toast.LENGTH_SHORT).show();

			// 扣积分
			updatecoin updcoin = new updatecoin();
			// Runs in the background; the row is already inserted and the local coins are charged
			// whatever the server answers.
			updcoin.execute();

			// A second helper from the two-argument constructor gets its own liXianShiPin row
			// holding only the URL and the downloading status.
			MoreCoinDBHelper moreCoinDBHelper = new MoreCoinDBHelper(activity,
					null);
			SQLiteDatabase writedatabase = moreCoinDBHelper
					.getWritableDatabase();

			ContentValues values2 = new ContentValues();
			values2.put("play_url", path);
			values2.put("zhuangtai", Constants.ZHUANGTAI_DOWNLOADING);// 开始就下载

			DBUtil.insertTable(writedatabase, "liXianShiPin", values2, activity);

			Message msg = new Message();
			msg.getData().putString("url", mbean.getUrl());
			// The static handler on UIsourceActivity receives the URL in the message bundle under
			// "url".
			UIsourceActivity.handler.sendMessage(msg);
		}

	}

	/**
	 * 积分更新
	 *
	 */
	private final class updatecoin extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			SharedPreferences shp = activity.getSharedPreferences("user_info",
					activity.MODE_PRIVATE);
			String token = shp.getString("token", null);
			// Clamped at zero: 7 coins become 2, 3 become 0, and a missing value (-1) becomes 0; a
			// missing exp (-1) becomes 0.
			int coin = shp.getInt("coins", -1) - 5;
			if (coin < 0) {
				coin = 0;
			}
			int exp = shp.getInt("exp", -1) + 1;
			// Both values are committed before the request, so they change even if the server call
			// fails.
			shp.edit().putInt("coins", coin).commit();
			shp.edit().putInt("exp", exp).commit();
			// The server receives the changes (-5 coins, +1 exp), not the new totals.
			list.add(new BasicNameValuePair("coin", "-5"));
			list.add(new BasicNameValuePair("exp", "1"));

			return ConnectServer
					.httpPostData(
							list,
							"http://api.example/updatecoin.html?token="
									+ token);

		}

		@Override
		protected void onPostExecute(String jsonStr) {
			// Stays -1 when parsing fails, so a malformed reply also counts as failure; only
			// error_code 0 is success.
			int error_code = -1;
			// null, an empty string and the text "null" all count as no reply.
			if (null != jsonStr && !"".equals(jsonStr)
					&& !"null".equals(jsonStr)) {
				try {
					error_code = new JSONObject(jsonStr).getInt("error_code");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (error_code == 0) {
					Toast.makeText(activity, "积分-5\n经验值+1", Toast.LENGTH_LONG)
							.show();
				}else {
					Toast.makeText(activity, "积分/经验值 更新失败", Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(activity, "积分/经验值 更新失败", Toast.LENGTH_SHORT)
						.show();
				Log.i("返回的json字符串有问题", "jsonStr="+jsonStr);
			}

		}

	}
}
