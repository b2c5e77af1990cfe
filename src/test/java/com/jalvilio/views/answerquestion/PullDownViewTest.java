package com.jalvilio.views.answerquestion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.ServerTest;

/** The lists' paging: a tapped row's position is its data index, "more" fires once a page, pull-down refreshes. */
public class PullDownViewTest extends ServerTest {

	private static void touch(View target, int action, float y) {
		long t = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Taps the list where its visible child i is. */
	private static void tap(ListView list, int i) {
		View child = list.getChildAt(i);
		float y = list.getTop() + child.getTop() + child.getHeight() / 2f;
		touch((View) list.getParent(), MotionEvent.ACTION_DOWN, y);
		touch((View) list.getParent(), MotionEvent.ACTION_UP, y);
	}

	@Test
	public void rowsKeepTheirIndexesAndPagesAreAskedOnce() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PullDownView view = new PullDownView(activity, null);
		activity.setContentView(view);
		List<String> calls = new ArrayList<>();
		view.setOnPullDownListener(new PullDownView.OnPullDownListener() {
			@Override public void onRefresh() { calls.add("refresh"); }
			@Override public void onMore() { calls.add("more"); }
		});
		ListView list = view.getListView();
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("q0", "q1", "q2")));
		List<Integer> clicked = new ArrayList<>();
		list.setOnItemClickListener((parent, v, position, id) -> clicked.add(position));
		view.notifyDidLoad();
		shadowOf(Looper.getMainLooper()).idle();

		tap(list, 1);
		tap(list, 3); // the "more" footer
		tap(list, 3); // still loading: no second request
		assertEquals(Arrays.asList(1), clicked);
		assertEquals(Arrays.asList("more"), calls);
		view.notifyDidMore();
		tap(list, 3);
		assertEquals(Arrays.asList("more", "more"), calls);
		view.removeFooterView(); // last page
		assertEquals(3, list.getCount());

		touch(view, MotionEvent.ACTION_DOWN, 10);
		touch(view, MotionEvent.ACTION_MOVE, 400);
		touch(view, MotionEvent.ACTION_UP, 400);
		assertEquals(Arrays.asList("more", "more", "refresh"), calls);
		assertEquals(Arrays.asList(1), clicked);
	}
}
