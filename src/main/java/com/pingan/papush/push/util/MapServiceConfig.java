/*
 * Holds a package-to-service-class map under the class lock and starts each entry through an
 * explicit component when update runs.
 */
package com.pingan.papush.push.util;

import android.content.Context;
import android.content.Intent;

import com.pingan.papush.base.PushLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Services of other apps (package id, service class psname) that the push service starts along
 * with itself.
 */
public class MapServiceConfig {

    private static final Map<String, String> services = new LinkedHashMap<String, String>();

    public static synchronized void addService(String id, String psname) {
        // A repeated id replaces its class name.
        services.put(id, psname);
    }

    public static synchronized void update(Context context) {
        for (Map.Entry<String, String> service : services.entrySet()) {
            try {
                context.startService(new Intent().setClassName(service.getKey(), service.getValue()));
            } catch (Throwable e) {
                PushLog.error("PAPush.MapServiceConfig", "start " + service.getValue() + " err: " + e);
            }
        }
    }
}
