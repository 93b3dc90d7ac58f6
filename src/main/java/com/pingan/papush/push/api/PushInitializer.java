/*
 * Runs the push module's startup in a fixed sequence: it collects app and device info, turns push
 * on, sets up preferences, saves install info, checks pull options and loads config.
 */
package com.pingan.papush.push.api;

import android.content.Context;

import com.pingan.papush.push.util.AppInfoUtil;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;

public class PushInitializer {

    public static void init(Context context) {

        AppInfoUtil.collect(context);

        PushUtil.setEnabled(true);

        PushUtil.collectDeviceInfo(context);

        PrefUtils.init(context);

        PushUtil.saveInstallInfo(context);

        PushUtil.checkPullOptions(context);

        PushUtil.initConfig();
    }

    public static boolean isEnabled() {
        return true;
    }

}
