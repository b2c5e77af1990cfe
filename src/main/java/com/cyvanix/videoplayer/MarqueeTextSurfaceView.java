/*
 * Draws a scrolling red line of text, by default the user name from SysApplication, on a
 * transparent surface layered above the window. A MarqueeThread tied to the surface lifecycle does
 * the drawing: about every 10 ms it locks the canvas, clears it, draws the text at the current
 * offset and posts the frame. handlerDrawInternal advances the offset 2 px per frame. After the
 * text leaves the right edge, it moves the text back off the left edge at a new random height.
 * surfaceCreated and surfaceDestroyed start and stop the thread through the canRun and
 * isSurfaceValid flags.
 */
package com.cyvanix.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Jalvilio.SysApplication;

public class MarqueeTextSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private MarqueeThread mThread;
	private String mText = "网络课堂";
	private int xOffset = 0;// xOffset水平偏移量
	static final String TAG = "MarqueeTextSurfaceView";
	private boolean isSurfaceValid = false;
	/**
	 * Static, so every instance of this view shares it; MarqueeUtil.random sets it from the
	 * surface height at thread start and on each wrap.
	 */
	static float random_height = 0;

	public MarqueeTextSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public MarqueeTextSurfaceView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public MarqueeTextSurfaceView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context);
	}

	public void init(Context context) {
		setZOrderOnTop(true);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mThread = new MarqueeThread(mHolder);
		// SurfaceView默认情况下在所有Window的最底层
		mHolder.setFormat(PixelFormat.TRANSPARENT);// TRANSPARENT背景透明
		
		mText = SysApplication.getUserName();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		holder.setFixedSize(width, height);// 设置SurFace的长宽。
	}

	// 外部调用，提供滚动的文字。
	public void setText(String str) {
		mText = str;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceValid = true;
		// A Thread can only be started once, so after surfaceDestroyed has cleared canRun a new
		// MarqueeThread replaces the finished one.
		if (mThread.canRun) {
			mThread.start();
		} else { // 重新启动线程
			mThread.canRun = true;
			mThread = null;
			mThread = new MarqueeThread(mHolder);
			mThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceValid = false;
		// The loop checks this flag between frames, so the thread ends after its current frame
		// rather than at once.
		mThread.canRun = false;// 停止线程
	}

	class MarqueeThread extends Thread {
		public boolean canRun = true;
		private SurfaceHolder holder;

		public MarqueeThread(SurfaceHolder holder) {
			this.holder = holder;
		}

		@Override
		public void run() {
			Canvas c = null;
			random_height = MarqueeUtil.random(mHolder.getSurfaceFrame().height());
			// Both flags must stay true; surfaceDestroyed clears both, ending the loop.
			while (canRun && isSurfaceValid) {
				Log.v("main", canRun + ":" + isSurfaceValid);
				try {
					c = holder.lockCanvas();
					handlerDrawInternal(c);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// 对画布内容进行更新
					if (c != null) {
						// The canvas is posted only when lockCanvas returned one; lockCanvas can
						// return null while the surface is not ready.
						holder.unlockCanvasAndPost(c);
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handlerDrawInternal(Canvas canvas) {
		if (canvas != null) {
			//清除上次画布上文字
			canvas.drawColor(Color.TRANSPARENT ,PorterDuff.Mode.CLEAR);  //Mode.CLEAR清除之前画的东西
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(MarqueeUtil.spToPixel(getContext(), 20));
			paint.setColor(Color.RED);
			
			int viewWidth = mHolder.getSurfaceFrame().width();// view的宽度
			Rect rect = new Rect();
			paint.getTextBounds(mText.toCharArray(), 0, mText.length(), rect);// 获取文字边界
			int textW = rect.width(); // 文字宽度
		
			canvas.drawText(mText, xOffset, random_height, paint);// 文字在画面上“行走的距离”
			// 超出当前View宽度则从左侧重新滚出
			if (xOffset > viewWidth + 10) {
				
				random_height = MarqueeUtil.random(mHolder.getSurfaceFrame().height());
				xOffset = -1 * textW-20;
			} else {
				xOffset += 2;
			}
		}
	}

}
