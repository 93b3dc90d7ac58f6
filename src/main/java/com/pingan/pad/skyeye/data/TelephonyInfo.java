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

    private static TelephonyManager phone(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static int getNetworkType(Context context) {
        try {
            return phone(context).getNetworkType();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * The subscriber id.
     */
    public static String getCarrierInfo(Context context) {
        try {
            return phone(context).getSubscriberId();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The SIM serial number.
     */
    public static String getSimInfo(Context context) {
        try {
            return phone(context).getSimSerialNumber();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The phone type and the SIM country.
     */
    public static String getPhoneInfo(Context context) {
        try {
            return phone(context).getPhoneType() + "|" + phone(context).getSimCountryIso();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getNetworkOperator(Context context) {
        try {
            return phone(context).getNetworkOperator();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getNetworkOperatorName(Context context) {
        try {
            return phone(context).getNetworkOperatorName();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getSimOperator(Context context) {
        try {
            return phone(context).getSimOperator();
        } catch (Throwable t) {
            return "";
        }
    }
}
