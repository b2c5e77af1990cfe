/*
 * Application object that holds the latest push counts and a shared image cache keyed by URL.
 */
package com.jalvilio.myapp;

import android.app.Application;
import android.graphics.Bitmap;

import com.jalvilio.views.ts.Result;

import java.util.WeakHashMap;

/**
 * 应用程序类：保存推送数量和全局的图片缓存
 */
public class MyApp extends Application {
	/**
	 * 推送数量（新回复、新粉丝、新@我的），第一次获取前为 null
	 */
	public Result result;
	/**
	 * 图片缓存，key 为图片地址
	 */
	private final WeakHashMap<String, Bitmap> imageCache = new WeakHashMap<String, Bitmap>();

	/**
	 * The WeakHashMap drops an entry once its URL key is no longer referenced elsewhere.
	 */
	public WeakHashMap<String, Bitmap> getImageCache() {
		return imageCache;
	}
}
