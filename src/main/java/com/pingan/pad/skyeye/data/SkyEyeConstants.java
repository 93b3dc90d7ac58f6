/*
 * Builds the manifest meta-data keys for the app id and channel from one shared prefix, and builds
 * the ContentProvider authority from the package name.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;

import java.util.Locale;

public class SkyEyeConstants {
    public static final String prefix = StringUtil.isEmpty("") ? "TD" : "";
    public static final String appIdKey = prefix + "_APP_ID";
    public static final String channelIdKey = prefix + "_CHANNEL_ID";

    public static String systemPropertiesClass = "android.os.SystemProperties";
    public static String hostnameProperty = "net.hostname";

    //返回ContentProvider的authority
    public static final String getProviderAuthority(Context context) {
        // Both branches append ".SkyEyeContentProvider" to the package name; the second puts an
        // extra lowercased segment in between.
        String packageName = context.getPackageName();
        if (StringUtil.isEmpty("")) {
            return packageName + ".SkyEyeContentProvider";
        } else {
            return packageName + "." + "".toLowerCase(Locale.CHINA) + ".SkyEyeContentProvider";
        }
    }
}
