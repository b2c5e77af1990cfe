/*
 * Replaces computeScrollOffset for every Scroller in the sandbox and leaves its other methods
 * real.
 */
package testing;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Scrolls end at once. Robolectric's paused looper does not let animation time pass while it runs
 * the queue, so a view that reposts itself until its Scroller is done (Gallery's fling, started by
 * HomeActivity's timer) would keep the looper busy for ever. Here the first step jumps to the end
 * and the next one reports the scroll finished. Applied by src/test/resources/com/Jalvilio/robolectric.properties.
 */
@Implements(Scroller.class)
public class InstantScroller {
    @RealObject Scroller real;

    @Implementation
    protected boolean computeScrollOffset() {
        // abortAnimation moves to the final position and marks the scroll finished, so this call
        // returns true at the end position and the next call returns false.
        if (real.isFinished()) return false;
        real.abortAnimation();
        return true;
    }
}
