/*
 * Shows one course, passed in as the serializable Album extra "kcdetail". onCreate fills the
 * header views from the album and loads the cover image through AsyncImageTask. It then requests
 * the album's videos with CousreAsyn, using the token saved in preferences. When that request
 * finishes on the UI thread, the list gets a KcDetailAdapter and the progress bar is hidden. The
 * link text opens the site in a browser.
 */
package com.jalvilio.views.source;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvilio.R;
import com.jalvilio.asyn.CousreAsyn;
import com.jalvilio.utils.ImageService;

import java.util.List;

/**
 * 课程详情
 */
public class SourceDetail extends Activity {

	private Button back;
	private ListView list;
	private KcDetailAdapter adapter;
	private TextView title, teacher, price, buynum, describ, gm_link;
	private ImageView pic;
	private RatingBar rating;
	private ProgressBar pb;
	/**
	 * Read from the "user_info" preferences and null when no token is saved; it is passed to the
	 * video request as is.
	 */
	private String token;
	private long id;

	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_yxt_source_detail);
		pb = (ProgressBar) findViewById(R.id.source_detail_pb);
		gm_link = (TextView) findViewById(R.id.gm_link);
		back = (Button) findViewById(R.id.button_back);
		title = (TextView) findViewById(R.id.kc_name);
		pic = (ImageView) findViewById(R.id.kc_head_picture);
		teacher = (TextView) findViewById(R.id.teacher);
		price = (TextView) findViewById(R.id.price);
		buynum = (TextView) findViewById(R.id.buynum);
		describ = (TextView) findViewById(R.id.decrib);
		rating = (RatingBar) findViewById(R.id.indicator_ratingbar);
		list = (ListView) findViewById(R.id.video_list);
		intent = this.getIntent();
		final Album album = (Album) intent.getSerializableExtra("kcdetail");
		title.setText(album.getName());
		teacher.setText("教师：" + album.getAuthor());
		price.setText("价格：" + album.getPrice() + "元");
		buynum.setText(album.getBuyers_count() + " 人购买");
		rating.setRating(album.getStars());
		// Each HTML tag, matched non-greedily, becomes a line break, so "<p>a</p>b" turns into
		// "\na\nb"; every &nbsp; entity becomes a backspace character.
		String describStr = album.getDescription().replaceAll("<.*?>", "\n").replaceAll("&nbsp;", "\b"); // 去掉所有html元素
		describ.setText(describStr);

		asyncImageLoad(pic, album.getAlbum_url());// 异步加载显示

		SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		token = preferences.getString("token", null);

		id = album.getId();
		(new CousreAsyn(token, 0, 10, id) {

			@Override
			protected void onPostExecute(List<Video> result) {
				super.onPostExecute(result);
				adapter = new KcDetailAdapter(SourceDetail.this, result, album);
				list.setAdapter(adapter);
				pb.setVisibility(View.GONE);
			}
		}).execute();

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gm_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.edu-portal.example";
				// An ACTION_VIEW intent with an http URI lets the system choose an app, normally a
				// browser, to open the page.
				Intent openLink = new Intent(Intent.ACTION_VIEW);
				openLink.setData(Uri.parse(url));
				startActivity(openLink);

			}
		});
	}

	// 异步加载图片
	private void asyncImageLoad(ImageView view, String url) {
		AsyncImageTask task = new AsyncImageTask(view);
		task.execute(url);
	}

	/**
	 * Fetches the cover image URI in the background through ImageService. Any exception there
	 * yields null, and a null result leaves the ImageView unchanged.
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView imageView;

		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri uri = null;
			try {
				uri = ImageService.getImageTest(params[0]);
			} catch (Exception e) {
				uri = null;
				e.printStackTrace();
			}
			return uri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			if ((result != null) && (imageView != null)) {
				imageView.setImageURI(result);
			}
		}
	}
}
