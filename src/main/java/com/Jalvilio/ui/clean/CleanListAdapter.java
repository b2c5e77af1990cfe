/*
 * Backs the cleaning list: getCount and getItem read the lesson list given to the constructor, and
 * getView binds each lesson's name, check flag and photo into a row. Each row is inflated once,
 * and its three child views are kept in a ViewHolder stored as the view's tag, so reused rows are
 * only rebound.
 */
package com.Jalvilio.ui.clean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Jalvilio.R;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.util.Utils;

import java.util.List;

/**
 * 清理列表: 每行课时名称, 选中标记 (lesson.check) 和课时图片
 */
public class CleanListAdapter extends BaseAdapter {

	private Context context;
	private List<Lesson> list;

	public CleanListAdapter(Context context, List<Lesson> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows.
		return list != null ? list.size() : 0;
	}

	@Override
	public Lesson getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// convertView is null only when the ListView has no row to reuse; otherwise the holder
		// saved when that row was first inflated is read back.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.clean_item, null);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.textView1);
			holder.cb = (CheckedTextView) convertView.findViewById(R.id.clean_check);
			holder.iv = (ImageView) convertView.findViewById(R.id.imageView1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Lesson lesson = getItem(position);
		holder.tv.setText(lesson.getName());
		// The check state is set on every bind because a reused row still shows the previous
		// lesson's state.
		holder.cb.setChecked(lesson.check);
		// Errors from image loading are ignored so that the row still shows its name and check
		// state.
		try {
			Utils.getImage(context, lesson.getPhoto(), holder.iv);
		} catch (Exception e) {
		}
		return convertView;
	}
}
