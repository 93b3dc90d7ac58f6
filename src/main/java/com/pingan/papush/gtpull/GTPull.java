package com.pingan.papush.gtpull;

import android.content.Context;

import com.pingan.papush.push.entity.PullAppEntity;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;

/**
 * The pull module: while the pull option is on, a start that finds the push service stopped
 * brings it up through PullAppEntity and reports the pull.
 */
public class GTPull {

    private static final GTPull instance = new GTPull();

    public static GTPull getInstance() {
        return instance;
    }

    /**
     * The option set by PushManager.setPullOptions (sent as gtop).
     */
    public boolean getPullOptions(Context context) {
        return PrefUtils.getPref("mpush_pull_option", false);
    }

    public void startPull(Context context, String pullType) {
        if (getPullOptions(context)) {
            new PullAppEntity().distribution(context, GTPull.class.getName(), PushUtil.getDvId(context), pullType);
        }
    }
}
