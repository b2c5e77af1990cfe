/*
 * Starts StubServer once per test class and provides waitFor, which lets the main looper and the
 * server's answers advance together.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import stub.StubServer;

/** Base of the tests: Robolectric, with the stand-in server running in this JVM. */
@RunWith(StubRunner.class)
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Runs the main looper until the condition holds (background threads answer meanwhile). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Uses a wall-clock limit of 10 s. Each round runs the main-looper tasks that are due,
        // checks the condition, then sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
