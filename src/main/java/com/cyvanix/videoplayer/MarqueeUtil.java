package com.cyvanix.videoplayer;

import android.content.Context;

import java.util.Random;

/**
 * 跑马灯水印的辅助方法
 */
public class MarqueeUtil {

	private static final Random RANDOM = new Random();

	/**
	 * 在高度的 10% 到 90% 之间随机取一个文字基线位置
	 */
	public static float random(int height) {
		return height * (0.1f + 0.8f * RANDOM.nextFloat());
	}

	/**
	 * sp 换算为像素
	 */
	public static float spToPixel(Context context, int sp) {
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}
}
