/*
 * Checks that showing JMToastView again while it is attached restarts its timer with the new
 * delay. The activity is set as JMBase's current one so the toast attaches to its content view,
 * and the main looper is advanced by hand to reach each delay.
 */
package com.calteren.jm.base.view;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.calteren.jm.base.JMBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** JMToastView over the current activity's content, with a cancel animation. */
@RunWith(RobolectricTestRunner.class)
public class ToastViewTest {

    @Test
    public void showingAgainWhileShownKeepsTheToastUntilItsNewDelayEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JMBase.setActivity(activity);
        JMToastView toast = new JMToastView(activity) {
            {
                setCancelAnimation(new AlphaAnimation(1f, 0f));
            }
        };
        View content = activity.findViewById(android.R.id.content);
        toast.show(1000);
        // Both calls happen at time 0, so only the 3000 ms delay should decide when the toast
        // leaves.
        toast.show(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // At 2000 ms the first delay has passed, but the toast must still be attached.
        assertSame(content, toast.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // At 4000 ms the 3000 ms delay and the cancel animation have ended, so the toast is
        // detached.
        assertNull(toast.getParent());
    }
}
