/*
 * Binds @-me items to list rows. Each row shows the question text after "求助：", the asker's name
 * and school after "来自：", and the item's time. The first row also gets a new flag when the
 * app-wide counts report unread mentions.
 */
package com.jalvilio.views.wdwd;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.myapp.MyApp;

import java.util.List;

public class TdwAdapter extends BaseAdapter {

	List<BeanForAtme> list = null;
	UIwdwtActivity activity = null;
	LayoutInflater inflater = null;
	MyApp app;

	public TdwAdapter(UIwdwtActivity activity, List<BeanForAtme> list) {
		this.list = list;
		this.activity = activity;
		inflater = LayoutInflater.from(this.activity);
		this.app = (MyApp) activity.getApplication();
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

		// A new row is inflated on every call and convertView is ignored, so hidden views start at
		// their layout defaults.
		convertView = inflater.inflate(R.layout.views_yxt_tdw_item, null);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
		TextView tvMessageFrom = (TextView) convertView
				.findViewById(R.id.msg_from);
		TextView tvTime = (TextView) convertView.findViewById(R.id.time);
		TextView newFlag = (TextView) convertView.findViewById(R.id.new_flag);

		BeanForAtme bean = list.get(position);

		if (bean.getQuestion().getDetail() != null) {
			tvTitle.setText("求助：" + bean.getQuestion().getDetail());
		}
		// The sender line is set only when user info is present. Name and school are joined by a
		// comma, so name A and school B give "来自：A,B".
		if (bean.getQuestion().getUser_info() != null
				&& !bean.getQuestion().getUser_info().equals("")) {
			tvMessageFrom.setText("来自："
					+ bean.getQuestion().getUser_info().getName() + ","
					+ bean.getQuestion().getUser_info().getSchool());
		}
		if (bean.getCreate_at() != null) {
			tvTime.setText(bean.getCreate_at());
		}
		// Only position 0 can show the new flag, and only if the shared at count is above 0.
		if (app.result != null) {
			if (app.result.at > 0 && position == 0) {
				newFlag.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
}
