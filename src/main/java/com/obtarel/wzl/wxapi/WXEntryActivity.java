/*
 * Short-lived activity that hands its launching intent to WeChatModule.handleIntent and then calls
 * finish() inside onCreate, so it never sets up any UI. Each lifecycle callback reports to
 * ActivityInfo or AppStaticUtils under the class name, with start and end trace calls placed
 * around the superclass call. onStart alone reports under the simple name. Because finish() runs
 * during onCreate, the system goes on to tear the activity down right after creation.
 */
package com.obtarel.wzl.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;
import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.agent.android.instrumentation.Instrumented;

@Instrumented
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        WeChatModule.handleIntent(getIntent());
        finish();
ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    public void onDestroy() {
super.onDestroy();
ActivityInfo.finishActivity(this.getClass().getName());
    }

    public void onPause() {
ActivityInfo.pauseActivity(this.getClass().getName());
super.onPause();
    }

    protected void onRestart() {
        super.onRestart();
AppStaticUtils.onAppRestart(this.getClass().getName());
    }

    public void onResume() {
ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
super.onResume();
ActivityInfo.endResumeTrace(this.getClass().getName());
AppStaticUtils.onAppLoadEnded(this.getClass().getName());
    }

    public void onStart() {
ActivityInfo.onStartTrace(this.getClass().getSimpleName());
super.onStart();
ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    public void onStop() {
super.onStop();
ActivityInfo.stopActivity();
    }
}
