/*
 * Backs a Gallery guide screen with one full-size image per drawable resource id; the order of the
 * list is the order of the pages.
 */
package com.jalvilio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

/**
 * 引导页：每页一张图片
 */
public class GuideAdapter extends BaseAdapter {
	private Context context;
	private List<Integer> drawables;

	public GuideAdapter(Context context, List<Integer> drawables) {
		this.context = context;
		this.drawables = drawables;
	}

	@Override
	public int getCount() {
		return drawables.size();
	}

	@Override
	public Object getItem(int position) {
		return drawables.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id identifies an item only while the list stays
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused and only gets the new image; a new view is sized to fill the
		// parent and stretches its image with FIT_XY.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		imageView.setImageResource(drawables.get(position));
		return imageView;
	}
}
