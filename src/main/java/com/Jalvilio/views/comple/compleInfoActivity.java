package com.jalvilio.views.comple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvilio.MainActivity;
import com.jalvilio.R;
import com.jalvilio.user.UserGradeDictionary;
import com.jalvilio.utils.ConnectServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 完善个人信息：昵称、年级、性别、学校，提交后进入主界面
 */
public class compleInfoActivity extends Activity implements View.OnClickListener {
	private EditText nameEdit;
	private EditText schoolEdit;
	private Spinner gradeSpinner;
	private RadioGroup genderGroup;
	private Button submitButton;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_comple_info);
		nameEdit = (EditText) findViewById(R.id.comple_name);
		schoolEdit = (EditText) findViewById(R.id.comple_school);
		gradeSpinner = (Spinner) findViewById(R.id.comple_grade);
		genderGroup = (RadioGroup) findViewById(R.id.comple_gender);
		submitButton = (Button) findViewById(R.id.comple_submit);

		// 年级：初一 .. 高三
		String[] grades = new String[6];
		for (int i = 0; i < grades.length; i++) {
			grades[i] = UserGradeDictionary.getGradeByNumStr(i + "");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, grades);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gradeSpinner.setAdapter(adapter);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", nameEdit.getText().toString().trim());
		map.put("grade", UserGradeDictionary.getNumStrByGrade((String) gradeSpinner.getSelectedItem()));
		map.put("gender", genderGroup.getCheckedRadioButtonId() == R.id.comple_gender_f ? "f" : "m");
		map.put("school", schoolEdit.getText().toString().trim());
		submitButton.setEnabled(false);
		new CompleTask().execute(map);
	}

	/**
	 * 提交个人信息
	 */
	private final class CompleTask extends AsyncTask<Map<String, String>, Integer, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(compleInfoActivity.this);
			dialog.setMessage("正在提交...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String token = getSharedPreferences("user_info", MODE_PRIVATE).getString("token", "");
			return ConnectServer.postData("http://app.example/updateuserinfo.html?token=" + token,
					params[0], null);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			submitButton.setEnabled(true);
			int errorCode = -1;
			String errorMsg = "连接服务器失败！";
			try {
				JSONObject json = new JSONObject(result);
				errorCode = json.getInt("error_code");
				errorMsg = json.optString("error_msg", errorMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(compleInfoActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			if (errorCode == 0) {
				startActivity(new Intent(compleInfoActivity.this, MainActivity.class));
				finish();
			}
		}
	}
}
