// Stand-in for Huawei HMS Push's message service base (not served): a start with a message
// (see HmsMessaging.deliver) reaches onMessageReceived.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(HmsMessaging.EXTRA_DATA)) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra(HmsMessaging.EXTRA_DATA)));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onTokenError(Exception exception) {
    }
}
