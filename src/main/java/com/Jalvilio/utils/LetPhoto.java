/*
 * Builds a Uri for a new photo file in a dlion folder on external storage, creating the folder if
 * needed. The file is named by the current time formatted as yyyyMMddHHmmss, which gives 14
 * digits, plus .jpg. The file itself is not created.
 */
package com.jalvilio.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 头像获取
 *
 */
public class LetPhoto {
	/**
	 * 照相
	 * @return
	 */
	public Uri letPhotos(){
		String strImgPath = Environment.getExternalStorageDirectory()
				.toString() + "/dlion/";
		   SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		   Date curDate = new Date();
		  //*取名字
		  String fileName = format.format(curDate) + ".jpg";
		  File out = new File(strImgPath);
		  if (!out.exists()) {
		   out.mkdirs();
		  }
		  out = new File(strImgPath, fileName);
		  strImgPath = strImgPath + fileName;// 该照片的绝对路径
		  return Uri.fromFile(out);
	}
}
