/*
 * Reads connectivity and telephony state from the system services, turning each failure into "", 0
 * or false instead of an exception. checkOnline keeps the last known state in a shared volatile
 * flag and tells the one registered listener only when that state flips. The telephony getters all
 * go through read, which takes a lambda for the TelephonyManager call.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network and SIM data. Values the platform withholds (no permission, no SIM) are "" or 0.
 */
public class TelephonyInfo {
    /**
     * The connection state found by the last checkOnline.
     */
    public static volatile boolean online = false;
    /**
     * Only one listener is kept: setListener replaces any earlier one, and null turns notification
     * off.
     */
    private static NetworkStateListener listener;

    public interface NetworkStateListener {
        void onStateChange(boolean state);
    }

    public static void setListener(NetworkStateListener stateListener) {
        listener = stateListener;
    }

    private static NetworkInfo active(Context context) {
        try {
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean checkOnline(Context context) {
        NetworkInfo info = context == null ? null : active(context);
        boolean now = info != null && info.isConnected();
        // The listener runs before online is updated, so during onStateChange the field still
        // holds the old state. Because online starts false, the first check notifies only if a
        // connection is found.
        if (now != online && listener != null) {
            listener.onStateChange(now);
        }
        online = now;
        return now;
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private interface PhoneValue {
        Object of(TelephonyManager phone);
    }

    private static String read(Context context, PhoneValue value) {
        try {
            // A SecurityException from a missing permission, a null service and a null value all
            // end as "".
            Object result = value.of((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            return result == null ? "" : String.valueOf(result);
        } catch (Throwable t) {
            return "";
        }
    }

    public static int getNetworkType(Context context) {
        String type = read(context, TelephonyManager::getNetworkType);
        // An empty result, from any failure, maps to 0; otherwise the digits of getNetworkType are
        // parsed back to the int.
        return type.isEmpty() ? 0 : Integer.parseInt(type);
    }

    /**
     * The subscriber id.
     */
    public static String getCarrierInfo(Context context) {
        return read(context, TelephonyManager::getSubscriberId);
    }

    /**
     * The SIM serial number.
     */
    public static String getSimInfo(Context context) {
        return read(context, TelephonyManager::getSimSerialNumber);
    }

    /**
     * The phone type and the SIM country.
     */
    public static String getPhoneInfo(Context context) {
        return read(context, phone -> phone.getPhoneType() + "|" + phone.getSimCountryIso());
    }

    public static String getNetworkOperator(Context context) {
        return read(context, TelephonyManager::getNetworkOperator);
    }

    public static String getNetworkOperatorName(Context context) {
        return read(context, TelephonyManager::getNetworkOperatorName);
    }

    public static String getSimOperator(Context context) {
        return read(context, TelephonyManager::getSimOperator);
    }
}
