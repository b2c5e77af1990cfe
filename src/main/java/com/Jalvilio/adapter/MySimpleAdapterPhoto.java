/*
 * Extends SimpleAdapter so that two special keys get their own binding while all other keys bind
 * as text. The constructor removes the avatar and audio keys from the from/to arrays before
 * handing them to SimpleAdapter, and remembers their view ids. getView lets SimpleAdapter bind the
 * rest, then shows a cached avatar or a placeholder while LoadImageTask fetches the image, and
 * shows or hides the audio mark. The caller supplies the image cache, and the tasks share it.
 */
package com.jalvilio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.jalvilio.R;
import com.jalvilio.utils.ImageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 带头像的SimpleAdapter：键 profile_img_small_url 的头像地址异步加载到对应的ImageView（经图片缓存），
 * 键 audio_url 有值时显示对应的语音标记，否则隐藏；其余键照SimpleAdapter显示文字。
 */
public class MySimpleAdapterPhoto extends SimpleAdapter {
	private static final String KEY_PHOTO = "profile_img_small_url";
	private static final String KEY_AUDIO = "audio_url";

	private WeakHashMap<String, Bitmap> imageCache;
	/**
	 * NO_ID means the key was not in from, and getView then leaves that view alone.
	 */
	private int photoId = View.NO_ID;
	private int audioId = View.NO_ID;

	public MySimpleAdapterPhoto(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, WeakHashMap<String, Bitmap> imageCache) {
		// Static helpers filter the arrays because they must be ready before super runs. For
		// example, from {title, profile_img_small_url, audio_url} and to {a, b, c} give
		// SimpleAdapter {title} and {a}, with photoId b and audioId c.
		super(context, data, resource, textKeys(from), textIds(from, to));
		this.imageCache = imageCache;
		for (int i = 0; i < from.length; i++) {
			if (KEY_PHOTO.equals(from[i])) {
				photoId = to[i];
			} else if (KEY_AUDIO.equals(from[i])) {
				audioId = to[i];
			}
		}
	}

	/** 交给SimpleAdapter显示的键：除头像和语音外的 */
	private static String[] textKeys(String[] from) {
		List<String> keys = new ArrayList<String>();
		for (String key : from) {
			if (!KEY_PHOTO.equals(key) && !KEY_AUDIO.equals(key)) {
				keys.add(key);
			}
		}
		return keys.toArray(new String[keys.size()]);
	}

	private static int[] textIds(String[] from, int[] to) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < from.length; i++) {
			if (!KEY_PHOTO.equals(from[i]) && !KEY_AUDIO.equals(from[i])) {
				ids.add(to[i]);
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<?, ?> item = (Map<?, ?>) getItem(position);
		if (photoId != View.NO_ID) {
			ImageView photo = (ImageView) view.findViewById(photoId);
			// 点击交给整行（进入问题详情）
			photo.setFocusable(false);
			Object url = item.get(KEY_PHOTO);
			// The tag records which url this row wants now, so a slower load started for an
			// earlier row on the same recycled view is not shown.
			photo.setTag(url);
			if (url == null || url.toString().equals("")) {
				photo.setImageResource(R.drawable.nwd_head_bg);
			} else if (imageCache.get(url.toString()) != null) {
				photo.setImageBitmap(imageCache.get(url.toString()));
			} else {
				// The placeholder is set first so a recycled view does not show the previous row's
				// avatar while the new one loads.
				photo.setImageResource(R.drawable.nwd_head_bg);
				new LoadImageTask(photo, url.toString()).execute();
			}
		}
		if (audioId != View.NO_ID) {
			View audio = view.findViewById(audioId);
			audio.setFocusable(false);
			Object url = item.get(KEY_AUDIO);
			// An empty or missing audio url hides the mark with GONE, so it takes no space in the
			// row.
			audio.setVisibility(url == null || url.toString().equals("") ? View.GONE : View.VISIBLE);
		}
		return view;
	}

	/**
	 * 下载头像放入缓存；行被复用后不再是这张头像时不设置
	 */
	private final class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView imageView;
		private String url;

		LoadImageTask(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				Uri uri = ImageService.getImageTest(url);
				// The service call yields a file Uri, and decoding its path gives the bitmap; any
				// failure returns null.
				return BitmapFactory.decodeFile(uri.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Failed loads are not cached, so the next getView for that row tries again while the
			// placeholder stays.
			if (bitmap != null) {
				// The bitmap is cached even when the view has moved on, so other rows with the
				// same url hit the cache.
				imageCache.put(url, bitmap);
				if (url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
