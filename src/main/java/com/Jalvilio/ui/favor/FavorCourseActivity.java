/*
 * Lists the lessons whose favor column is 1 and plays the one tapped. onResume reloads ids and
 * names in one pass, so position i in the list always maps to ids[i]. play looks up the stored
 * file path, records the lesson as playing and passes the path to DecryptTask. DecryptTask
 * decrypts on a background thread and then opens VideoPlayerActivity with the resulting uri.
 */
package com.Jalvilio.ui.favor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.manager.LessonManager;
import com.Jalvilio.video.MyVideoDec;
import com.cyvanix.videoplayer.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏：播放器里收藏的课时（lesson.favor = 1），点击播放已下载的课件。
 */
public class FavorCourseActivity extends Activity {
	private ListView mListView;
	private LessonManager lessonManager;
	/**
	 * Lesson ids in the same order as the adapter's names; the item click reads it by row
	 * position.
	 */
	private final List<Integer> ids = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favor_activity);
		SysApplication.getInstance().addActivity(this);
		lessonManager = new LessonManager(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.favor);
		ImageView backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		backHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView = (ListView) findViewById(R.id.favor_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(ids.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, not once in onCreate, so the list matches the favor column each
		// time the screen comes back.
		ids.clear();
		List<String> names = new ArrayList<String>();
		SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT _id, name FROM lesson WHERE favor = ? ORDER BY sort_order",
				new String[] { "1" });
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
			names.add(cursor.getString(1));
		}
		cursor.close();
		db.close();
		// An empty result still installs an empty adapter, which replaces any rows from an earlier
		// resume.
		if (names.size() == 0) {
			Toast.makeText(this, "暂无收藏课程", Toast.LENGTH_SHORT).show();
		}
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.single_text_item, names));
	}

	private void play(int id) {
		String uri = lessonManager.getFilePathName(id);
		// A null path means there is no playable file, so nothing is decrypted and the player is
		// not started.
		if (uri == null) {
			Toast.makeText(this, "课件已被删除或正在下载", Toast.LENGTH_SHORT).show();
			return;
		}
		EastStudy.PLAYING_LESSON_ID = id;
		new DecryptTask().execute(uri);
	}

	private class DecryptTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				return new MyVideoDec(FavorCourseActivity.this).DecryptVideo(params[0]);
			} catch (Exception e) {
				// Any decryption error becomes an empty string, and onPostExecute reports an empty
				// string as deleted courseware.
				return "";
			}
		}

		@Override
		protected void onPostExecute(String uri) {
			if (uri.equals("")) {
				Toast.makeText(FavorCourseActivity.this, "该课件已被删除！", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(FavorCourseActivity.this, VideoPlayerActivity.class);
			intent.putExtra(EastStudy.PLAYING_URI, uri);
			startActivity(intent);
		}
	}
}
