package com.pingan.papush.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pingan.papush.push.entity.PushEntity;
import com.pingan.papush.push.util.AppUtils;
import com.pingan.papush.push.util.PushUtil;

import org.json.JSONObject;

/**
 * Hands the vendor channels' messages and notification clicks to the app as the same MESSAGE and
 * CLICK broadcasts (extra message_string) that the own channel sends.
 */
public class NotificationHandler {

    public static void handlePassThroughMessage(Context context, String json) {
        send(context, PushEntity.ACTION_PUSH_MESSAGE, json);
    }

    /**
     * A click on a message with an id also reports it read.
     */
    public static void handleNotificationClick(Context context, String json) {
        send(context, PushEntity.ACTION_PUSH_CLICK, json);
        String id = null;
        try {
            id = new JSONObject(json).optString(PushEntity.EXTRA_PUSH_ID);
        } catch (Exception e) {
            PushLog.error("PAPush.NotificationHandler", "click msg err: " + e);
        }
        if (!TextUtils.isEmpty(id)) {
            PushUtil.handlePush(context, id);
        }
    }

    private static void send(Context context, String action, String json) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushEntity.EXTRA_PUSH_MESSAGE_STRING, json);
        AppUtils.sendBroadcastSafely(context, intent);
    }
}
