/*
 * Binds Question items to list rows and reuses recycled row views. Each row shows the question
 * text, its answer count and creation time. It also shows the total likes that the signed-in
 * user's own answers received, with the user id taken from the "user_info" preferences.
 */
package com.jalvilio.views.wdwd;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.questions.Question;

import java.util.List;

public class MhdAdapter extends BaseAdapter {

	List<Question> list = null;
	
	UIwdwtActivity activity=null;
	LayoutInflater inflater=null;


	public MhdAdapter(UIwdwtActivity activity, List<Question> list) {
		this.list = list;
		this.activity=activity;
		inflater= LayoutInflater.from(this.activity);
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
		
		// A recycled view skips inflation, so when a field below is null the row keeps the
		// previous item's text.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.views_yxt_mhd_item,null);
		}
		TextView tvTitle=(TextView)convertView.findViewById(R.id.title);
		TextView tvNumber=(TextView)convertView.findViewById(R.id.number);
		TextView tvTime=(TextView)convertView.findViewById(R.id.time);
		TextView tvNice=(TextView)convertView.findViewById(R.id.nice);
		
		Question bean = list.get(position);
		
		if (bean.detail!= null)
			tvTitle.setText(bean.detail);
		tvNumber.setText("回答："+bean.answers_count);
		
		if(bean.created_at!=null){
			tvTime.setText(bean.created_at);
		}
		String nmae;
		int likeCount=0;
		// sum the likes of the current user's own answers
		for(int i = 0 ;i<bean.getAnswers_list().size();i++){
			// The user id is read again from preferences for every answer and then matched against
			// that answer author's id.
			nmae = this.activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_id", null);
			Log.e("nmae", nmae+bean.getAnswers_list().get(i).getUser_info().getId());
			if(nmae.equals(bean.getAnswers_list().get(i).getUser_info().getId())){
				likeCount+=bean.answers_list.get(i).getLiked_count();
			}
			
		}
		// Example: this user's answers with 3 and 5 likes, plus one answer by another user, give
		// "8".
		tvNice.setText(likeCount+"");
		return convertView;
	}
}
