package com.jalvilio.views.source;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.subject.SubjectItem;

import java.util.List;

/**
 * 知识点列表（选择学科的第二级）。每行的 CheckBox select_btn 由点击整行切换，
 * 选中状态写回 SubjectItem.setCheck。
 */
public class ZsdAdapter extends BaseAdapter {
	private List<SubjectItem> list;
	private LayoutInflater inflater;

	public ZsdAdapter(Context context, List<SubjectItem> list) {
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
			convertView = inflater.inflate(R.layout.zsd_item, null);
		}
		final SubjectItem item = list.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.zsd_name);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.select_btn);
		// 点击交给整行（ListView的onItemClick）
		check.setFocusable(false);
		check.setClickable(false);
		name.setText(item.getSubject_detail_name());
		check.setOnCheckedChangeListener(null);
		check.setChecked(item.isCheck());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setCheck(isChecked);
			}
		});
		return convertView;
	}
}
