/*
 * Backs the friend search list in MoreCzhy with rows that show a user's avatar, name and detail
 * line, plus either a follow button or a followed label. getView rebinds every reused row from its
 * FriendsBean, starts an AsyncImageTask for the avatar and wires the follow button to a Follow
 * task. Follow calls getFollowData in the background. On success it updates the bean's
 * relationship in the shared list and refreshes the rows. The list is the same object MoreCzhy
 * refills, so changes on either side show up in both.
 */
package com.jalvilio.views.more;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jalvilio.R;
import com.jalvilio.utils.ConnectServer;
import com.jalvilio.utils.ImageService;
import com.jalvilio.views.contacts.FollowInfo;
import com.jalvilio.views.contacts.FriendsBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreAdapter extends BaseAdapter
{
	/**
	 * 联系人集合
	 */
	List<FriendsBean> list = null;

	/**
	 * 上下文
	 */
	MoreCzhy activity = null;

	/**
	 * 布局填充器
	 */
	LayoutInflater inflater = null;
	
	/**
	 * Keeps the caller's list by reference, so the caller must call notifyDataSetChanged after
	 * changing it.
	 */
	public MoreAdapter(MoreCzhy activity, List<FriendsBean> list)
	{
		this.list = list;
		this.activity = activity;

		inflater = LayoutInflater.from(activity);

	}

	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.views_yxt_friends_item, null);
			holder = new ViewHolder();
			/** 得到头像图片 */
			holder.picImgView = (ImageView) convertView.findViewById(R.id.at_friends_item_head_picture);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.at_friends_item_textview_name);
			holder.detailTextView = (TextView) convertView.findViewById(R.id.at_friends_item_textview_school);
			holder.gz_tv=(TextView)convertView.findViewById(R.id.friends_item_gztv);
			holder.jgzBtn=(Button)convertView.findViewById(R.id.friends_item_jgz);
			
			/** 为view设置标签 */
			convertView.setTag(holder);
		}
		else
		//取出holder
		holder = (ViewHolder) convertView.getTag();
		// Every view is first reset to the not-followed state with the default head image, because
		// a recycled row may still show the previous user's label, button or picture.
		holder.gz_tv.setText("已关注");
		holder.gz_tv.setPadding(20, 0, 20, 0);
		holder.gz_tv.setFocusableInTouchMode(false);
		holder.jgzBtn.setVisibility(View.VISIBLE);
		holder.gz_tv.setVisibility(View.INVISIBLE);
		holder.picImgView.setImageResource(R.drawable.nwd_head_bg);
		//设置图像等信息
		final FriendsBean  bean=list.get(position);
		// 行会被复用：图片到达时只在这一行仍显示同一地址时才设置
		holder.picImgView.setTag(bean.img_url);
		// Relationship 1 or 3 counts as already followed, and any other value shows the follow
		// button. The listener is removed so that a hidden button on a recycled row cannot fire
		// for the wrong user.
		if(bean.relationship==1||bean.relationship==3)
		{
			holder.gz_tv.setVisibility(View.VISIBLE);
			holder.jgzBtn.setVisibility(View.INVISIBLE);
			holder.jgzBtn.setOnClickListener(null);
		}
		else{
			holder.jgzBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the user id, follow type 0 and the row position, all as strings.
					// Follow parses the last two back to int.
					new Follow().execute(bean.id,"0",position+"");
				}
			});
		}
		holder.picImgView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(activity,MoreGrxx.class);
				// The bean is read again at click time, using the captured position.
				intent.putExtra("user_id", list.get(position).id);
				activity.startActivity(intent);
			}
		});
		// A null or empty URL keeps the default head image set above.
		if(bean.img_url!=null&&!("".equals(bean.img_url)))
		{
			/**
			 * 异步加载图片
			 */
			asyncImageLoad(holder.picImgView, bean.img_url);
		}
		if(bean.name!=null)
			holder.nameTextView.setText(bean.name);
		if(bean.detail!=null)
			holder.detailTextView.setText(bean.detail);
			
		return convertView;
	}
	/**
	 * 异步加载图片
	 * @param imageView 图片的view
	 * @param path 图片的路径
	 */
	private void asyncImageLoad(ImageView imageView, String path)
	{
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(path);
	}
	// ViewHolder(ListView-Item的View视图)
	static class ViewHolder
	{
		/**
		 * 用户图标
		 */
		ImageView picImgView;
		/**
		 * 用户名字
		 */
		TextView nameTextView;
		/**
		 * 用户详情（学校）
		 */
		TextView detailTextView;
		/**
		 * 已关注
		 */
		TextView gz_tv;
		/**
		 * 加关注
		 */
		Button jgzBtn;
	}
	/**
	 * Sends the token, the target user id and the type to the follow endpoint, then parses the
	 * reply into FollowInfo. It returns null when the request throws, when the reply is null,
	 * empty or the text "null", or when parsing fails, so callers must check for null.
	 */
	private FollowInfo getFollowData(String userid, int type)
	{
		FollowInfo info = null;
		String jsonQZStr = null;
		try
		{
			SharedPreferences sp = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			String token = sp.getString("token", null);

			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("user_tobefollowed_id", userid + "");
			map.put("type", type + "");

			jsonQZStr = ConnectServer.getJSON(map, "http://api.example/follow.html");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (jsonQZStr != null && !"".equals(jsonQZStr) && !"null".equals(jsonQZStr))
		{
			try
			{
				info = JSON.parseObject(jsonQZStr, FollowInfo.class);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.i("error", "获取json失败，jsonQZStr=" + jsonQZStr);
		}
		return info;
	}

	/**
	 * 异步加载图片类
	 * 
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri>
	{

		/**
		 * 需要加载的imageView
		 */
		private ImageView imageView;
		private String path;

		public AsyncImageTask(ImageView imageView)
		{
			this.imageView = imageView;
		}

		/**
		 * 执行异步请求
		 */
		@Override
		protected Uri doInBackground(String... params)
		{
			Uri uri = null;
			// The requested path is kept so that onPostExecute can compare it with the view's
			// current tag.
			path = params[0];
			try
			{
				uri = ImageService.getImageTest(params[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return uri;
		}

		/**
		 * 异步加载完成
		 */
		@Override
		protected void onPostExecute(Uri result)
		{
			// The image is applied only if the view's tag still equals this path. If the row was
			// reused for another user in the meantime, the late image is dropped.
			if (result != null && imageView != null && path.equals(imageView.getTag()))
			{
				imageView.setImageURI(result);
			}
		}
	}
	class Follow extends AsyncTask<String, Integer, FollowInfo>
	{
		ProgressDialog dialog=null;
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask always runs afterwards.
		 */
		int position;
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(activity);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("请稍后...");
			dialog.show();
		}

		@Override
		protected FollowInfo doInBackground(String... params)
		{
			position = Integer.parseInt(params[2]);
			return getFollowData(params[0], Integer.parseInt(params[1]));
		}

		@Override
		protected void onPostExecute(FollowInfo result)
		{
			// The dialog is dismissed in every case, including a null result.
			dialog.dismiss();
			if(result!=null){
			if(result.getError_code()==0)
			{	
				// On success, 0 becomes 1 and any other value becomes 3; getView shows both as
				// followed. The server's message is toasted whatever the error code was.
				if(list.get(position).relationship==0){
					list.get(position).relationship=1;
			
				}
				else
					list.get(position).relationship=3;
			notifyDataSetChanged();
			}
			Toast.makeText(activity, result.getError_msg(), 1000).show();
			}
		}
	}
}
