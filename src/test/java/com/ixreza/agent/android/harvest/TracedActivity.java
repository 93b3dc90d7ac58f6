/*
 * An activity for the tests whose lifecycle methods call the agent's ActivityInfo and
 * AppStaticUtils hooks, each placed before or after the super call. The other tests open it to
 * produce view, launch and statechange events.
 */
package com.ixreza.agent.android.harvest;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;

/** An activity with the agent's hooks where the instrumented app activities have them; its onStart works for WORK_MS. */
public class TracedActivity extends Activity {
    public static final long WORK_MS = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The create trace wraps super.onCreate, so the time spent in it is measured.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onStart() {
        // The start hooks take the simple class name, while the other hooks take the full name.
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        // The sleep sits inside the start trace, so ActivityTrackingTest expects the ended view's
        // lt to be WORK_MS * 1000, which is 300000.
        SystemClock.sleep(WORK_MS);
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The restart hook runs after super, and together with the return from the background it
        // gives the hot launch.
        AppStaticUtils.onAppRestart(getClass().getName());
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
        // The load-end hook runs after the resume trace closes.
        AppStaticUtils.onAppLoadEnded(getClass().getName());
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityInfo.finishActivity(getClass().getName());
    }
}
