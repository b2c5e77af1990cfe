package com.jalvilio.views.atfriends;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.utils.ImageService;

import java.util.List;

/**
 * 讲了“@”时 返回的联系人信息列表 的适配器（按 is_select 显示选中状态）
 * 
 */
public class AtFriendsAdapter extends BaseAdapter {

	List<AtFriendsBean> list = null;
	UIAtFriendsActivity activity = null;
	LayoutInflater inflater = null;

	/**
	 * The adapter keeps the caller's list itself, not a copy, so changes to it appear after
	 * notifyDataSetChanged.
	 */
	public AtFriendsAdapter(UIAtFriendsActivity activity,List<AtFriendsBean> list) {
		this.list = list;
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so a layout is inflated only when the list view has no old row to
		// reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.views_lgl_at_friends_item, null);
		}
		// 找出X
		ImageView picImgView = (ImageView) convertView.findViewById(R.id.at_friends_item_head_picture);
		TextView nameTextView = (TextView) convertView.findViewById(R.id.at_friends_item_textview_name);
		TextView detailTextView = (TextView) convertView.findViewById(R.id.at_friends_item_textview_school);
		ImageView selectImgView = (ImageView) convertView.findViewById(R.id.at_friends_item_selected);
		// 填值
		AtFriendsBean bean = list.get(position);
		// The row may be reused: it shows the default head until this item's picture arrives, and
		// a picture is set only while the row still shows the item it was loaded for. A null or
		// empty URL starts no task.
		picImgView.setImageResource(R.drawable.nwd_head_bg);
		picImgView.setTag(bean.img_url);
		if (bean.img_url != null && !"".equals(bean.img_url)) {
			asyncImageLoad(picImgView, bean.img_url);
		}
		if (bean.name != null) {
			nameTextView.setText(bean.name);
		} else {
			nameTextView.setText("");
		}
		if (bean.detail != null) {
			detailTextView.setText(bean.detail);
		} else {
			detailTextView.setText("");
		}
		// 勾选
		if (bean.is_select) {
			selectImgView.setVisibility(View.VISIBLE);
		} else {
			selectImgView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/* 异步加载图片 */
	private void asyncImageLoad(ImageView imageView, String path) {
		Log.i("tupian", "图片加载中");
		// A new task is made for each call, because an AsyncTask instance can be executed only
		// once.
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView, path);
		// execute returns at once and the image is set later in onPostExecute on the UI thread, so
		// the log line below does not mean the load has finished.
		asyncImageTask.execute(path);
		Log.i("path", path + "");
		Log.i("tupian", "图片加载完成");
	}

	/* 异步加载网络图片 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView imageView;
		private String url;

		public AsyncImageTask(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		/* 在后台任务中调用获取网络图片的方法 */
		@Override
		protected Uri doInBackground(String... params) {
			Uri uri = null;
			try {
				// Any failure gives a null Uri, which onPostExecute ignores, as it ignores a picture
				// for a row that now shows another item.
				uri = ImageService.getImageTest(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return uri;
		}

		/* 用于UI线程中设置图片 */
		@Override
		protected void onPostExecute(Uri result) {
			if (result != null && imageView != null && url.equals(imageView.getTag())) {
				imageView.setImageURI(result);
			}
		}
	}

}
