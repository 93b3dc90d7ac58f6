/*
 * Collects device identifiers, caches each in a static field for the life of the process, and
 * joins them into one pipe-separated device info string. getCookieId and getNewCookieId load
 * stored ids through DeviceIdHelper and create them when missing. The candidates run from a
 * network-info id to the tdid, then a random UUID, then a hardware and system hash, and the
 * leading digit of each built id records which source produced it. Only getCookieId and
 * getLegacyId are synchronized. The other lazy getters can race, and the last write wins.
 */
package com.pingan.pad.skyeye.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The type Device id helper 2.
 */
public class DeviceIdHelper2 {

    /**
     * Get serial no string.
     *
     * @return the string
     */
    public static String getSerialNo() {

        // Holds the result of a system-properties getter invoked by reflection with the hostname
        // property key. Any failure leaves it null, so the method returns "" instead of throwing.
        Object serialNo = null;
        try {
            Method getStringMethod = ReflectUtil.getMethodByClassName(
                    SkyEyeConstants.systemPropertiesClass, "get", String.class);
            serialNo = ReflectUtil.invokeMethod(getStringMethod, null,
                    SkyEyeConstants.hostnameProperty);
        } catch (Throwable ignored) {
        }

        // A non-empty value is Base64-encoded from its default-charset bytes; a null or empty
        // value gives "".
        return serialNo != null && serialNo.toString() != null
                && serialNo.toString().length() > 0 ?
                CommonUtils.encodeBase64(serialNo.toString().getBytes()) : "";
    }

    /**
     * getTdId discards a settings id that equals any of these entries.
     */
    private static final String[] invalidIds = new String[]{"0000000000000000",
            "9774d56d682e549c", "0123456789abcdef", "24466e74882cc0a1",
            "a5f5faddde9e9f02", "b180f562ecc26c5e", "2790b965e86693ed",
            "48e05623752ff4f0", "8e17f7422b35fbea", "5551ece2ac8064a2",
            "ceca46958ec353ea", "8645030100002310"};

    /**
     * The constant cookieId.
     */
    public static volatile String cookieId = null;
    /**
     * The constant newCookieId.
     */
    public static String newCookieId = null;
    /**
     * The constant tdId.
     */
    public static String tdId = null;
    /**
     * Cache for getLegacyId. It stays null if building the id throws, so the next call tries
     * again.
     */
    private static String legacyId = null;
    /**
     * Filled only after the support and enableAutoPage checks pass. An empty value is treated as
     * unset.
     */
    private static String macAddress = null;
    /**
     * Cache for getFallbackId. An empty value is re-read from preferences on the next call.
     */
    private static String fallbackId = null;
    /**
     * Cache for getChannelId. A null token is requested again on every call.
     */
    private static String channelId = null;
    /**
     * The finished device info string is built once per process.
     */
    private static String deviceInfo = null;
    /**
     * Matches six colon-separated pairs of uppercase hex digits.
     */
    private static final Pattern macPattern = Pattern
            .compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");

    /**
     * Gets cookie id.
     *
     * @param context the context
     * @return the cookie id
     */
    public synchronized static String getCookieId(Context context) {
        try {
            if (cookieId == null) {
                String cookieIdFilename = buildCookieKey(context, false);

                // Reads the id stored under the name from buildCookieKey, or has DeviceIdHelper
                // create one.
                cookieId = DeviceIdHelper.getOrCreateDeviceId(context,
                        cookieIdFilename, ApiConstants.tdidKey);

                // The id counts as invalid when it is empty, equals an extra app id, or
                // isIdChanged finds a stored model or install-time hash that no longer matches.
                if (isInvalidId(cookieId)) {
                    // The stored device id is tried again only on the first run.
                    if (SkyEyePrefs.isFirstRun()) {
                        cookieId = DeviceIdHelper.getDeviceId(context, ApiConstants.tdidKey);
                    }

                    if (isInvalidId(cookieId)) {
                        // After a fallback id is chosen, persistIds stores fresh values, so later
                        // isIdChanged checks compare against the current device.
                        cookieId = buildFallbackId(context);
                        DeviceIdHelper.persistIds(context);
                    }
                    // Whatever id survived the checks is written back, so the next process finds
                    // it on the first read.
                    DeviceIdHelper.saveTdid(context, cookieIdFilename, ApiConstants.tdidKey, cookieId);
                }
            }
        } catch (Throwable ex) {
            // On failure the field keeps whatever value was assigned before the throw, which may
            // be null, and that value is returned.
            Logger.logThrowable(ex);
        }
        return cookieId;
    }

