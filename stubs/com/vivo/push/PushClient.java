// Stand-in for the vivo push SDK's client (not served): registration on a vivo device, and
// delivery of notification clicks to the app's OpenClientPushMessageReceiver.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.util.VivoPushException;

public class PushClient {
    static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    static final String EXTRA_REG_ID = "reg_id";
    static final String EXTRA_CLICKED = "clicked_message";

    private static PushClient instance;
    private Context context;
    private String regId;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** vivo's push service runs on vivo devices. */
    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize() throws VivoPushException {
        if (!isSupport()) {
            throw new VivoPushException("vivo push is not supported on this device");
        }
    }

    /** Registers the app (the id is made from its package) and reports state 0, success. */
    public void turnOnPush(IPushActionListener listener) {
        regId = "vivo-" + context.getPackageName();
        listener.onStateChanged(0);
        send(new Intent(ACTION).putExtra(EXTRA_REG_ID, regId));
    }

    public String getRegId() {
        return regId;
    }

    /** Hands the app's receiver a click on a vivo notification. */
    public void deliverNotificationClick(UPSNotificationMessage message) {
        send(new Intent(ACTION).putExtra(EXTRA_CLICKED, message));
    }

    private void send(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
