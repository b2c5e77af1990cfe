package com.jalvilio.views.source;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.subject.Subject;

import java.util.List;

/**
 * 学科列表（选择学科的第一级）
 */
public class KmAdapter extends BaseAdapter {
	private List<Subject> list;
	private LayoutInflater inflater;

	public KmAdapter(Context context, List<Subject> list) {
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
			convertView = inflater.inflate(R.layout.km_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.km_name);
		name.setText(list.get(position).getSubject_name());
		return convertView;
	}
}
