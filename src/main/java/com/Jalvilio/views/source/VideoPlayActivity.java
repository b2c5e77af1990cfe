/*
 * Plays a video either straight from a network path or, for a local file, after restoring it into
 * temp.mp4 under external storage. onCreate reads the "mark" and "video_url" extras. onResume sets
 * up the VideoView and either sets the path directly or runs deciFile on a background task, then
 * sets the temp path when that finishes. onPrepared hides the loading view and starts playback.
 * The temp file is deleted when playback completes or back is pressed.
 */
package com.jalvilio.views.source;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.umeng.analytics.MobclickAgent;
import com.jalvilio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VideoPlayActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "VideoPlayActivity";
	VideoView vv;
	String strPath;
	File file1;
	File file2;
	private String net;

	/**
	 * Cleared by onBackPressed; the copy loop in continueFile stops once it is false.
	 */
	Boolean b = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplay);
		Intent intent = getIntent();
		net = intent.getStringExtra("mark");// 判断是网络路径还是本地路径;
		strPath = intent.getStringExtra("video_url");// 路径
		file1 = new File(strPath);// 加密后文件
		String filepath = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "jalvilio" + File.separator + "DownLoad"
				+ File.separator + "temp.mp4";// 定义解密文件路径
		file2 = new File(filepath);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up in onResume, so the listeners and media controller are attached again, and a
		// local file is restored again, each time the activity returns to the foreground.
		vv = (VideoView) findViewById(R.id.videoplay_videoView);// 获取VideoView控件
		vv.setOnPreparedListener(this);// 播放预处理回调
		MediaController controller = new MediaController(this);
		vv.setMediaController(controller);
		// 视频播放完毕后
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (file2.exists()) {
					file2.delete();
				}
				finish();
			}
		});

		// Only the exact mark "net" counts as a network path; a missing mark or any other value
		// takes the local restore branch.
		if (net != null && net.equals("net")) {
			Log.i(TAG, strPath);
		 	vv.setVideoPath(strPath);//设置路径
			vv.requestFocus();//聚焦
		} else {
			// 创建解密生成文件
			if (!file2.exists()) {
				try {
					file2.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Restoring runs off the UI thread. setVideoPath waits until onPostExecute, so the
			// player opens the file only after deciFile has written and closed it.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					Log.i(TAG, file2.getPath());
					try {
						// 文档还原
						deciFile(file1, file2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// 路径
					vv.setVideoPath(file2.getPath());
					Log.i(TAG, file2.getPath());
				}

			}.execute();

		}
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
 
	}

	protected void GoBack() {
		finish();
	}

	// 文件还原 解密
	private void deciFile(File file, File newfile) throws IOException {
		FileInputStream in = new FileInputStream(file);// 创建从文件中读取数据的FileInputStream
		FileOutputStream out = new FileOutputStream(newfile);// 创建将数据重定向到新的文件中去的FileOutputStream

		int offset = 0;// 读取数据长度
		int length = 0;
		// Each byte of an altered chunk is XORed with this key. XOR with the same value undoes
		// itself, so the same routine both encodes and restores.
		int b = 0x40;

		byte[] buffer = new byte[8 * 1024];// 临时存储空间

		while ((offset = in.read(buffer, 0, buffer.length)) != -1) {// 将数据读入到临时空间中去

			// 前8*1024字节进行解密
			Log.i(TAG, length + "");
			// length counts bytes already written, so chunks are XORed only until 8 KB is reached.
			// With a full first read of 8192 bytes, length becomes 8192 and every later chunk is
			// copied unchanged. A shorter first read lets the next chunk be XORed too.
			if (length < 8 * 1024) {
				// The loop XORs the whole buffer, but only the first offset bytes are written
				// below.
				for (int i = 0; i <= buffer.length - 1; i++) {
					buffer[i] ^= b;
					// 查看文件读取状态
					Log.i(TAG, i + "");
				}
				out.write(buffer, 0, offset);// 写进文件
			} else {
				out.write(buffer, 0, offset);// 剩余部分直接写入文件
			}
			length += offset;
		}

		out.flush();
		in.close();
		out.close();
		Log.i(TAG, "解密完毕");
	}

	// 4*1024*1024之后的部分直接复制
	private void continueFile(File src, File org) throws Exception {
		RandomAccessFile raf_read = new RandomAccessFile(src, "r");
		RandomAccessFile raf_write = new RandomAccessFile(org, "rw");

		// 跳过前4M
		raf_read.skipBytes(4 * 1024 * 1024);
		// Both files are positioned at the same 4 MB mark, so each copied byte lands at the offset
		// it was read from.
		raf_write.seek(4 * 1024 * 1024);
		int offset = 0;// 读取数据长度
		int length = 4 * 1024 * 1024;
		byte[] buffer = new byte[4 * 1024];// 临时存储空间

		while ((offset = raf_read.read(buffer, 0, buffer.length)) != -1) {// 将数据读入到临时空间中去
			if (!b)
				break;
			Log.i(TAG, length + "");
			raf_write.write(buffer, 0, offset);// 写进文件
			length += offset;
		}

		raf_read.close();
		raf_write.close();
	}

	// 当按下返回键时
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removes the restored copy so it does not stay on storage after leaving the screen.
		file2.delete();
		b = false;
	}

	//视频准备完毕后
	@Override
	public void onPrepared(MediaPlayer mp) {
		findViewById(R.id.play_loading).setVisibility(View.INVISIBLE);
		vv.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
}
