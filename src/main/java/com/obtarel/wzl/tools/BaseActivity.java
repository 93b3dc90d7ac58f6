/*
 * Keeps a shared list of the activities now between onResume and onPause, and tracks whether the
 * screen has gone dark. onResume adds the instance to the static list and clears the shared
 * Const.SCREEN_OFF flag. onPause takes the instance out again. A receiver registered in onCreate
 * and unregistered in onDestroy sets the flag when the system broadcasts screen-off.
 */
package com.obtarel.wzl.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class BaseActivity extends Activity {
    /**
     * Static, so every subclass and every instance shares one list; an activity is in it only from
     * its onResume until its next onPause.
     */
    public static List<Activity> activities = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
        activities.add(this);
        if (Const.SCREEN_OFF) {
            // 熄屏后重新回到前台，重置熄屏标记
            Const.SCREEN_OFF = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activities.remove(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);//屏幕灭屏广播
        registerReceiver(mScreenOffReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
        }
    }

    protected final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Const.SCREEN_OFF = true;
            }
        }
    };
}
