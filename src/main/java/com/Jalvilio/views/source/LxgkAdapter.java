/*
 * Shows one row per record read from the liXianShiPin table of a local SQLite database, and
 * starts, pauses and queues the download of each row's file. getData loads the rows into list, and
 * getView inflates a fresh row for each position. init then stores that row's widgets in static
 * maps keyed by the row's url, so progress messages from download threads can find them later.
 * Download threads post messages to handler, which updates the bar and the size text and writes
 * jindu, daxiao and zhuangtai back to the table. The table is the shared state: click listeners
 * and the handler write zhuangtai, and initView reads it to choose which widgets are visible.
 */
package com.jalvilio.views.source;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilio.R;
import com.jalvilio.utils.Constants;
import com.jalvilio.utils.DBUtil;
import com.jalvilio.utils.ImageService;
import com.jalvilio.utils.MoreCoinDBHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LxgkAdapter extends BaseAdapter{
	private static final String TAG = "BaseAdapter"; 
	List<LxgkVideo> list = new ArrayList<LxgkVideo>();
	UIsourceActivity activity = null;
	/**
	 * These static maps are keyed by a row's url, the same value stored in the play_url column.
	 * They are shared by every adapter instance, and each bind of a row overwrites that url's
	 * entries with the widgets just inflated.
	 */
	private static Map<String,ProgressBar> ProgressBars = new HashMap<String,ProgressBar>();
	private static Map<String,TextView> ProgressTexts = new HashMap<String,TextView>();
	private static Map<String,TextView> LoadingTexts = new HashMap<String,TextView>();
	private static Map<String,ImageButton> DownPauseButtons = new HashMap<String,ImageButton>();
	private static Map<String,ImageButton> DownWaringButtons = new HashMap<String,ImageButton>();
	private static Map<String,TextView> DownJinDu = new HashMap<String,TextView>();
	/**
	 * Holds the FileDownloader last started for each url, so pauseVideo, deletVideo and case 3 of
	 * the handler can call killThread on it.
	 */
	private static Map<String,FileDownloader> Loader = new HashMap<String,FileDownloader>();
	/**
	 * Hold the time in milliseconds of the last click on a row's pause button and on its zhuangtai
	 * text. init resets both to 0L on every bind, and this also guarantees that the unboxing get
	 * calls in the listeners find an entry.
	 */
	private static Map<String,Long> Pause_start = new HashMap<String,Long>();
	private static Map<String,Long> Zhuangtai_start = new HashMap<String,Long>();
	/**
	 * These fields are scratch slots reused by init, initView, listen and handler, and they point
	 * at whichever row was handled last. For that reason, code that must reach a specific row
	 * looks its widgets up in the maps by url.
	 */
	ImageView headPicture;
	TextView name;
	TextView jishu;
	ImageButton btn_pause;
	ImageButton btn_waiting;
	ProgressBar progressBar;
	TextView zhuangtai;
	TextView xiazaijindu;
	TextView jindu;
	LayoutInflater inflater = null;
	public LxgkAdapter(UIsourceActivity activity){
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		getData();
	}
	/**
	 * Rebuilds list from the table by column index: 1 is the album url, 2 the name, 3 the id, 6
	 * zhuangtai and 7 the url. The id column is parsed as an int, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public void getData() {
		list.clear();
		MoreCoinDBHelper helper = new MoreCoinDBHelper(activity, Constants.DB_NAME,  
				null, Constants.DB_VERSION);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = DBUtil.selectData(db, "liXianShiPin", null);
		while(cursor.moveToNext()){
			String name = cursor.getString(2);
			String url = cursor.getString(7);
			String zhuangtai = cursor.getString(6);
			String album_url = cursor.getString(1);
			int id = Integer.parseInt(cursor.getString(3));
			list.add(new LxgkVideo(id,0,name,url,zhuangtai,album_url));
		}
		cursor.close();
		db.close();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * The adapter hands out neither items nor ids, so callers that need a row's data index list
	 * directly.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so each bind gets
		// its own widgets, which init then registers under the row's url.
		convertView = inflater.inflate(R.layout.views_lj_source_lxgk, null);
		init(convertView, position);
		return convertView;
	}
	
	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String sqlEscape(String value) {
		// Doubling single quotes lets a value sit inside a quoted SQL literal: a'b becomes a''b
		// inside the quotes. A null value stays null, and string concatenation then inserts the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Runs on a new thread. It reads the row's downLoadPath, and if that is null or empty it uses
	 * path itself as the source, saves it as downLoadPath and marks the row ZHUANGTAI_DOWNLOADING.
	 * If no row matches, url stays null and is passed to FileDownloader as it is.
	 */
	private void download(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MoreCoinDBHelper helper = new MoreCoinDBHelper(activity, Constants.DB_NAME,  
						null, Constants.DB_VERSION);
				SQLiteDatabase db = helper.getWritableDatabase();
				String where = "play_url='" + sqlEscape(path) +"'";
				Cursor cursor = DBUtil.selectData(db, "liXianShiPin",new String[]{"downLoadPath"},where);
				String downLoadPath = Environment.getExternalStorageDirectory().getPath()+"/jalvilio/DownLoad";
				String url = null;
				if(cursor.moveToNext()){
					if(cursor.getString(0)==null || cursor.getString(0).equals("")){
						url = path;
						ContentValues values = new ContentValues();
						values.put("downLoadPath", url);
						values.put("zhuangtai", Constants.ZHUANGTAI_DOWNLOADING);
						DBUtil.updateTable(db, "liXianShiPin", values, where);
						cursor.close();
						db.close();
					}else{
						url = cursor.getString(0);
						cursor.close();
						db.close();
					}
				}
				// Registering the loader replaces any earlier loader for the same path, so a later
				// killThread reaches only the newest thread.
				FileDownloader loader = new FileDownloader(activity, path,url,downLoadPath,1);
				Loader.put(path, loader);
				try {
					// onDownloadSize is called on the download thread, so the size, the url and
					// the loader's total file size are packed into a message with what 1. The
					// handler then applies them on its own looper.
					loader.download(new DownloadProgressListener() {
						@Override
						public void onDownloadSize(int size) {
							Message msg = new Message();
							msg.what = 1;
							msg.getData().putInt("size", size);
							msg.getData().putString("url", path);
							msg.getData().putInt("max", loader.getFileSize());
							handler.sendMessage(msg);
						}
					});
				} catch (final Exception e) {
					// A failed download posts what -1. The handler's switch has no case for -1, so
					// the message changes nothing.
					handler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}
	/**
	 * 初始化资源
	 */
	private void init(View convertView,int position) {
		final LxgkVideo bean = list.get(position);
		final String key = bean.url;
		//数据库中动态更新position值
		MoreCoinDBHelper helper3 = new MoreCoinDBHelper(activity,null);
		SQLiteDatabase db3 = helper3.getWritableDatabase();
		ContentValues values1 = new ContentValues();
		values1.put("position", position+"");
		String where1 ="play_url='" + sqlEscape(key) + "'";
		DBUtil.updateTable(db3, "liXianShiPin", values1, where1);
		db3.close();
		headPicture = (ImageView) convertView.findViewById(R.id.lxgk_head_picture);
		// Opens the player only when the row's zhuangtai equals ZHUANGTAI_COMPLETE; any other
		// stored state shows a toast instead. The local path is built from the downLoadPath
		// column.
		headPicture.setOnClickListener(new View.OnClickListener() {
			String mkey = key;
			@Override
			public void onClick(View v) {
				MoreCoinDBHelper helper3 = new MoreCoinDBHelper(activity,null);
				SQLiteDatabase db3 = helper3.getWritableDatabase();
				String where ="play_url='" + sqlEscape(mkey) + "'";
				Cursor cursor = DBUtil.selectData(db3, "liXianShiPin", new String[]{"zhuangtai"},where);
				if(cursor.moveToNext()){
					if(Constants.ZHUANGTAI_COMPLETE.equals(cursor.getString(0))){
						MoreCoinDBHelper helper = new MoreCoinDBHelper(activity, Constants.DB_NAME,  
								null, Constants.DB_VERSION);
						SQLiteDatabase db = helper.getWritableDatabase();
						String where1 = "play_url='" + sqlEscape(key) + "'";
						Cursor cursor1 = DBUtil.selectData(db, "liXianShiPin",new String[]{"downLoadPath"},where1);
						String md5Key = null;
						if(cursor1.moveToNext()){
							md5Key = cursor1.getString(0);
						}
						db.close();
						String downPath = Environment.getExternalStorageDirectory().getPath()+"/jalvilio/DownLoad/";
				        // The local file is the download directory plus the last path segment of
				        // downLoadPath. For example, ".../x/clip.mp4" becomes
				        // "<external>/jalvilio/DownLoad/clip.mp4".
				        String url = downPath + md5Key.substring(md5Key.lastIndexOf("/") + 1);
					    File file = new File(url);
					    // When the file is missing, the row is deleted through both helpers, the
					    // list is reloaded and the activity's adapter is told to redraw.
					    if(!file.exists()){
					    	Toast.makeText(activity, "文件不存在", Toast.LENGTH_SHORT).show();
					    	DBUtil.deleteTable(db3, "liXianShiPin", where1);
					    	MoreCoinDBHelper helper1 = new MoreCoinDBHelper(activity, Constants.DB_NAME,  
									null, Constants.DB_VERSION);
					    	SQLiteDatabase db1 = helper1.getReadableDatabase();
					    	DBUtil.deleteTable(db1, "liXianShiPin", where1);
							getData();
							activity.lxgkAdapter.notifyDataSetChanged();
							return;
					    }
					    Intent intent = new Intent(activity,VideoPlayActivity.class);
				        //如果是本地文件，不需要给出标记
				        intent.putExtra("mark", "");
				        intent.putExtra("video_url", url);
				        activity.startActivityForResult(intent, 0);
					}else{
						Toast.makeText(activity, "下载未完成，不能观看", Toast.LENGTH_SHORT).show();
					}
				}
				cursor.close();
				db3.close();
			}
		});
		name = (TextView) convertView.findViewById(R.id.lxgk_kc_name);
		jishu = (TextView) convertView.findViewById(R.id.lxgk_kc_jishu);
		
		btn_pause = (ImageButton) convertView.findViewById(R.id.lxgk_zanting);
		btn_pause.setFocusable(false);
		btn_waiting = (ImageButton) convertView.findViewById(R.id.lxgk_dengdai);
		btn_waiting.setFocusable(false);
		progressBar = (ProgressBar) convertView.findViewById(R.id.lxgk_pro_bar);
		zhuangtai = (TextView) convertView.findViewById(R.id.lxgk_zhuangtai);
		xiazaijindu = (TextView) convertView.findViewById(R.id.lxkc_jindu);
		
		name.setText(bean.getName());
		// The episode label is one more than the stored id, so an id of 0 shows as 第1集.
		jishu.setText("第"+(bean.getId()+1)+"集");
		// The image loads on an AsyncTask and is set on this row's ImageView when the task
		// finishes.
		asyncImageLoad(headPicture, bean.album_url);
		
		// The maps must be filled before initView and listen run, because both look the widgets up
		// by key.
		ProgressBars.put(key, progressBar);
		ProgressTexts.put(key, xiazaijindu);
		LoadingTexts.put(key, zhuangtai);
		DownPauseButtons.put(key, btn_pause);
		DownWaringButtons.put(key, btn_waiting);
		DownJinDu.put(key, xiazaijindu);
		Pause_start.put(key, 0L);
		Zhuangtai_start.put(key, 0L);
		
		initView(key);
		listen(key);
	}
	/**
	 * 根据下载状态初始化ui界面
	 * @param key
	 */
	private void initView(final String key) {
		// Reads jindu and daxiao as ints (a non-numeric value throws), then re-reads zhuangtai
		// through the second helper and branches on it. A null zhuangtai returns early and leaves
		// the row as inflated.
		MoreCoinDBHelper helper = new MoreCoinDBHelper(activity, Constants.DB_NAME,  
				null, Constants.DB_VERSION);
		SQLiteDatabase db = helper.getReadableDatabase();
		String where ="play_url='" + sqlEscape(key) + "'";
		Cursor cursor = DBUtil.selectData(db, "liXianShiPin", new String[]{"jindu","zhuangtai","daxiao"},where);
		if(cursor.moveToNext()){
			progressBar = ProgressBars.get(key);
			xiazaijindu = ProgressTexts.get(key);
			zhuangtai = LoadingTexts.get(key);
			btn_pause = DownPauseButtons.get(key);
			btn_waiting = DownWaringButtons.get(key);
			xiazaijindu = DownJinDu.get(key);
			
			int pro = Integer.parseInt(cursor.getString(0));
			int max = Integer.parseInt(cursor.getString(2));
			cursor.close();
			db.close();
			
			MoreCoinDBHelper helper3 = new MoreCoinDBHelper(activity,null);
			SQLiteDatabase db3 = helper3.getWritableDatabase();
			Cursor cursor3 = DBUtil.selectData(db3, "liXianShiPin", new String[]{"zhuangtai"},where);
			String zt = null;
			if(cursor3.moveToNext()){
				zt = cursor3.getString(0);
				if(zt==null){
					cursor3.close();
					db3.close();
					return;
				}
			}
			db3.close();
			cursor3.close();
			// COMPLETE shows only the total size, e.g. a max of 5242880 gives "5.00M". WAITING
			// shows the bar and the waiting button but leaves the text unset. PAUSE shows the bar,
			// "done/totalM" and the pause button. DOWNLOADING shows the bar, the text and the
			// zhuangtai view. Any other value leaves the inflated defaults.
			if(zt.equals(Constants.ZHUANGTAI_COMPLETE)){//成功
				progressBar.setVisibility(View.GONE);
				xiazaijindu.setVisibility(View.VISIBLE);
				zhuangtai.setVisibility(View.GONE);
				btn_pause.setVisibility(View.GONE);
				btn_waiting.setVisibility(View.GONE);
				xiazaijindu.setText(KB_M(max)+"M");
			}else if(zt.equals(Constants.ZHUANGTAI_DOWNWAITING)){//等待
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(max);
				progressBar.setProgress(pro);
				xiazaijindu.setVisibility(View.VISIBLE);
				zhuangtai.setVisibility(View.GONE);
				btn_pause.setVisibility(View.GONE);
				btn_waiting.setVisibility(View.VISIBLE);
			}else if(zt.equals(Constants.ZHUANGTAI_DOWNPAUSE)){//暂停
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(max);
				progressBar.setProgress(pro);
				xiazaijindu.setVisibility(View.VISIBLE);
				xiazaijindu.setText(KB_M(pro)+"M/"+KB_M(max)+"M");
				zhuangtai.setVisibility(View.GONE);
				btn_pause.setVisibility(View.VISIBLE);
				btn_waiting.setVisibility(View.GONE);
			}else if(zt.equals(Constants.ZHUANGTAI_DOWNLOADING)){//下载中
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(max);
				progressBar.setProgress(pro);
				xiazaijindu.setVisibility(View.VISIBLE);
				xiazaijindu.setText(KB_M(pro)+"M/"+KB_M(max)+"M");
				zhuangtai.setVisibility(View.VISIBLE);
				btn_pause.setVisibility(View.GONE);
				btn_waiting.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * 设置各种监听事件
	 * @param key
	 */
	private void listen(final String key) {
		// Each listener copies key and the current widgets into its own fields in an instance
		// initializer. This is needed because the shared fields are overwritten by the next bind.
		progressBar = ProgressBars.get(key);
		xiazaijindu = ProgressTexts.get(key);
		zhuangtai = LoadingTexts.get(key);
		btn_pause = DownPauseButtons.get(key);
		btn_waiting = DownWaringButtons.get(key);
		xiazaijindu = DownJinDu.get(key);
		/**
		 * 下载中的暂停监听事件
		 */
		btn_pause.setOnClickListener(new View.OnClickListener() {
			private String mkey;
			ImageButton mbtn_pause;
			{
				mkey = key;
				mbtn_pause = btn_pause;
			}
			@Override
			public void onClick(View v) {
				Long currentTime = System.currentTimeMillis(); 
				Pause_start.put(mkey, currentTime);
				// The click is refused if the zhuangtai text was clicked within 5000 ms in either
				// direction. For example, a text click at 10000 and a pause click at 13000 differ
				// by 3000, so a toast is shown and nothing starts.
				if(Math.abs(Zhuangtai_start.get(mkey)-currentTime)<5000){
					Toast.makeText(activity, "您的操作太频繁了,请稍后点击", Toast.LENGTH_SHORT).show();
				}else{
					download(mkey);
					MoreCoinDBHelper helper3 = new MoreCoinDBHelper(activity,null);
					SQLiteDatabase db3 = helper3.getWritableDatabase();
					ContentValues values1 = new ContentValues();
					values1.put("zhuangtai", Constants.ZHUANGTAI_DOWNLOADING);
					String where1 ="play_url='" + sqlEscape(mkey) + "'";
					DBUtil.updateTable(db3, "liXianShiPin", values1, where1);
					LoadingTexts.get(mkey).setVisibility(View.VISIBLE);
					DownPauseButtons.get(mkey).setVisibility(View.GONE);
					db3.close();
				}
			}

		});
		/**
		 * 排队中的等待监听事件
		 */
		btn_waiting.setOnClickListener(new View.OnClickListener() {
			String mkey;
			ImageButton mbtn_waiting;
			ImageButton mbtn_pause;
			{
				mkey = key;
				mbtn_waiting = btn_waiting;
				mbtn_pause = btn_pause;
			}
			@Override
			public void onClick(View v) {
				mbtn_waiting.setVisibility(View.GONE);
				mbtn_pause.setVisibility(View.VISIBLE);
				MoreCoinDBHelper helper3 = new MoreCoinDBHelper(activity,null);
				SQLiteDatabase db3 = helper3.getWritableDatabase();
				ContentValues values1 = new ContentValues();
				values1.put("zhuangtai", Constants.ZHUANGTAI_DOWNPAUSE);
				String where1 ="play_url='" + sqlEscape(mkey) + "'";
				DBUtil.updateTable(db3, "liXianShiPin", values1, where1);
				db3.close();
			}
			
		});
		/**
		 * 下载中的文本监听事件
		 */
		zhuangtai.setOnClickListener(new View.OnClickListener() {
			private String mkey;
			private TextView mzhuangtai;
			private ImageButton mbtn_pause;
			{
				mkey = key;
				mzhuangtai = zhuangtai;
				mbtn_pause = btn_pause;
			}
			@Override
			public void onClick(View v) {
				Long currentTime = System.currentTimeMillis(); 
				Zhuangtai_start.put(mkey, currentTime);
				if(Math.abs(Pause_start.get(mkey)-currentTime)<5000){
					Toast.makeText(activity, "您的操作太频繁了,请稍后点击", Toast.LENGTH_SHORT).show();
				}else{
					pauseVideo(mkey);
					MoreCoinDBHelper helper3 = new MoreCoinDBHelper(activity,null);
					SQLiteDatabase db3 = helper3.getWritableDatabase();
					ContentValues values1 = new ContentValues();
					values1.put("zhuangtai", Constants.ZHUANGTAI_DOWNPAUSE);
					String where1 ="play_url='" + sqlEscape(mkey) + "'";
					DBUtil.updateTable(db3, "liXianShiPin", values1, where1);
					db3.close();
					mzhuangtai.setVisibility(View.GONE);
					mbtn_pause.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so
	 * messages from download threads are handled there.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
					String path = msg.getData().getString("url");
					progressBar = ProgressBars.get(path);
					xiazaijindu = ProgressTexts.get(path);
					// A row that is not currently bound has no view in the maps. A detached
					// horizontal (determinate) bar takes the update instead, so progress and
					// completion are still stored without a null dereference.
					if(progressBar==null){
						// A horizontal style is needed because setMax and setProgress only track
						// values on a determinate bar, and the completion check below reads them
						// back.
						progressBar= new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
					}
					if(xiazaijindu==null){
						xiazaijindu= new TextView(activity);
					}
					int pgs = msg.getData().getInt("size");
					int max = msg.getData().getInt("max");
					// Setting max before progress matters because ProgressBar clamps progress to
					// the current max. With an old max of 100 and a new size of 5000, reversing
					// the order would store 100.
					progressBar.setMax(max);
					progressBar.setProgress(pgs);
					xiazaijindu.setText(KB_M(pgs)+"M/"+KB_M(max)+"M");
					
					MoreCoinDBHelper helper = new MoreCoinDBHelper(activity, Constants.DB_NAME,  
							null, Constants.DB_VERSION);
					SQLiteDatabase db = helper.getWritableDatabase();
					String where = "play_url='" + sqlEscape(path) +"'";
					ContentValues values = new ContentValues();
					values.put("jindu", pgs);
					values.put("daxiao", max);
					// Completion means progress has reached max. Only zhuangtai is then set to
					// "0", and initView redraws the row from the database if it is bound (an
					// unbound row draws itself from the database when it is next shown).
					if(progressBar.getProgress()==progressBar.getMax()){
						Toast.makeText(activity, "下载成功", Toast.LENGTH_LONG).show();
						MoreCoinDBHelper helper3 = new MoreCoinDBHelper(activity,null);
						SQLiteDatabase db3 = helper3.getWritableDatabase();
						ContentValues values3 = new ContentValues();
						values3.put("zhuangtai", Constants.ZHUANGTAI_COMPLETE);
						DBUtil.updateTable(db3, "liXianShiPin", values3, where);
						db3.close();
						if(ProgressBars.get(path)!=null) initView(path);
					}else{
						DBUtil.updateTable(db, "liXianShiPin", values, where);
					}
					db.close();
				break;
				// Kills every loader whose url appears in the table, including path1's own. It
				// then moves every other row in ZHUANGTAI_DOWNLOADING to ZHUANGTAI_DOWNWAITING and
				// restarts path1 alone.
				case 3:
					//当点击一个开始下载时，把其他的状态是1的全部停止
					String path1 = msg.getData().getString("url");
					MoreCoinDBHelper helper3 = new MoreCoinDBHelper(activity,null);
					SQLiteDatabase db3 = helper3.getWritableDatabase();
					Cursor cursor = DBUtil.selectData(db3, "liXianShiPin", new String[]{"play_url"});
					while(cursor.moveToNext()){
						String mpath = cursor.getString(0);
						if(Loader.get(mpath)!=null){
							Loader.get(mpath).killThread();
						}
					}
					String where11 = "play_url!='" + sqlEscape(path1) +"'and zhuangtai='"+Constants.ZHUANGTAI_DOWNLOADING+"'";
					ContentValues values1 = new ContentValues();
					values1.put("zhuangtai", Constants.ZHUANGTAI_DOWNWAITING);
					DBUtil.updateTable(db3, "liXianShiPin", values1, where11);
					cursor.close();
					db3.close();
					download(path1);
				break;
			}
		}
	};
	
	private void asyncImageLoad(ImageView imageView,String path){
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(new String[]{path});
	}
	/**
     * 内部类继承AsyncTask，实现其doInBackgroud方法
     * 以及onPostExecute方法将结果绘制到ImageView中
     */
    private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
        private ImageView imageView;
        public AsyncImageTask(ImageView imageView){
        	this.imageView = imageView;
        }
		@Override
		protected Uri doInBackground(String... params) {
			Uri imageTest = null;
			try {
				imageTest = ImageService.getImageTest(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageTest;
		}
		@Override
        protected void onPostExecute(Uri result) {
			if(result!=null){
				if(imageView!=null){
					imageView.setImageURI(result);
				}
			}
        }
    }		
    /**
     * Divides by 1024 twice and formats with two decimals and at least one integer digit: 1572864
     * gives "1.50" and 0 gives "0.00". DecimalFormat uses the default locale's symbols, so the
     * separator may be a comma.
     */
    public String KB_M(int kb){
		DecimalFormat df = new DecimalFormat("#0.00");
		return df.format((double)kb/1024/1024);
    }
    /**
     * Only stops the thread; the caller is the one that writes the new zhuangtai.
     */
    public void pauseVideo(String path){
    	FileDownloader loader = Loader.get(path);
    	if(loader!=null){
    		loader.killThread();
    	}
    }
    
    /**
     * Stops any loader for path and deletes the filedownlog rows whose downpath equals path, using
     * a bound argument. The liXianShiPin row is left as it is.
     */
    public void deletVideo(String path){
    	FileDownloader loader = Loader.get(path);
		if(loader!=null){
			loader.killThread();
		}
		MoreCoinDBHelper openHelper = new MoreCoinDBHelper(activity);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from filedownlog where downpath=?",
				new Object[] { path });
		db.close();
    }
    /**
     * Copies srcFile to orgFile in 16 KiB chunks, swapping the first and last byte of each read
     * that fills the whole buffer. With a 40000-byte file, reads of 16384, 16384 and 7232 bytes
     * are written, the first two with their bytes swapped, and then read returns -1.
     */
    public void analysisFile(File srcFile,File orgFile){
		try {
			int length = (int)srcFile.length();
			int copySize = 1024*16;
			byte[] buf = new byte[copySize];
			int alreadyRec = 0;
			int size = 0;
			RandomAccessFile raf_r = new RandomAccessFile(srcFile, "r");
			RandomAccessFile raf_w = new RandomAccessFile(orgFile, "rw");
			raf_r.skipBytes(0);
			raf_w.skipBytes(0);
			// Each pass writes the buffer from the previous read and then reads the next one, so
			// the first pass writes nothing (size is 0). The loop ends once read returns -1.
			while ((alreadyRec <= length) && (size != -1)) {
				alreadyRec += size;
				if(size == copySize)
				{
				//刚好为copysize时,加密方法为交换第1位和最后一位
					byte temp = buf[0];
					buf[0] = buf[copySize-1];
					buf[copySize-1] = temp;
				}
				if(size != 0)
					raf_w.write(buf,0,size);
				size = raf_r.read(buf);
				System.out.println("---");
			}
			raf_w.close();
			raf_r.close();
			System.out.println("总共:" + srcFile.length() + " 文件:" + srcFile.getName()
					+ "从:" + 0 + "开始加密--大小:" + length + "  加密地址为:" + orgFile.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
