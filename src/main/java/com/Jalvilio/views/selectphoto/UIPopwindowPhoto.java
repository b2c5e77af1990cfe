/*
 * Lets the user pick a picture by taking one with the camera (request code 0), by choosing one in
 * a content picker (request code 1), or cancel. Either way onActivityResult gets a Bitmap and
 * writes it as a full-quality JPEG into a MyWeiBo folder on external storage under a time-stamped
 * name. It then puts that file path in a "data" extra through returnPath. finish() at the end of
 * onActivityResult closes the screen, and the caller sees RESULT_OK with the path only if a save
 * succeeded, since setResult is called nowhere else.
 */
package com.jalvilio.views.selectphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jalvilio.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class UIPopwindowPhoto extends Activity implements
		android.view.View.OnClickListener {

	private Button buttonPhoto = null;
	private Button buttonXiangce = null;
	private Button buttonCancel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.views_lgl_popwindow_selectphotomode);

		// Must run before the listeners are set, because the button fields stay null until
		// findViews assigns them.
		findViews();
		buttonXiangce.setOnClickListener(this);
		buttonPhoto.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
	}

	private void findViews() {

		buttonXiangce = (Button) findViewById(R.id.selectphotomode_xiangce);
		buttonPhoto = (Button) findViewById(R.id.selectphotomode_photo);
		buttonCancel = (Button) findViewById(R.id.selectphotomode_cancel);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.selectphotomode_photo:
			// Without an output Uri extra, the camera app returns a small Bitmap in the result's
			// "data" extra, which onActivityResult reads.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, 0);
			break;
		case R.id.selectphotomode_xiangce:
			// Opens any app that can supply an openable image; the crop extras ask it for a square
			// 1:1 crop of 80 by 80 returned inline through "return-data".
			Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
			intent1.addCategory(Intent.CATEGORY_OPENABLE);
			intent1.setType("image/*");
			intent1.putExtra("crop", "true");
			intent1.putExtra("aspectX", 1);
			intent1.putExtra("aspectY", 1);
			intent1.putExtra("outputX", 80);
			intent1.putExtra("outputY", 80);
			intent1.putExtra("return-data", true);
			startActivityForResult(intent1, 1);
			break;
		case R.id.selectphotomode_cancel:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Request code 0 is the camera result started in onClick; a cancelled capture skips the
		// save and goes straight to finish().
		if(requestCode == 0) {
		
			if (resultCode == RESULT_OK){
				// 取出拍照得到的图片并保存到SD卡
				Bitmap bitmap = (Bitmap)data.getExtras().get("data");
				ThumbnailUtils.extractThumbnail(bitmap, 30, 50);
				
				// Writing needs mounted storage; otherwise the method returns here, before both
				// setResult and finish().
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return;
				}
				
				String sdcarpath1 = Environment.getExternalStorageDirectory().toString();
				Log.i("sdcard Dir", sdcarpath1);
				
		    	DateFormat mformat = new android.text.format.DateFormat();
		    	// The name is month, day, 12-hour clock hour, minute and second plus .jpg, so two
		    	// saves in the same second get the same name and the later FileOutputStream
		    	// replaces the earlier file.
		    	String filename = String.valueOf(mformat.format("MMdd_hhmmss", Calendar.getInstance(Locale.CHINA))) + ".jpg";
		    	File destDir = new File(sdcarpath1 + File.separator + "MyWeiBo" + File.separator);
		    	Log.i("File is exists", destDir.getAbsolutePath());
		    	// Creates MyWeiBo and any missing parents; its boolean result is ignored, so a
		    	// failure surfaces as FileNotFoundException when the stream opens.
		    	destDir.mkdirs();
		    	
				String fileUri = sdcarpath1 + File.separator + "MyWeiBo" + File.separator + filename;
				try {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileUri));
					// Quality 100 is the JPEG maximum; flush and close complete before the path is
					// handed back, so the caller reads a finished file.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					bos.flush();
					bos.close();
					
					//把图片的路径返回给调用方
					Intent intent1 = new Intent();
	            	intent1.putExtra("data", fileUri);
					returnPath(intent1);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			}
    		} else if (requestCode == 1 && resultCode == RESULT_OK){
				// 取得相冊中的图片

    			// Many galleries hand back only the picture's Uri, without the "data" extra.
    			Bitmap bitmap = data.getExtras() == null ? null : (Bitmap)data.getExtras().get("data");
    			
    			
    			// The gallery branch uses the same mounted check, naming and JPEG save as the
    			// camera branch.
    			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return;
				}
				
				String sdcarpath1 = Environment.getExternalStorageDirectory().toString();
				
		    	DateFormat mformat = new android.text.format.DateFormat();
		    	String filename = String.valueOf(mformat.format("MMdd_hhmmss", Calendar.getInstance(Locale.CHINA))) + ".jpg";
		    	File destDir = new File(sdcarpath1 + File.separator + "MyWeiBo" + File.separator);
		    	destDir.mkdirs();
		    	
				String fileUri = sdcarpath1 + File.separator + "MyWeiBo" + File.separator + filename;
				try {
					if (bitmap == null) {
						// Decodes the full image from the returned content Uri; an IOException
						// here lands in the catch below.
						bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
					}
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileUri));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					bos.flush();
					bos.close();
					
					//把图片的路径返回给调用方
					Intent intent1 = new Intent();
	            	intent1.putExtra("data", fileUri);
					returnPath(intent1);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
		// Reached after either branch or any other request code, closing the picker so the
		// caller's onActivityResult runs.
		finish();
		
	}

	/**
	 * 把图片的路径交给调用方
	 */
	protected void returnPath(Intent intent) {
		// RESULT_OK travels with the "data" extra holding the absolute file path as a string.
		setResult(RESULT_OK, intent);
	}

}
