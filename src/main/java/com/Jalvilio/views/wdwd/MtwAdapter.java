/*
 * Binds Question items to list rows that show the question text, answer count and creation time.
 * It reads the app-wide Result held by MyApp to mark new replies.
 */
package com.jalvilio.views.wdwd;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.myapp.MyApp;
import com.jalvilio.questions.Question;

import java.util.List;

public class MtwAdapter extends BaseAdapter {

	List<Question> list = null;
	
	UIwdwtActivity activity=null;
	LayoutInflater inflater=null;
	MyApp app ;

	public MtwAdapter(UIwdwtActivity activity, List<Question> list) {
		this.list = list;
		this.activity=activity;
		inflater= LayoutInflater.from(this.activity);
		// This cast requires the activity's Application to be a MyApp.
		this.app = (MyApp)activity.getApplication();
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
		
		// Each call inflates a new row from the layout and ignores convertView, so every view
		// starts from its layout default.
		convertView=inflater.inflate(R.layout.views_yxt_mtw_item,null);
		TextView tvTitle=(TextView) convertView.findViewById(R.id.title);
		TextView tvNumber=(TextView) convertView.findViewById(R.id.number);
		TextView tvTime=(TextView) convertView.findViewById(R.id.time);
		TextView tvReply=(TextView) convertView.findViewById(R.id.newReply);

		
		Question bean = list.get(position);
		
		if(bean.detail!=null){
			tvTitle.setText(bean.detail);
		}
		tvNumber.setText("回答："+bean.answers_count);
		if(bean.created_at!=null){
			tvTime.setText(bean.created_at);
		}
		// The new-reply marker appears only on position 0, and only when the shared counts exist
		// and reply is above 0. Otherwise the marker keeps the visibility set in the layout.
		if(app.result!=null){
			if(app.result.reply>0&&position==0){
				tvReply.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
}
