/*
 * Fills contact list rows from a list of FriendsBean and lets the user follow or unfollow a person
 * from a row. getView picks a row style per bean: a group gets a checkbox whose state lives in the
 * "user_info" preferences, relationshiptype 1 gets an unfollow button, type 2 gets a follow button
 * or a followed label depending on relationship, and any other type shows a distance. A button
 * starts a Follow task, which shows a progress dialog, sends the request through getFollowData in
 * the background, and on error_code 0 removes the row or marks it followed before refreshing the
 * list. Head pictures load through AsyncImageTask.
 */
package com.jalvilio.views.contacts;

import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jalvilio.R;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.ImageService;
import com.jalvilio.views.more.MoreGrxx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人列表的适配器（关注、取消关注、附近的人、群组选项）
 * 
 */
public class FriendsAdapter extends BaseAdapter {

	List<FriendsBean> list = null;
	Context activity = null;
	LayoutInflater inflater = null;
	/**
	 * One ticked state shared by every group row, loaded from the "state_xz" preference when the
	 * adapter is built.
	 */
	boolean state_xz = false;

	public FriendsAdapter(Context activity, List<FriendsBean> list) {
		this.list = list;
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		// state_xz is read here; checkbox changes write the preference and update this field, so
		// a re-inflated row shows the ticked state.
		SharedPreferences sp = activity.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		state_xz = sp.getBoolean("state_xz", false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so a view made
		// visible for one item never carries over into another item's row.
		convertView = inflater.inflate(R.layout.views_yxt_friends_item, null);
		// 找出X
		ImageView picImgView = (ImageView) convertView
				.findViewById(R.id.at_friends_item_head_picture);
		TextView nameTextView = (TextView) convertView
				.findViewById(R.id.at_friends_item_textview_name);
		TextView detailTextView = (TextView) convertView
				.findViewById(R.id.at_friends_item_textview_school);
		// 取消关注按钮
		Button qxgzBtn = (Button) convertView
				.findViewById(R.id.friends_item_qxgz);
		// 填值
		final FriendsBean bean = list.get(position);
		if (!bean.isGroup) {
			// relationshiptype 1: the button sends type "1"; the position is passed as text so
			// Follow can find this bean again after the request.
			if (bean.relationshiptype == 1) {
				qxgzBtn.setVisibility(View.VISIBLE);
				qxgzBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Follow().execute(bean.id, "1", position + "");
					}
				});
			} else if (bean.relationshiptype == 2) {
				// relationshiptype 2: relationship 2 offers a button sending type "0",
				// relationship 3 shows the followed label, and any other relationship shows
				// neither.
				if (bean.relationship == 2) {
					Button jgzBtn = (Button) convertView
							.findViewById(R.id.friends_item_jgz);
					jgzBtn.setVisibility(View.VISIBLE);
					jgzBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new Follow().execute(bean.id, "0", position + "");
						}
					});
				} else if (bean.relationship == 3) {
					TextView gztv = (TextView) convertView
							.findViewById(R.id.friends_item_gztv);
					gztv.setVisibility(View.VISIBLE);
				}
			} else {
				// Any other type shows the distance, e.g. jl "250" gives "相距 250 米"; a null jl is
				// printed as "null".
				TextView fj = (TextView) convertView
						.findViewById(R.id.friends_item_fjtv);
				fj.setVisibility(View.VISIBLE);
				fj.setText("相距 " + bean.jl + " 米");
			}
		} else {
			LinearLayout qz = (LinearLayout) convertView
					.findViewById(R.id.friends_item_qz);
			qz.setVisibility(View.VISIBLE);
			CheckBox check = (CheckBox) convertView
					.findViewById(R.id.qz_check);
			// All group rows show the same shared value, so ticking one changes what group rows
			// drawn later show.
			check.setChecked(state_xz);
			// The listener is attached after setChecked, so setting the initial state does not
			// write the preference again.
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences sp = activity.getSharedPreferences(
							"user_info", Context.MODE_PRIVATE);
					state_xz = isChecked;
					if (isChecked) {
						sp.edit().putBoolean("state_xz", true).commit();
					} else if (isChecked == false) {
						sp.edit().putBoolean("state_xz", false).commit();
					}
				}
			});
		}
		// Rows are never reused, so a picture that arrives late lands only in the row it was
		// started for.
		if (bean.img_url != null && !"".equals(bean.img_url)) {
			asyncImageLoad(picImgView, bean.img_url);
		}
		// A null name or detail leaves the text the layout was inflated with.
		if (bean.name != null) {
			nameTextView.setText(bean.name);
		}
		if (bean.detail != null) {
			detailTextView.setText(bean.detail);
		}
		// 点击头像
		picImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, MoreGrxx.class)
						.putExtra("user_id", bean.id));
			}
		});
		return convertView;
	}

	/* 异步加载图片 */
	private void asyncImageLoad(ImageView imageView, String path) {
		Log.i("tupian", "图片加载中");
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(path);
		Log.i("path", path + "");
		Log.i("tupian", "图片加载完成");
	}

	/**
	 * 请求关注或取消关注，返回解析后的结果
	 */
	private FollowInfo getFollowData(String userid, int type) {
		String jsonQZStr = null;
		FollowInfo fiBean = null;
		try {
			SharedPreferences sp = activity.getSharedPreferences("user_info",
					Context.MODE_PRIVATE);
			String token = sp.getString("token", null);
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("token", token);
			parms.put("user_tobefollowed_id", userid + "");
			parms.put("type", type + "");
			jsonQZStr = ConnectServer.getJSON(parms,
					"http://api.example/follow.html");
			Log.i("json", jsonQZStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when the request fails or the body is empty, the literal "null" or not
		// JSON. Follow then shows nothing.
		if (jsonQZStr != null && !"".equals(jsonQZStr)
				&& !"null".equals(jsonQZStr)) {
			try {
				fiBean = JSON.parseObject(jsonQZStr, FollowInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.i("error", "获取json失败，jsonQZStr=" + jsonQZStr);
		}
		return fiBean;
	}

	/* 异步加载网络图片 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView imageView;

		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		/* 在后台任务中调用获取网络图片的方法 */
		@Override
		protected Uri doInBackground(String... params) {
			Uri uri = null;
			try {
				uri = ImageService.getImageTest(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return uri;
		}

		/* 用于UI线程中设置图片 */
		@Override
		protected void onPostExecute(Uri result) {
			// A failed download leaves the head picture as it was inflated.
			if (result != null && imageView != null) {
				imageView.setImageURI(result);
			}
		}
	}

	// 点击关注按钮的异步加载
	class Follow extends AsyncTask<String, android.R.integer, FollowInfo> {
		int position;
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, so it stays up for the whole
		 * request and touches outside it do not close it.
		 */
		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(activity);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("请稍后...");
			dialog.show();
		}

		@Override
		protected FollowInfo doInBackground(String... params) {
			// Params are the target id, the type and the row position, all as strings; the
			// position is kept in a field for onPostExecute.
			position = Integer.parseInt(params[2]);
			return getFollowData(params[0], Integer.parseInt(params[1]));
		}

		@Override
		protected void onPostExecute(FollowInfo result) {
			dialog.dismiss();
			// A null result, from a failed request or unparsable reply, just closes the dialog
			// with no message.
			if (result != null) {
				if (result.getError_code() == 0) {
					// On success an unfollowed contact (relationshiptype 1) leaves the list, while
					// a followed one gets relationship 3, so its redraw shows the followed label
					// instead of the button.
					if (list.get(position).relationshiptype == 1) {
						list.remove(position);
					} else {
						list.get(position).relationship = 3;
					}
					FriendsAdapter.this.notifyDataSetChanged();
				}
				// The server's message is shown whether or not error_code was 0.
				Toast.makeText(activity, result.getError_msg(), 1000).show();
			}
		}
	}
}