    /**
     * Gets a reserved id slot; no value is currently provided.
     *
     * @param context the context
     * @param offset  the slot index
     * @return always null
     */
    public static String getReservedId(Context context, int offset) {
        return null;
    }

    /**
     * Returns the fixed file name for the cookie id; neu selects the "_new" variant used by
     * getNewCookieId.
     */
    private static String buildCookieKey(Context context, boolean neu) {
        String neoBase;
        try {
            if (neu) {
                neoBase = ".tcookieid_" + "SkyEye" + "_new";
            } else {
                neoBase = ".tcookieid_" + "SkyEye";
            }
        } catch (Throwable ex) {
            Logger.logThrowable(ex);
            return ".tcookieid_" + getTdId(context);
        }
        return neoBase;
    }

    /**
     * Besides checking the id itself, this may write stored ids through isIdChanged.
     */
    private static boolean isInvalidId(String targetId) {

        if (CommonUtils.isEmpty(targetId)) {
            return true;
        }

        List<String> appIds = SdkConfig.getExtraAppIds();
        if (appIds != null) {
            for (String appId : appIds) {
                if (targetId.equals(appId)) {
                    return true;
                }
            }
        }

        // This result depends only on device state, so every non-empty id that is not an app id
        // gets the same answer here.
        return isIdChanged(SdkConfig.appContext);
    }

    /**
     * Gets legacy id.
     *
     * @param context the context
     * @return the legacy id
     */
    @Deprecated
    public synchronized static String getLegacyId(Context context) {

        // Computed once. An invalid stored device id is replaced by the hash from buildLegacyId.
        if (legacyId == null) {
            try {
                legacyId = DeviceIdHelper.getDeviceId(context, ApiConstants.tdidKey);
                if (isInvalidId(legacyId)) {
                    legacyId = buildLegacyId(context);
                }
            } catch (Throwable ex) {
                Logger.logThrowable(ex);
            }
        }
        return legacyId;
    }


    /**
     * Removes pipes and line breaks so the value cannot shift fields in the pipe-separated info
     * string. For example, "a|b\nc" becomes "abc".
     */
    private static String stripSeparators(String source) {
        if (CommonUtils.isEmpty(source)) {
            return "";
        } else {
            String stripped = source.replaceAll("\\|", "");
            // The single \r alternative matches first, so \r\n is removed in two matches with the
            // same result.
            stripped = stripped.replaceAll("\r|\n|\r\n", "");
            return stripped;
        }
    }

    /**
     * Get new cookie id string.
     *
     * @param context the context
     * @return the string
     */
    public static String getNewCookieId(Context context) {

        if (newCookieId == null) {
            String neoKey = buildCookieKey(context, true);
            // Stored separately from the cookie id, under the "_new" file name and newCookieKey.
            newCookieId = DeviceIdHelper.getOrCreateDeviceId(context, neoKey, ApiConstants.newCookieKey);

            // When no id could be read or created, a fallback id is built and saved under the same
            // key.
            if (CommonUtils.isEmpty(newCookieId)) {
                newCookieId = buildFallbackId(context);
                DeviceIdHelper.saveTdid(context, neoKey, ApiConstants.newCookieKey, newCookieId);
            }
        }

        // This also forces the cookie id to load. Callers get "" when both ids are equal, so the
        // new id is only reported when it differs.
        if (newCookieId.equals(getCookieId(context))) {
            return "";
        }

        return newCookieId;
    }


