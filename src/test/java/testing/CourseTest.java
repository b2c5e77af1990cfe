/*
 * Base of the course-app tests: every test gets a new picture folder for EastStudy.ImagePath and a
 * ConnectivityManager that reports Wi-Fi connected and mobile disconnected. A lifecycle callback
 * records each HomeActivity created, so that its Timer can be cancelled afterwards. Static helpers
 * read what views and dialogs show, query StubServer's call log, and read or write the app's
 * SQLite database through DBHelper.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.database.DBHelper;
import com.Jalvilio.ui.home.HomeActivity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

/**
 * Base of the course app's tests: a device on Wi-Fi (named as a device names it; the course code
 * reads the type name), banner pictures kept in a fresh folder, and helpers to read what is shown.
 */
public abstract class CourseTest extends ServerTest {

    @Before
    public void courseDevice() throws Exception {
        // A new directory for each test, so files written by one test are absent in the next.
        EastStudy.ImagePath = Files.createTempDirectory("eastdownloads").toString();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network is registered under its type and Wi-Fi is also made the active network, so
        // lookups by type and getActiveNetworkInfo agree.
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * Home's banner timer runs until its screen is destroyed, which the tests do not do, and would
     * go on flinging a gallery gone with this test in the tests after it, Q&A ones included: stop it.
     */
    @After
    public void stopHomeTimers() {
        for (HomeActivity home : homes) ReflectionHelpers.<Timer>getField(home, "mTimer").cancel();
    }

    /**
     * JUnit makes a new instance for every test, so this holds only the HomeActivity screens
     * created during this test.
     */
    private final List<HomeActivity> homes = new ArrayList<>();

    @Before
    public void watchHomes() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { if (a instanceof HomeActivity) homes.add((HomeActivity) a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    private static NetworkInfo network(int type, String name, NetworkInfo.DetailedState state) {
        // The coarse State is derived from the detailed one: CONNECTED stays CONNECTED and
        // anything else becomes DISCONNECTED. The subtype is 0 and the network is marked
        // available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        ReflectionHelpers.setField(info, "mSubtypeName", "");
        return info;
    }

    /** All the texts under a view, one a line. */
    public static String text(View v) {
        // A Button is a TextView, so labels count. Children are read depth first, each followed by
        // a newline: a layout with "A" and "B" gives "A\nB\n". Views that are neither a TextView
        // nor a group add nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
        return sb.toString();
    }

    /** The view showing exactly this text, or null. */
    public static View withText(View v, String label) {
        // Searches depth first and returns the first exact match; the text is not trimmed.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    /** The alert dialog on screen whose message is this text, or null. */
    public static AlertDialog dialogWith(String message) {
        // getShownDialogs also lists dialogs that were dismissed later, hence the isShowing check.
        // String.valueOf turns a null message into "null" instead of throwing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        return null;
    }

    /** Whether the stand-in server received a call to this path with these name=value parameters. */
    public static boolean received(String path, String... params) {
        // Each param must be written as name=value; the limit of 2 keeps any further '=' in the
        // value. All params must match the same call, and continue outer moves on to the next
        // call.
        synchronized (StubServer.calls) {
            outer:
            for (StubServer.Req r : StubServer.calls) {
                if (!r.path.endsWith(path)) continue;
                for (String p : params) {
                    String[] kv = p.split("=", 2);
                    if (!kv[1].equals(r.get(kv[0]))) continue outer;
                }
                return true;
            }
        }
        return false;
    }

    /** How many calls to this path the stand-in server has received. */
    public static int calls(String path) {
        int n = 0;
        synchronized (StubServer.calls) {
            for (StubServer.Req r : StubServer.calls) if (r.path.endsWith(path)) n++;
        }
        return n;
    }

    public static void exec(String sql, Object... args) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    /**
     * Reads the first column of the first row, so the query must return a row, as select count(*)
     * always does.
     */
    public static int count(String sql, String... args) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }
}
