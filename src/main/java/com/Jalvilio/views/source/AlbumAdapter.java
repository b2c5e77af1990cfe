package com.jalvilio.views.source;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.utils.ImageService;

import java.util.List;

/**
 * 课程（专辑）列表。列表对象由调用者持有并修改，之后调用 notifyDataSetChanged。
 */
public class AlbumAdapter extends BaseAdapter {
	private List<Album> list;
	private LayoutInflater inflater;

	public AlbumAdapter(Context context, List<Album> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.album_item, null);
		}
		ImageView pic = (ImageView) convertView.findViewById(R.id.album_pic);
		TextView name = (TextView) convertView.findViewById(R.id.album_name);
		TextView author = (TextView) convertView.findViewById(R.id.album_author);
		TextView price = (TextView) convertView.findViewById(R.id.album_price);
		TextView buyers = (TextView) convertView.findViewById(R.id.album_buyers);
		RatingBar stars = (RatingBar) convertView.findViewById(R.id.album_stars);
		Album album = list.get(position);
		name.setText(album.getName());
		author.setText("教师：" + album.getAuthor());
		price.setText("价格：" + album.getPrice() + "元");
		buyers.setText(album.getBuyers_count() + " 人购买");
		stars.setRating(album.getStars());
		pic.setImageDrawable(null);
		// 行会被复用：图片到达时只在这一行仍显示同一专辑时才设置
		pic.setTag(album.getAlbum_url());
		if (album.getAlbum_url() != null && !album.getAlbum_url().equals("")) {
			new AsyncImageTask(pic, album.getAlbum_url()).execute();
		}
		return convertView;
	}

	private static final class AsyncImageTask extends AsyncTask<Void, Void, Uri> {
		private ImageView imageView;
		private String url;

		AsyncImageTask(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		protected Uri doInBackground(Void... params) {
			try {
				return ImageService.getImageTest(url);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Uri result) {
			if (result != null && url.equals(imageView.getTag())) {
				imageView.setImageURI(result);
			}
		}
	}
}