    /**
     * Get td id string.
     *
     * @param context the context
     * @return the string
     */
    public static String getTdId(Context context) {

        try {
            if (tdId == null) {

                // Reads the stored tdid from the "tdid" preferences under an encoded key.
                tdId = PreferenceHelper.getString2(context, "tdid",
                        "EUNXVRpUWFNKVlkFH1tXGl5TTg===", "");

                if (CommonUtils.isEmpty(tdId)) {
                    // Without a stored value, the id is read from system settings by reflection.
                    tdId = readSettingsId(context);
                    boolean ifInvalid = true;
                    // Only values of at least 16 characters that match no invalidIds entry are
                    // kept; anything else becomes "".
                    if (!CommonUtils.isEmpty(tdId) && tdId.length() >= 16) {
                        ifInvalid = false;
                        String[] dIds = invalidIds;
                        for (String id : dIds) {
                            if (id.equals(tdId)) {
                                ifInvalid = true;
                            }
                        }
                    }
                    if (ifInvalid) {
                        tdId = "";
                    }

                    // Even "" is stored and cached. A rejected id is therefore not re-read in this
                    // process, but the next process reads settings again because the stored value
                    // is empty.
                    PreferenceHelper.putString(context, "tdid",
                            "EUNXVRpUWFNKVlkFH1tXGl5TTg===", tdId);
                }

            }

        } catch (Throwable ex) {
            Logger.logError("deviceId", ex);
            // Errors return null, although the field may already hold a value.
            return null;
        }

        return tdId;
    }


    /**
     * Gets hardware id.
     *
     * @param context the context
     * @return the hardware id
     */
    public static String getHardwareId(Context context) {
        return TelephonyInfo.getSimInfo(context);
    }

    /**
     * Gets network id.
     *
     * @param context the context
     * @return the network id
     */
    public static String getNetworkId(Context context) {

        return TelephonyInfo.getCarrierInfo(context);
    }

    /**
     * Gets mac address.
     *
     * @param context the context
     * @return the mac address
     */
    public static String getMacAddress(Context context) {
        // Returns null when CommonUtils.supported is false; otherwise a cached non-empty address
        // is returned first.
        if (!CommonUtils.supported) {
            return null;
        }

        if (!CommonUtils.isEmpty(macAddress)) {
            return macAddress;
        }

        String returnMacAddress = "02:00:00:00:00:00";
        if (!SdkConfig.enableAutoPage) {
            return "02:00:00:00:00:00";
        }

        // No hardware address is read; the placeholder address is kept
        String deviceMacAddress = null;
        if (!CommonUtils.isEmpty(deviceMacAddress)) {
            returnMacAddress = deviceMacAddress;
        }

        macAddress = returnMacAddress;
        return returnMacAddress;
    }

    /**
     * Get fallback id string.
     *
     * @param context the context
     * @return the string
     */
    public final static String getFallbackId(Context context) {
        // Reads the fallback id from preferences under its own key. When it is missing, the id
        // comes from NetworkInfoProvider.getAlternateId and is saved, even if empty.
        if (CommonUtils.isEmpty(fallbackId)) {

            String key = "EUNXVRpUUl5cF1sESA==";
            String fid = PreferenceHelper.getString2(context, "tdid", key, "");

            if (CommonUtils.isEmpty(fid)) {
                fid = new NetworkInfoProvider().getAlternateId(context);
                PreferenceHelper.putString(context, "tdid", key, fid);
            }

            fallbackId = fid;
        }
        return fallbackId;
    }

