/*
 * Checks that BaseActivity keeps the shared Const.SCREEN_OFF flag: a screen-off broadcast sent
 * while the activity is paused sets it, and resuming the activity clears it.
 */
package com.obtarel.wzl.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Test
    public void screenOffFlagRaisedByBroadcastAndClearedOnResume() {
        // setup() runs create, start and resume, and the pause after it puts the activity in the
        // background, so the later resume() is a real transition that can clear the flag.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup().pause();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // sendBroadcast only queues delivery on the main looper, so the looper is idled to run the
        // receiver before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Const.SCREEN_OFF);

        controller.resume();
        assertFalse(Const.SCREEN_OFF);
        controller.pause().stop().destroy();
    }
}
