/*
 * Lets the user pick a knowledge point in two steps on one ListView. A background task loads the
 * subject list and shows it through KmAdapter. Tapping a subject swaps in a ZsdAdapter over that
 * subject's items, and tapping an item returns its id to the caller. The isFirst flag records
 * which level is showing and decides what both the back button and item taps do.
 */
package com.jalvilio.views.source;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.subject.Subject;
import com.jalvilio.subject.SubjectItem;
import com.jalvilio.subject.SubjectUtil;

import java.util.List;

/**
 * 
 *	选择课程  只显示  学科  知识点
 */
public class Select_category extends Activity{

	private Button back,complete;
	private KmAdapter kmadapter;
	private ZsdAdapter zsdadapter;
	private ListView listview;
	/**
	 * True while the subject level is shown and false after a subject has been opened, so back
	 * returns to the subject list instead of closing the screen.
	 */
	private boolean isFirst=true;
	
	private List<Subject> subjects;
	private List<SubjectItem> subject_detail;
	private TextView title;
	/**
	 * Read from the "type" extra and handed back unchanged in the result, so the caller can tell
	 * which request the answer belongs to.
	 */
	private String tj_ygm="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_km);		
		
		back=(Button) findViewById(R.id.button_back);
		complete=(Button) findViewById(R.id.button_finish);
		title=(TextView) findViewById(R.id.title);
		listview=(ListView) findViewById(R.id.listview);
		
		tj_ygm=getIntent().getStringExtra("type");
		
		AsynSubject asynSubject=new AsynSubject();
		asynSubject.execute();

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isFirst){
					finish();		
				}else{
					// Reuses the subject adapter built in onPostExecute, so the subject list is
					// not fetched again.
					listview.setAdapter(kmadapter);
					complete.setVisibility(View.GONE);
					back.setText("返回");
					title.setBackgroundResource(R.drawable.xz_xk);
					isFirst=true;
				}
			}
		});
		complete.setVisibility(View.GONE);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				if(isFirst){
					title.setBackgroundResource(R.drawable.xz_zsd);
					
					// Kept in a field because the second-level tap below looks up the chosen item
					// by position in this same list.
					subject_detail=subjects.get(arg2).getSubject_detail();
					back.setText(subjects.get(arg2).getSubject_name());
					zsdadapter=new ZsdAdapter(Select_category.this, subject_detail);
					listview.setAdapter(zsdadapter);
					isFirst=false;
					
				}else{
					
					String str = subject_detail.get(arg2).getSubject_detail_id();
					
					Intent intent = new Intent();
					intent.putExtra("str", str);
					intent.putExtra("type_tj_ygm", tj_ygm);
					// Result code 1 carries the item id under "str" and the original type under
					// "type_tj_ygm".
					setResult(1, intent);
					finish();
				}	
			}
		});
	}
	
	
	class AsynSubject extends AsyncTask<String, Integer, List<Subject>>{

		ProgressDialog dialog=null;
		
		@Override
		protected void onPreExecute() {
			dialog=new ProgressDialog(Select_category.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("请稍后...");
			dialog.show();
		}
		
		@Override
		protected List<Subject> doInBackground(String... params) {
			
			// Also stores the list in the activity field, which the item click listener reads to
			// open a subject.
			subjects=SubjectUtil.getSubjects("http://api.edu-portal.example/subjects.html");
			return subjects;
		}

		@Override
		protected void onPostExecute(List<Subject> result) {
			dialog.dismiss();
			kmadapter=new KmAdapter(Select_category.this, result);
			listview.setAdapter(kmadapter);
			super.onPostExecute(result);
		}
		
	}
}
