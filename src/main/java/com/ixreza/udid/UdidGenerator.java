package com.ixreza.udid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.deviceid.DeviceidStub;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device id: on Lenovo devices the OAID of the system's device-id service (asked off the main
 * thread, waiting at most 1 s), else a UUID made from ANDROID_ID; null when neither is there.
 */
public final class UdidGenerator {
    private UdidGenerator() {
    }

    public static String generate(Context context) {
        String oaid = ActivityTracker.isLenovoDevice() && Looper.myLooper() != Looper.getMainLooper() ? lenovoOaid(context) : null;
        if (oaid != null && oaid.length() > 0) {
            return oaid;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.length() == 0) {
            return null;
        }
        return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String lenovoOaid(Context context) {
        final String[] result = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    result[0] = DeviceidStub.asInterface(service).getOaid();
                } catch (Exception ignored) {
                }
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent().setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
        try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                latch.await(1, TimeUnit.SECONDS);
                context.unbindService(connection);
            }
        } catch (Exception ignored) {
        }
        return result[0];
    }
}
