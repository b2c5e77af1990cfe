/*
 * Question-and-answer chat screen backed by the chat table through ChatManager. A sent message is
 * stored locally as type 1 and shown at once. QuestionTask then posts it to QUESTION_URL with the
 * user's credentials and the local row id. On success, ChatTask runs to pull replies; on failure,
 * the local row is deleted. Every change ends in refresh, which reloads the whole table into a new
 * ChatAdapter that puts the user's own messages on the right and others on the left.
 */
package com.Jalvilio.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Jalvilio.Constans;
import com.Jalvilio.R;
import com.Jalvilio.SysApplication;
import com.Jalvilio.Upgrade.ChatTask;
import com.Jalvilio.bean.Chat;
import com.Jalvilio.manager.ChatManager;
import com.Jalvilio.util.DateUtil;
import com.Jalvilio.util.HttpUtil;
import com.Jalvilio.util.Utils;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 在线答疑：自己的提问（type 1）发到 QUESTION_URL，老师的回复（type 0）由 ChatTask 取回，都存在 chat 表。
 */
public class ChatActivity extends Activity {
	private ListView mListView;
	private EditText mEditText;
	private ChatManager chatManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_activity);
		SysApplication.getInstance().addActivity(this);
		chatManager = new ChatManager(this);
		mListView = (ListView) findViewById(R.id.listview);
		mEditText = (EditText) findViewById(R.id.et_sendmessage);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		// Shows what is stored locally first, then fetches replies and refreshes again when they
		// arrive.
		refresh();
		fetchAnswers();
	}

	private void refresh() {
		List<Chat> list = chatManager.list();
		// A new adapter is built on every refresh, so the list always matches the table; selecting
		// the last row scrolls to the newest message.
		mListView.setAdapter(new ChatAdapter(this, list));
		mListView.setSelection(list.size() - 1);
	}

	/** 取回老师的回复，完成后刷新列表。 */
	private void fetchAnswers() {
		// onPostExecute runs on the UI thread after ChatTask finishes, so the list is reloaded
		// from the table at that point.
		new ChatTask(this) {
			@Override
			protected void onPostExecute(Void result) {
				refresh();
			}
		}.execute();
	}

	private void send() {
		// Surrounding whitespace is trimmed, so a message of only spaces counts as empty.
		String content = mEditText.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
			return;
		}
		if (Utils.netToast(this)) {
			return;
		}
		Chat chat = new Chat();
		chat.setName(SysApplication.getUserName());
		chat.setContent(content);
		chat.setType(1);
		chat.setPhoto("");
		chat.setDate(System.currentTimeMillis());
		// Saved before sending so it appears at once. The returned id is sent to the server and
		// lets a failed send remove exactly this row.
		long id = chatManager.add(chat);
		mEditText.setText("");
		refresh();
		new QuestionTask(id, content).execute();
	}

	/** 把提问发到 QUESTION_URL；失败时删掉本地这条提问。 */
	private class QuestionTask extends AsyncTask<Void, Void, Boolean> {
		private final long id;
		private final String content;

		QuestionTask(long id, String content) {
			this.id = id;
			this.content = content;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			InputStream is = null;
			try {
				// Name and password go through String.valueOf, so a null value is sent as the text
				// null. All three texts are URL-encoded as UTF-8, and the id is the last format
				// argument.
				String url = String.format(Constans.QUESTION_URL,
						URLEncoder.encode(String.valueOf(SysApplication.getUserName()), "UTF-8"),
						URLEncoder.encode(String.valueOf(SysApplication.getPassWord()), "UTF-8"),
						URLEncoder.encode(content, "UTF-8"), id);
				is = HttpUtil.getInputStream(url);
				if (is == null) {
					return false;
				}
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
				NodeList nodes = doc.getElementsByTagName("SUCCESS");
				// Success needs the first SUCCESS element to have a value attribute of 1. A
				// missing element, any other value, a null stream or any exception all count as
				// failure.
				return nodes.getLength() > 0
						&& "1".equals(((Element) nodes.item(0)).getAttribute("value"));
			} catch (Exception e) {
				return false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok) {
				fetchAnswers();
			} else {
				// Removes the local copy so an unsent message does not stay in the list.
				chatManager.delete(id);
				refresh();
				Toast.makeText(ChatActivity.this, "发送失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static class ChatAdapter extends BaseAdapter {
		private final List<Chat> list;
		private final LayoutInflater mInflater;

		ChatAdapter(Context context, List<Chat> list) {
			this.list = list;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Chat getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the list recycle left and right layouts separately.
			return 2;
		}

		// 0 老师（左），1 自己（右）
		@Override
		public int getItemViewType(int position) {
			return isMine(getItem(position)) ? 1 : 0;
		}

		private static boolean isMine(Chat chat) {
			return chat.getType() == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Chat chat = getItem(position);
			// A recycled view always has the same type as this item, so the layout only needs
			// choosing when inflating.
			if (convertView == null) {
				convertView = mInflater.inflate(isMine(chat) ? R.layout.chatting_item_msg_text_right
						: R.layout.chatting_item_msg_text_left, null);
			}
			((TextView) convertView.findViewById(R.id.tv_sendtime))
					.setText(DateUtil.toString(new Date(chat.getDate()), null));
			((TextView) convertView.findViewById(R.id.tv_username)).setText(chat.getName());
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(chat.getContent());
			ImageView photo = (ImageView) convertView.findViewById(R.id.iv_chatcontent);
			// Own messages are stored with an empty photo, so the image is hidden for them; a
			// non-empty value is loaded as a file path.
			if (chat.getPhoto() != null && chat.getPhoto().length() > 0) {
				photo.setVisibility(View.VISIBLE);
				photo.setImageDrawable(android.graphics.drawable.Drawable.createFromPath(chat.getPhoto()));
			} else {
				photo.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
