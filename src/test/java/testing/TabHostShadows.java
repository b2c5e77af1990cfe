/*
 * The four empty shadows displace Robolectric's default shadows for TabHost, TabSpec, TabActivity
 * and ActivityGroup, so the real code of those classes runs. Children shadows LocalActivityManager
 * and keeps one ActivityController per tab id, together with the set of resumed ids and the
 * current id. startActivity pauses the tab being left, then builds or reuses the chosen tab and
 * resumes it. The dispatch methods pass the host's lifecycle on to the tabs.
 */
package testing;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets a TabActivity host its tab Activities under Robolectric as Android does. Robolectric's own
 * ShadowTabHost only records the tab specs (no indicators, no child Activities); these shadows let
 * the real TabHost, TabSpec, TabActivity and ActivityGroup code run, and start each tab's Activity
 * through an ActivityController with the TabActivity as its parent (what ActivityThread does on a
 * device). Applied by src/test/resources/com/Jalvilio/robolectric.properties (the course tests) and
 * by MainActivityTest's @Config.
 */
public class TabHostShadows {

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    /** The tab Activities: created on first start, resumed when their tab is current, paused when left. */
    @Implements(LocalActivityManager.class)
    public static class Children {
        @RealObject LocalActivityManager real;
        /**
         * Insertion order, so stop and destroy reach the tabs in the order they were first
         * started.
         */
        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        /**
         * Set.add and Set.remove report a change of state, so a tab is never resumed or paused
         * twice in a row.
         */
        private final Set<String> resumed = new HashSet<>();
        private String current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            // The tab being left is paused only if it is resumed; choosing the current tab again
            // leaves it running.
            if (current != null && !current.equals(id) && resumed.remove(current)) children.get(current).pause();
            ActivityController<? extends Activity> c = children.get(id);
            if (c == null) {
                c = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // The child's getParent() returns the manager's parent, the hosting activity.
                Shadows.shadowOf(c.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
                // Created with no saved state. Resume is done below, so a tab chosen again is
                // resumed, not created anew.
                c.create().start().postCreate(null);
                children.put(id, c);
            }
            if (resumed.add(id)) c.resume();
            current = id;
            // The real TabHost shows this window's decor view as the tab's content.
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : children.get(current).get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = children.get(id);
            return c == null ? null : c.get();
        }

        @Implementation
        protected void dispatchResume() {
            // Only the current tab is resumed; the others stay paused.
            if (current != null && resumed.add(current)) children.get(current).resume();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null && resumed.remove(current)) children.get(current).pause();
        }

        @Implementation
        protected void dispatchStop() {
            // Every tab ever started is stopped, not only the current one.
            for (ActivityController<? extends Activity> c : children.values()) c.stop();
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> c : children.values()) c.destroy();
            // Clearing the map means a later startActivity builds a new Activity for any id.
            children.clear();
            resumed.clear();
        }
    }
}
