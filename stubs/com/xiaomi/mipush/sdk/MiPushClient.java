// Stand-in for the Xiaomi MiPush SDK (not served): registration and delivery to the app's
// PushMessageReceiver, on the device itself.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Collections;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    /** Registers the app: the id is made from the app id and package, and comes back as the register command's result. */
    public static void registerPush(Context context, String appId, String appKey) {
        String regId = "xm-" + appId + "-" + context.getPackageName();
        deliver(context, "command", new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId)));
    }

    /** This stand-in shows no notifications of its own. */
    public static void clearNotification(Context context) {
    }

    /**
     * Hands the app's receiver a message as the MiPush service does: type "pass_through",
     * "arrived" or "clicked" with a MiPushMessage, "command" with a MiPushCommandMessage.
     */
    public static void deliver(Context context, String type, Serializable message) {
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message_type", type);
        intent.putExtra("key_message", message);
        context.sendBroadcast(intent);
    }
}