    /**
     * Get placeholder id string.
     *
     * @param context the context
     * @return the string
     */
    public final static String getPlaceholderId(Context context) {
        if (!SdkConfig.enableAutoPage) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Get device info string string.
     *
     * @param context the context
     * @return the string
     */
    public final static String getDeviceInfoString(Context context) {
        // Built once. The value is cached even if some parts are null or empty.
        if (CommonUtils.isEmpty(deviceInfo)) {
            String macAddress = getMacAddress(context);
            if (!CommonUtils.isEmpty(macAddress)) {
                // The address is turned into a decimal number. For example, 02:00:00:00:00:00
                // becomes hex 020000000000, which is 2199023255552.
                macAddress = macAddress.replaceAll(":", "");
                macAddress = String.valueOf(Long.parseLong(macAddress, 16));
            }

            String tdId = getTdId(context);
            String reserved0 = getReservedId(context, 0);

            String carrierId = getNetworkId(context);
            String simId = getHardwareId(context);
            String cookieId = getCookieId(context);
            String fallbackId = getFallbackId(context);
            String placeholderId = getPlaceholderId(context);
            String reserved1 = getReservedId(context, 1);

            String networkId = NetworkInfoProvider.getNetworkInfoId(context);
            // The build time in milliseconds, as text.
            String releaseDate = Build.TIME + "";

            String timeYpc = buildTimeTag(context);

            String buildPrint = stripSeparators(Build.FINGERPRINT);
            // Only the first memory figure and storage entries 0 and 2 are used.
            String memInfo = HardwareInfo.getMemoryInfo(context)[0] + "";

            long[] storageInfo = HardwareInfo.getStorageStats();
            String romTotal = storageInfo[0] + "";
            String romFree = storageInfo[2] + "";

            String channelToken = getChannelId(context);
            String neoUuid = getOrCreateUuid(context);

            // The field order is the format. It starts with the version "2", leaves an empty field
            // after releaseDate, and writes null parts such as the reserved ids as the text
            // "null". Reordering these fields changes how every consumer splits the string.
            String pref = "2" + "|" + macAddress + "|" + tdId + "|" + reserved0
                    + "|" + carrierId + "|" + simId + "|" + cookieId + "|"
                    + fallbackId + "|" + placeholderId + "|" + reserved1 + "|"
                    + networkId + "|" + releaseDate + "||"
                    + timeYpc + "|" + buildPrint + "|"
                    + memInfo + "|" + romTotal + "|" + romFree + "|" + channelToken + "|" + neoUuid + "|"
                    + getStoredUuid(context) + "|" + getReflectedDouble(context) + "";
            deviceInfo = pref;
        }
        return deviceInfo;
    }

    /**
     * Get primary cookie id string.
     *
     * @param context the context
     * @return the string
     */
    public static String getPrimaryCookieId(Context context) {
        return getReservedId(context, 0);
    }

    private static String readSettingsId(Context context) {
        try {
            // The class name, method name and setting name are all decoded constants; the method
            // takes a ContentResolver and a String.
            Method getId = ReflectUtil.getMethodByClassName(
                    TextUtil.decodeConstant(ApiConstants.settingsClassKey),
                    TextUtil.decodeConstant(ApiConstants.settingsMethodKey), ContentResolver.class, String.class);
            Object raw = ReflectUtil.invokeMethod(getId, null,
                    context.getContentResolver(), TextUtil.decodeConstant(ApiConstants.settingsNameKey));
            if (raw == null) {
                return null;
            } else {
                // A result that is not a String throws ClassCastException, which is caught below
                // and gives null.
                return (String) raw;
            }
        } catch (Throwable ex) {
            Logger.logError("deviceId", ex);
            return null;
        }
    }

    private static String getStoredUuid(Context context) {

        // First asks DeviceIdHelper for a stored uuid. If none exists, the local uuid is returned
        // only when hasTdidSupport accepts it; otherwise the empty lookup result is returned.
        String neoUuid = DeviceIdHelper.queryImageDescription(context, ApiConstants.uuidKey);
        if (CommonUtils.isEmpty(neoUuid)) {
            String createdUuid = getOrCreateUuid(context);
            if (DeviceIdHelper.hasTdidSupport(context, ApiConstants.uuidKey, createdUuid)) {
                neoUuid = createdUuid;
            }
        }
        return neoUuid;
    }

    private static String getOrCreateUuid(Context context) {
        String realKey = "uuid";
        try {
            // If decoding fails, the plain "uuid" key is used.
            realKey = TextUtil.decodeKey("uuid");
        } catch (Exception e) {
        }

        String storedUuid = DeviceIdHelper.readTdidSetting(context, realKey);
        if (CommonUtils.isEmpty(storedUuid)) {
            // A random UUID is created once and saved, so later calls return the same value.
            storedUuid = UUID.randomUUID().toString();
            DeviceIdHelper.saveTdidSetting(context, realKey, storedUuid);
        }
        return storedUuid;
    }

    private static String buildFallbackId(Context context) {
        String tokenId;
        try {
            // The first non-empty candidate wins: prefix 9 for the network-info id, 4 for the
            // tdid, 6 for the UUID hash.
            tokenId = buildIdFromSerial(context);
            if (CommonUtils.isEmpty(tokenId)) {
                tokenId = buildIdFromTdid(context);
            }

            if (CommonUtils.isEmpty(tokenId)) {
                tokenId = "6" + CommonUtils.md5Hex(getOrCreateUuid(context));
            }
        } catch (Throwable th) {
            // substring(1) drops the leading digit of the hashed info and puts 2 in its place, so
            // "7ab…" becomes "2ab…" and marks the exception path.
            tokenId = "2" + buildFallbackInfo(context).substring(1);
            Logger.logThrowable(th);
        }

        return tokenId;
    }

    private static String buildIdFromSerial(Context context) {
        // Despite the method name, the source is NetworkInfoProvider.getNetworkInfoId, not the
        // serial number.
        String serialId = NetworkInfoProvider.getNetworkInfoId(context);
        if (!CommonUtils.isEmpty(serialId) && serialId.length() >= 16
                && !isInvalidId(serialId)) {
            return "9" + CommonUtils.md5Hex(serialId);
        }
        return null;
    }

    private static String buildIdFromTdid(Context context) {
        String tdidValue = getTdId(context);
        if (!CommonUtils.isEmpty(tdidValue) && tdidValue.length() >= 16
                && !isInvalidId(tdidValue)) {
            // Adding the int to the String gives the text prefix "4".
            return 4 + CommonUtils.md5Hex(tdidValue);
        }
        return null;
    }

    private static String buildFallbackInfo(Context context) {
        String neoID = buildHashedInfo(context);
        return neoID;
    }

    private static String buildHashedInfo(Context context) {
        // Build device hash
        try {
            // The hardware block combines CPU ABI, hardware name, screen data, memory, storage and
            // the reflected double.
            String platformInfo = HardwareInfo.getCpuAbi() + HardwareInfo.getHardwareName()
                    + HardwareInfo.getScreenInfo(context);

            String systemInfo = stripSeparators(Build.FINGERPRINT);
            String deviceMetrics = HardwareInfo.getMemoryInfo(context)[0] + "";

            long[] sdMetrics = HardwareInfo.getStorageStats();

            String hardwareBlock = platformInfo + deviceMetrics + sdMetrics[0] + sdMetrics[2]
                    + systemInfo + getReflectedDouble(context);

            // System metrics block
            String secureBlock = TelephonyInfo.getNetworkOperatorName(context)
                    + TelephonyInfo.getNetworkOperator(context)
                    + buildTimeTag(context)
                    + HardwareInfo.getBootId() + HardwareInfo.getKernelVersion()
                    + Build.TIME + getSerialNo() + DeviceIdHelper.queryImageDescription(context, ApiConstants.uuidKey);

            // Both blocks must hash to non-empty SHA-1 values to produce "7" plus both digests.
            // Otherwise, or on any exception, the result is "8" plus the MD5 of the UUID.
            String hwDigest = CommonUtils.sha1Hex(hardwareBlock);
            String sysDigest = CommonUtils.sha1Hex(secureBlock);
            if (!CommonUtils.isEmpty(hwDigest) && !CommonUtils.isEmpty(sysDigest)) {
                return "7" + hwDigest + sysDigest;
            }
            return "8" + CommonUtils.md5Hex(getOrCreateUuid(context));

        } catch (Throwable ex) {
            Logger.logThrowable(ex);
        }

        return "8" + CommonUtils.md5Hex(getOrCreateUuid(context));
    }

    private static String buildTimeTag(Context context) {
        // Wall-clock time minus time since boot approximates the boot time, in units of 10 ms. For
        // example, 1000000500 minus 500 gives 1000000000 ms, which becomes "SE_100000000". The two
        // clocks are read at slightly different instants, so the value can differ by a unit
        // between calls.
        String diffVal = ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 10) + "";
        return "SE_" + diffVal;
    }

