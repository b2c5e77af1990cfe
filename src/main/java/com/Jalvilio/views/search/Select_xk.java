/*
 * Lets the user pick a subject, then check any of its detail items, and returns the checked names
 * and ids to the caller. onCreate starts a background task that loads the subjects and shows them
 * through KmAdapter. Tapping a subject swaps the list to a ZsdAdapter over that subject's detail
 * items, and isFirst records which level is showing. The back button either returns to the subject
 * level or finishes. The complete button gathers the checked items into a result with code 300.
 */
package com.jalvilio.views.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.subject.Subject;
import com.jalvilio.subject.SubjectItem;
import com.jalvilio.subject.SubjectUtil;
import com.jalvilio.views.source.KmAdapter;
import com.jalvilio.views.source.ZsdAdapter;

import java.util.List;

public class Select_xk extends Activity{
	
	private List<Subject> subjects;
	private KmAdapter kmadapter;
	private ZsdAdapter zsdadapter;
	/**
	 * True while the subject level is shown. Both the back listener and the row listener branch on
	 * it.
	 */
	private boolean isFirst=true;
	private ListView listview;
	private Button complete,back;
	/**
	 * Detail items of the subject tapped last. The complete handler reads their check state from
	 * here.
	 */
	private List<SubjectItem> subject_detail;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_km);
		back=(Button)findViewById(R.id.button_back);
		complete=(Button)findViewById(R.id.button_finish);
		title=(TextView)findViewById(R.id.title);
		listview=(ListView)findViewById(R.id.listview);
        AsynSubject asynSubject = new AsynSubject();
        asynSubject.execute();
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the detail level this reuses the subject adapter already built, hides
				// complete and resets isFirst, so the next row tap opens a subject again.
				if(isFirst==false){
					listview.setAdapter(kmadapter);
					complete.setVisibility(View.GONE);
					back.setText("返回");
					title.setBackgroundResource(R.drawable.xz_xk);
					isFirst=true;
				}else{
					finish();
				}
			}
		});
        
        complete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String str="";
				String ids="";
				// Each checked name is followed by ";" and each id by ",". For example, checked
				// items A (id 1) and C (id 3) give "A;C;" and "1,3,", and nothing checked gives
				// two empty strings.
				for(int i=0;i<subject_detail.size();i++){
					if(subject_detail.get(i).isCheck()==true){
						str+=subject_detail.get(i).getSubject_detail_name()+";";
						ids+=subject_detail.get(i).getSubject_detail_id()+",";
					}
				}
				Intent intent=new Intent();
				intent.putExtra("str", str);
				intent.putExtra("ids",ids);
				// The caller must match result code 300 to read these extras.
				setResult(300,intent);
				finish();
			}
		});
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if(isFirst){
					title.setBackgroundResource(R.drawable.xz_zsd);
					complete.setVisibility(View.VISIBLE);
					// arg2 indexes subjects directly, because kmadapter was built from the same
					// list.
					subject_detail=subjects.get(arg2).getSubject_detail();
					back.setText(subjects.get(arg2).getSubject_name());
					zsdadapter=new ZsdAdapter(Select_xk.this,subject_detail);
					listview.setAdapter(zsdadapter);
					isFirst=false;
				}else{
					// Flips the check box inside the tapped row view.
					CheckBox ck=(CheckBox) arg1.findViewById(R.id.select_btn);
					ck.setChecked(!ck.isChecked());

				}
			}
		});

	}
    class AsynSubject extends AsyncTask<String, Integer, List<Subject>>{
		ProgressDialog dialog=null;
    	@Override
		protected void onPreExecute() {
    		dialog = new ProgressDialog(Select_xk.this);
	        dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("请稍后...");
			dialog.show();
		}

		@Override
		protected List<Subject> doInBackground(String... params) {
		
			// The list is kept in the field as well as returned, because the row listener later
			// reads subjects by position.
			Select_xk.this.subjects = SubjectUtil.getSubjects("http://api.example/subjects.html");
			return Select_xk.this.subjects;
		}
		
		@Override
		protected void onPostExecute(List<Subject> result) {
			dialog.dismiss();
			kmadapter=new KmAdapter(Select_xk.this,result);
			listview.setAdapter(kmadapter);
			super.onPostExecute(result);
		}
	}
	
	

}
