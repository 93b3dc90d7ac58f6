/*
 * Starts the app from its launcher intent with the protocol already accepted in the user_local
 * preferences, then starts the activity that the launcher activity asked for. The test checks that
 * the content view is a gesture-handler React root running AwesomeProject, with that activity as
 * the React context's current activity. It also checks that a splash dialog showing the app name
 * is up. Last, a screen-off broadcast while paused must set Const.SCREEN_OFF, and resuming must
 * clear it.
 */
package com.obtarel.wzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.obtarel.wzl.tools.Const;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen the launch gate opens once the protocol was accepted. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void hostsTheReactRootViewUnderTheSplashAndTracksTheScreenOff() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the launch gate already sees the flag when it first
        // starts.
        app.getSharedPreferences("user_local", Context.MODE_PRIVATE).edit().putBoolean("user_protocol_checked", true).commit();
        // The launcher activity only asks for the next activity; Robolectric records that intent
        // without starting it, so the test takes it and starts it by hand.
        ActivityController<? extends Activity> main = AppHost.start(shadowOf(AppHost.launch()).getNextStartedActivity());

        ReactRootView root = (ReactRootView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof RNGestureHandlerEnabledRootView);
        assertEquals("AwesomeProject", root.getJSModuleName());
        assertSame(main.get(), root.getReactContext().getCurrentActivity());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ViewGroup launchScreen = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) launchScreen.getChildAt(0)).getText().toString());

        main.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper, so the looper is idled before the flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Const.SCREEN_OFF);
        main.resume();
        assertFalse(Const.SCREEN_OFF);
    }
}
