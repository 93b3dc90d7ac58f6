// Stand-in for Huawei HMS Push's messaging switch (not served); it also delivers data messages
// to the app's HMS message service, as the HMS core does.
package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;

public class HmsMessaging {
    static final String EXTRA_DATA = "message_data";

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging();
    }

    /** Messages are always on in this stand-in. */
    public void turnOnPush() {
    }

    /** Starts the app's MESSAGING_EVENT service with a data message. */
    public static void deliver(Context context, String data) {
        Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT");
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_DATA, data);
        context.startService(intent);
    }
}
