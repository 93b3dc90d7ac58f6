/*
 * Keeps one process-wide registry of receivers and their filters. Registering adds a receiver both
 * to the map and to the Android context, so it also gets matching system broadcasts. sendBroadcast
 * bypasses the system and calls onReceive directly, on the caller's thread, for each receiver
 * whose filter has the intent's action.
 */
package com.ixreza.agent.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered here get the system broadcasts of their filter and the intents sent
 * through sendBroadcast, which stay inside the process and are delivered at once.
 */
public final class LocalBroadcaster {
    private static LocalBroadcaster instance;
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

    private LocalBroadcaster(Context context) {
        // The application context is kept when there is one, so the singleton does not hold on to
        // an Activity.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            // The context of the first call builds the instance; later calls ignore their
            // argument.
            instance = new LocalBroadcaster(context);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
        context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Only receivers registered through this class are unregistered from the context.
        if (receivers.remove(receiver) != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public void sendBroadcast(Intent intent) {
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().hasAction(intent.getAction())) {
                entry.getKey().onReceive(context, intent);
            }
        }
    }
}
