/*
 * Gallery that turns exactly one page per gesture, and on the last page calls startLife on the
 * hosting UILoginActivity instead of moving on. Flings, drags and right-arrow keys on the last
 * page all lead to finishGuide. overScroll carries the drag distance from onScroll to the
 * ACTION_UP check in onTouchEvent.
 */
package com.jalvilio.guidegallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.jalvilio.views.login.UILoginActivity;

/**
 * 引导页画廊：一次翻一页；在最后一页继续向后翻时进入登录界面（UILoginActivity.startLife）
 */
public class GuideGallery extends Gallery {

	/** 在最后一页向后拖动的距离 */
	private float overScroll = 0;

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isLastPage() {
		return getSelectedItemPosition() == getCount() - 1;
	}

	/**
	 * Resetting overScroll stops the ACTION_UP check from firing a second time in the same
	 * gesture. When the host context is anything other than UILoginActivity, nothing else happens.
	 */
	private void finishGuide() {
		overScroll = 0;
		if (getContext() instanceof UILoginActivity) {
			((UILoginActivity) getContext()).startLife();
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Returning true after a single keyed step consumes the fling, so the gallery never coasts
		// over several pages.
		if (velocityX < 0) {
			// 向左滑：下一页
			if (isLastPage()) {
				finishGuide();
			} else {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		} else {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isLastPage()) {
			// distanceX is positive while the finger moves left, so only a drag past the last page
			// adds to overScroll.
			overScroll += distanceX;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			overScroll = 0;
		}
		boolean handled = super.onTouchEvent(event);
		// The threshold uses integer division: at a width of 480, a drag of more than 120 pixels
		// leaves the guide.
		if (event.getAction() == MotionEvent.ACTION_UP && isLastPage() && overScroll > getWidth() / 4) {
			finishGuide();
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && isLastPage()) {
			finishGuide();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