    @Deprecated
    private static String buildLegacyId(Context context) {
        // Build device hash
        String deviceHash = "3" + CommonUtils.md5Hex(getPrimaryCookieId(context) + "-" + getMacAddress(context) + "-" + getTdId(context));
        return deviceHash;
    }

    private static String getChannelId(Context context) {
        if (channelId == null) {
            // The token comes from IfaaAdapterLoader and is cached once it is non-null.
            channelId = IfaaAdapterLoader.getDeviceToken(context);
        }

        return channelId;
    }


    /**
     * Loads a class whose name is decoded from a constant, builds it with the Context, and calls a
     * decoded no-argument getter. A missing class, constructor, instance, method or result gives
     * "".
     */
    private static String getReflectedDouble(Context context) {
        double value = 0;
        try {
            String wrapper = TextUtil.decodeConstant(ApiConstants.wrapperClassKey);
            Class wrapperClass = ReflectUtil.loadClass(wrapper);
            if (wrapperClass == null) {
                return "";
            }
            Constructor<?> constructor = ReflectUtil.getConstructor(wrapperClass, Context.class);
            if (constructor == null) {
                return "";
            }

            Object target = constructor.newInstance(context);
            if (target == null) {
                return "";
            }

            String method = TextUtil.decodeConstant(ApiConstants.wrapperMethodKey);
            Method getter = ReflectUtil.getMethod(wrapperClass, method);
            if (getter == null) {
                return "";
            }

            Object double1 = ReflectUtil.invokeMethod(getter, target);
            if (double1 == null) {
                return "";
            }
            // A non-Double result throws here, and the catch leaves the value at 0. Any exception
            // therefore yields "0.0", while success gives text such as "3.5".
            value = (Double) double1;
        } catch (Throwable e) {
        }
        return value + "";
    }


    private static boolean isIdChanged(Context context) {
        // Compare hashed hardware name and install time with the stored values
        String model = HardwareInfo.getHardwareName();
        // MD5 hashes of the current hardware name and first install time are compared with the
        // values DeviceIdHelper stored earlier.
        String installTime = PackageInfoCache.getInstance().getFirstInstallTime(context) + "";

        String modelHash = CommonUtils.md5Hex(model);
        String installHash = CommonUtils.md5Hex(installTime);

        String model2 = DeviceIdHelper.getDeviceModel(context);
        String id2 = DeviceIdHelper.getInstallTimeOrFile(context);

        // If either stored value is missing, current values are persisted and the device is
        // treated as unchanged, so the first check after a reset never reports a change.
        if (CommonUtils.isEmpty(model2) || CommonUtils.isEmpty(id2)) {
            DeviceIdHelper.persistIds(context);
            return false;
        }

        // A mismatch in either the model hash or the install-time hash counts as a change.
        return !modelHash.equals(model2) || !id2.equals(installHash);
    }

}
