/*
 * Screen that downloads the bulletin XML in a background task and shows each bulletin's title and
 * date in a list. onCreate builds the header and starts BulletinTask. doInBackground turns every
 * bulletin element into a map keyed by the attribute names. onPostExecute binds those maps through
 * a SimpleAdapter, or shows a toast when the fetch failed or came back empty.
 */
package com.Jalvilio.ui.bulletin;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.Constans;
import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.bean.Upgrade;
import com.Jalvilio.util.HttpUtil;
import com.Jalvilio.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 公告：从 BULLETIN_URL 取 <bulletin title date/> 列表显示。
 */
public class BulletinActivity extends Activity {
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bulletin_list_activity);
		SysApplication.getInstance().addActivity(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.bulletin);
		ImageView backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		backHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView = (ListView) findViewById(R.id.bulletin_list);
		// The fetch starts only when Utils.netToast returns false; otherwise the list stays empty.
		if (!Utils.netToast(this)) {
			new BulletinTask().execute();
		}
	}

	private class BulletinTask extends AsyncTask<Void, Void, List<Map<String, String>>> {

		@Override
		protected List<Map<String, String>> doInBackground(Void... params) {
			InputStream is = HttpUtil.getInputStream(Constans.BULLETIN_URL);
			// A null stream is reported the same way as a parse failure, by returning null.
			if (is == null) {
				return null;
			}
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
				NodeList nodes = doc.getElementsByTagName(Upgrade.Nodes.BULLETIN_NODE);
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for (int i = 0, len = nodes.getLength(); i < len; i++) {
					Element e = (Element) nodes.item(i);
					Map<String, String> item = new HashMap<String, String>();
					// getAttribute returns an empty string for a missing attribute, so each map
					// always has both keys.
					item.put(Upgrade.Nodes.ATTRIB_TITLE, e.getAttribute(Upgrade.Nodes.ATTRIB_TITLE));
					item.put(Upgrade.Nodes.ATTRIB_DATE, e.getAttribute(Upgrade.Nodes.ATTRIB_DATE));
					list.add(item);
				}
				return list;
			} catch (Exception e) {
				return null;
			} finally {
				try {
					// Runs on every path after the null check, including parse errors.
					is.close();
				} catch (Exception e) {
				}
			}
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> list) {
			// null means the request or the parsing failed; an empty list means the server sent no
			// bulletins.
			if (list == null) {
				Toast.makeText(BulletinActivity.this, "公告获取失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// Falls through to set the adapter, so the list view still gets an empty adapter.
			if (list.size() == 0) {
				Toast.makeText(BulletinActivity.this, "暂无公告", Toast.LENGTH_SHORT).show();
			}
			// The from keys and the to view ids pair by position: the title goes to
			// bulletin_item_id and the date to bulletin_item_time_id.
			mListView.setAdapter(new SimpleAdapter(BulletinActivity.this, list, R.layout.bulletin_item,
					new String[] { Upgrade.Nodes.ATTRIB_TITLE, Upgrade.Nodes.ATTRIB_DATE },
					new int[] { R.id.bulletin_item_id, R.id.bulletin_item_time_id }));
		}
	}
}
