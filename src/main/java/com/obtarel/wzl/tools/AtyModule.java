package com.obtarel.wzl.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Screen-off flag for screens that can't extend BaseActivity (the React Native screen): once a
 * screen pauses, Const.SCREEN_OFF is raised by the screen-off broadcast, and resuming clears it.
 */
public class AtyModule {
    private static AtyModule instance;
    private BroadcastReceiver screenOffReceiver;

    public static synchronized AtyModule getinstance() {
        if (instance == null) {
            instance = new AtyModule();
        }
        return instance;
    }

    public void onResume() {
        Const.SCREEN_OFF = false;
    }

    public void onPause(Activity activity) {
        if (screenOffReceiver == null) {
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Const.SCREEN_OFF = true;
                }
            };
            activity.getApplicationContext().registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }
}
