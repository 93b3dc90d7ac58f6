/*
 * Receives callbacks from the vivo push SDK and forwards them into the shared push layer. A tapped
 * notification is turned into a JSON string by VivoPushManager and handed to NotificationHandler,
 * and a newly issued registration id is stored on the VivoPushManager singleton.
 */
package com.pingan.papush.vivopush;

import android.content.Context;

import com.pingan.papush.base.NotificationHandler;
import com.pingan.papush.base.PushLog;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class MyVivoReceiver extends OpenClientPushMessageReceiver {
    private static final String TAG = "PAPush.MyVV";

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
        // msg is null when the notification is null or its skip content is not valid JSON, and it
        // is passed on unchanged in that case.
        String msg = VivoPushManager.getInstance().buildMessageJson(upsNotificationMessage);
        PushLog.info(TAG, "onNotificationMessageClicked: " + msg);
        NotificationHandler.handleNotificationClick(context, msg);
    }

    @Override
    public void onReceiveRegId(Context context, String s) {
        PushLog.info(TAG, "onReceiveRegId: " + s);
        VivoPushManager.getInstance().setRegId(s);
    }
}
