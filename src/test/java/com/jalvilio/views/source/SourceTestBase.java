package com.jalvilio.views.source;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testing.ServerTest;

/**
 * The course screens change their lists in doInBackground and notify them in onPostExecute: the
 * AsyncTasks are held and run one at a time between two idles of the main looper, so that no layout
 * sees a list changed but not yet notified.
 */
abstract class SourceTestBase extends ServerTest {

	private static final List<Runnable> held = new ArrayList<>();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Before
	public void holdTasks() {
		synchronized (held) { held.clear(); }
		ShadowPausedAsyncTask.overrideExecutor(r -> { synchronized (held) { held.add(r); } });
	}

	/** Idles the main looper and runs the held tasks, one per idle, until none is left and done holds. */
	static void settle(BooleanSupplier done) throws InterruptedException {
		waitFor(() -> {
			Runnable next;
			synchronized (held) { next = held.isEmpty() ? null : held.remove(0); }
			if (next == null) return done.getAsBoolean();
			try {
				worker.submit(next).get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new AssertionError("a background task did not finish", e);
			}
			return false;
		});
	}
}
