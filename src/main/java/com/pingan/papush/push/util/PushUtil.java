/*
 * Holds the static helpers the push SDK calls: manifest meta-data, switches kept either in memory
 * (reset when the process starts again) or in PrefUtils and AppInfoUtil (kept across starts), id
 * lookups, socket framing, no-disturb checks, notification display and the heartbeat alarm. init
 * must run before the stored switches work; until then reads give defaults. startRegistration
 * chooses a vendor channel from the device maker and saves the context that its REG_IDS callback
 * uses. A notification is posted only if the ignore-all switch is off and a sliding-window limit
 * allows it, and each shown id is then appended to a '&'-joined list.
 */
package com.pingan.papush.push.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.protobuf.MessageLite;
import com.pingan.papush.base.BasePushManager;
import com.pingan.papush.base.PushCallback;
import com.pingan.papush.base.PushLog;
import com.pingan.papush.hms.HmsPushManager;
import com.pingan.papush.mipush.MiPushManager;
import com.pingan.papush.push.api.HttpApi;
import com.pingan.papush.push.badge.check.ReceiverChecker;
import com.pingan.papush.push.entity.Environment;
import com.pingan.papush.push.entity.PushConfig;
import com.pingan.papush.push.entity.PushEntity;
import com.pingan.papush.push.service.PushNotificationClickReceiver;
import com.pingan.papush.push.service.PushService;
import com.pingan.papush.push.service.pb.Msg;
import com.pingan.papush.push.service.pb.Pb;
import com.pingan.papush.vivopush.VivoPushManager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The push SDK's shared helpers: settings from the manifest's meta-data, local switches, ids,
 * the socket's frames and messages, notifications and the heartbeat alarm.
 */
public class PushUtil {

    private static final String TAG = "PAPush.PushUtil";

    /** Manifest meta-data (values in res/values/papush.xml). */
    private static final String META_APP_KEY = "PAPUSH_APPKEY";
    private static final String META_APP_SECRET = "PAPUSH_APPSECRET";
    private static final String META_BASE_URL = "PAPUSH_BASE_URL";
    /**
     * Must name an Environment constant exactly, case included; any other value, or none, gives
     * PRODUCTION.
     */
    private static final String META_ENV = "PAPUSH_ENV";

    /**
     * 24 h in ms: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Set in startRegistration before the channel starts, so REG_IDS has an application context
     * when the channel reports an id.
     */
    private static Context appContext;
    /**
     * Starts false, so isPushEnabled needs setEnabled(true) as well as an app key.
     */
    private static boolean enabled;
    /**
     * This switch and the ones below live only in memory and return to these defaults when the
     * process restarts; ignore-all and the pull type are the ones stored in PrefUtils.
     */
    private static boolean heartbeatEnabled = true;
    private static boolean newDevStorage;
    private static boolean verifyCertificate = true;
    private static boolean locationEnabled;
    private static boolean showFlag = true;
    private static boolean ignoreBadge;
    /**
     * Overwritten by initConfig with the stored value, if one exists.
     */
    private static String pullType = "0";
    /**
     * Filled by collectDeviceInfo; until then getAppVersion asks the package manager on each call.
     */
    private static String appVersion;
    /**
     * With a count of 0 there is no limit, although withinNotifyLimit still records the times.
     */
    private static int limitCount;
    private static long limitDuration;
    /**
     * Times in ms of the notifications withinNotifyLimit let through, oldest first.
     */
    private static final LinkedList<Long> shownTimes = new LinkedList<Long>();
    /**
     * incrementAndGet is atomic, so concurrent callers get distinct ids; the first id is 1001.
     */
    private static final AtomicInteger notifyIds = new AtomicInteger(1000);

    // ---- start and configuration

    public static void init(Application app) {
        // Both stores take the application context; the order of the two calls doesn't matter.
        PrefUtils.init(app);
        AppInfoUtil.collect(app);
    }

    /**
     * The SDK runs in the app's main process only.
     */
    public static boolean isAvailable(Context context) {
        return AppUtils.isMainProcess(context);
    }

    /**
     * What is missing for the SDK to work, or null.
     */
    public static String checkConfigError(Context context) {
        // The checks run in order and only the first missing item is reported: with no app key,
        // the base URL and the service aren't checked.
        if (TextUtils.isEmpty(getAppKey(context))) {
            return "meta-data " + META_APP_KEY + " is missing in AndroidManifest.xml";
        }
        if (TextUtils.isEmpty(getBaseUrl(context))) {
            return "meta-data " + META_BASE_URL + " is missing in AndroidManifest.xml";
        }
        // resolveService returns null when no service is declared for this explicit component.
        if (context.getPackageManager().resolveService(new Intent(context, PushService.class), 0) == null) {
            return PushService.class.getName() + " is not declared in AndroidManifest.xml";
        }
        return null;
    }

    public static void reportConfigError(Context context, String title, String error) {
        PushLog.error(TAG, title + ": " + error, true);
    }

    private static String meta(Context context, String key) {
        try {
            // Without GET_META_DATA, metaData would be null and every key would read as missing.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            // Numeric manifest values come back as Integer or Float, so toString turns an app key
            // written as digits into its decimal string.
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppKey(Context context) {
        return meta(context, META_APP_KEY);
    }

    public static String getAppSecret(Context context) {
        return meta(context, META_APP_SECRET);
    }

    public static String getBaseUrl(Context context) {
        return meta(context, META_BASE_URL);
    }

    /**
     * PRODUCTION unless the meta-data names another one.
     */
    public static Environment getEnvironment(Context context) {
        try {
            // valueOf(null) throws a NullPointerException and an unknown name throws an
            // IllegalArgumentException; both fall back below.
            return Environment.valueOf(meta(context, META_ENV));
        } catch (Exception e) {
            return Environment.PRODUCTION;
        }
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isPushEnabled(Context context) {
        // The app key is read from the manifest on each call.
        return enabled && !TextUtils.isEmpty(getAppKey(context));
    }

    public static void collectDeviceInfo(Context context) {
        appVersion = readAppVersion(context);
    }

    public static void saveInstallInfo(Context context) {
        // Runs only while no install time is stored, so later starts keep the first time. The Long
        // default matches the Long written, so getPref returns the stored value.
        if (PrefUtils.getPref("mpush_install_time", 0L) == 0L) {
            PrefUtils.putPref("mpush_install_time", System.currentTimeMillis());
        }
    }

    /**
     * Loads the settings kept across starts.
     */
    public static void initConfig() {
        // The current value is kept when nothing is stored or the stored value isn't a String.
        pullType = PrefUtils.getPref("mpush_pull_type", pullType);
    }

    /**
     * "0": the pull modules start with the push service.
     */
    public static String getStartupMode() {
        return "0";
    }

    /**
     * Starts the vendor channel of the device's maker when the device supports it; the channel's
     * registration id goes through REG_IDS to the server and the local state.
     */
    public static void startRegistration(Context context) {
        BasePushManager manager = channelManager();
        // Without a matching channel or device support nothing is set up and appContext stays as
        // it was.
        if (manager == null || !manager.isSupport(context)) {
            return;
        }
        appContext = context.getApplicationContext();
        if ("xm".equals(manager.getSysFlag())) {
            String[] xm = PushConfig.getInstance().getXmConfig();
            // Only the "xm" channel gets the settings stored by setXmPushSetting, and it gets them
            // before it is started.
            manager.setPushSetting(xm[1], xm[2]);
        }
        String[] channel = PushConfig.getInstance().getNotifyConfig();
        manager.setNotificationChannel(channel[0], channel[1]);
        // The channel name and description go to the manager before it creates the channel, and
        // the channel exists before startService.
        manager.createNotificationChannel(context);
        manager.startService(context, REG_IDS);
    }

    private static BasePushManager channelManager() {
        // Only the channel codes "xm", "hw" and "vivo" have a manager; with any other code
        // startRegistration does nothing, parseMessage returns the intent unchanged and
        // clearNotification clears only local notifications.
        String channel = RomUtils.getChannel(Build.MANUFACTURER);
        if ("xm".equals(channel)) {
            return MiPushManager.getInstance();
        }
        if ("hw".equals(channel)) {
            return HmsPushManager.getInstance();
        }
        return "vivo".equals(channel) ? VivoPushManager.getInstance() : null;
    }

    /**
     * A channel's registration id is uploaded under its sysFlag, which stores it as
     * papush_<sysFlag> once the server took it.
     */
    private static final PushCallback REG_IDS = new PushCallback() {
        @Override
        public String getRegId(String sysFlag) {
            // "" when this channel has no stored id, or when the stored value isn't a String.
            return PrefUtils.getPref("papush_" + sysFlag, "");
        }

        @Override
        public void saveRegId(String sysFlag, String regId) {
            HttpApi.uploadAsyncStatis(appContext, sysFlag, regId);
        }
    };

    /**
     * The app became active: later requests say so, and the due statistics go out.
     */
    public static void reportResumedActivity(Context context, String packageName) {
        HttpApi.setActiveType("1");
        HttpApi.reportStatistics(context);
    }

    /**
     * Once per day for each key (the time of the last upload).
     */
    public static boolean isFlagSet(String key, Context context) {
        // True means an upload is due. For example, with a last upload at T, T+23 h gives false
        // and T+24 h gives true; a key never written reads 0 and so is always due.
        return System.currentTimeMillis() - PrefUtils.getPref(key, 0L) >= DAY;
    }

    /**
     * The extras of a message that the device's vendor channel delivered.
     */
    public static Intent parseMessage(Intent intent) {
        BasePushManager manager = channelManager();
        return manager == null ? intent : manager.parseMsgFromIntent(intent);
    }

    // ---- ids and device

    public static String getDeviceId(Context context) {
        // getPushId, getDvId and getDeviceId all end here and give the same id.
        return DeviceIdUtils.getDeviceId(context);
    }

    public static String getDvId(Context context) {
        return getDeviceId(context);
    }

    public static String getPushId(Context context) {
        return getDvId(context);
    }

    public static String getA3id(Context context) {
        // The platform's ANDROID_ID, read on each call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getRom(Context context) {
        // The maker and the build display id joined by "@", as in "maker@build".
        return Build.MANUFACTURER + "@" + Build.DISPLAY;
    }

    public static String getAppVersion(Context context) {
        // "" when the package lookup fails, so callers never get null from readAppVersion.
        return appVersion != null ? appVersion : readAppVersion(context);
    }

    private static String readAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void setEnableNewDevStorage(boolean enable) {
        // Read by DeviceIdUtils each time an id is requested; setNewDevStorage sets the same
        // field.
        newDevStorage = enable;
    }

    public static void setNewDevStorage(boolean enable) {
        setEnableNewDevStorage(enable);
    }

    public static boolean isNewDevStorage() {
        return newDevStorage;
    }

    // ---- switches

    public static void setHeartbeatEnabled(boolean enable) {
        heartbeatEnabled = enable;
    }

    public static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    public static void setCertificateVerifyEnabled(boolean enable) {
        verifyCertificate = enable;
    }

    public static boolean needVerifyCertificate() {
        return verifyCertificate;
    }

    public static void setEnableLocation(boolean enable) {
        locationEnabled = enable;
    }

    public static boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * false while a shown-ids upload is in flight.
     */
    public static void setShowFlag(boolean flag) {
        // hasPendingShowIds returns this flag unchanged; it starts as true.
        showFlag = flag;
    }

    public static boolean hasPendingShowIds() {
        return showFlag;
    }

    public static void setIgnoreAllPush(boolean ignore) {
        // Stored in PrefUtils, so unlike the in-memory switches it outlives the process.
        PrefUtils.putPref("mpush_ignore_all", ignore);
    }

    public static boolean getIgnoreAllPush() {
        return PrefUtils.getPref("mpush_ignore_all", false);
    }

    /**
     * The push service has work unless the app ignores all pushes.
     */
    public static boolean isPushNeeded() {
        return !getIgnoreAllPush();
    }

    public static void setIgnoreBadge(boolean ignore) {
        ignoreBadge = ignore;
    }

    public static void setLimitNotifyCount(int count, long duration) {
        // For example, count 3 and duration 60000 allow at most three notifications in any 60 s.
        limitCount = count;
        limitDuration = duration;
    }

    public static void setXmPushSetting(String appId, String appKey) {
        PushConfig.getInstance().setXMConfig(appId, appKey);
    }

    public static void setOppoPushSetting(String appId, String appKey) {
        PushConfig.getInstance().setOPConfig(appId, appKey);
    }

    public static void setMzPushSetting(String appId, String appKey) {
        PushConfig.getInstance().setMZConfig(appId, appKey);
    }

    /**
     * The notification channel (Android O) that notifications without their own channel use.
     */
    public static void setOnotificationChannel(String channelName, String channelDesc) {
        PushConfig.getInstance().setNotifyConfig(channelName, channelDesc);
    }

    public static boolean isAdrTypeMsg(JSONObject js) {
        // Checks adrtype at the top level, then recurses into the extension object; optJSONObject
        // returns null when it is absent, which ends the recursion with false. A missing adrtype
        // reads as "" and so isn't "1". For example, an extension object holding adrtype "1" gives
        // true.
        return js != null && ("1".equals(js.optString(PushEntity.EXTRA_PUSH_ADRTYPE))
                || isAdrTypeMsg(js.optJSONObject(PushEntity.EXTRA_PUSH_EXTENTION)));
    }

    public static boolean isAdrTypeMsg(Map<String, String> map) {
        // Only the map's top level is checked; there is no nested extension here.
        return map != null && "1".equals(map.get(PushEntity.EXTRA_PUSH_ADRTYPE));
    }

    // ---- pull

    public static String getPullType() {
        return pullType;
    }

    public static String getPullType(Context context) {
        return pullType;
    }

    public static void setPullType(String type, Context context) {
        // Set in memory and in PrefUtils, so initConfig restores it on the next start.
        pullType = type;
        PrefUtils.putPref("mpush_pull_type", type);
    }

    public static void recordPullType(String type, Context context) {
        setPullType(type, context);
    }

    /**
     * Stores the pull option (the gtop flag); it is uploaded now when the service runs, else at
     * its next start.
     */
    public static void setPullOptions(Context context, boolean enable, boolean isStartPush) {
        // Calls PrefUtils.init itself, so this works even before PushUtil.init; without it both
        // writes would be dropped.
        PrefUtils.init(context);
        PrefUtils.putPref("mpush_pull_option", enable);
        // Clearing the flag is what lets checkPullOptions upload the new value.
        PrefUtils.putPref("mpush_pull_option_sent", false);
        if (isStartPush) {
            checkPullOptions(context);
        }
    }

    public static void checkPullOptions(Context context) {
        // The default is true, so nothing is uploaded unless setPullOptions stored a value. The
        // flag is set before the upload, so later calls don't send the option again, whatever the
        // upload's outcome, until setPullOptions clears it.
        if (!PrefUtils.getPref("mpush_pull_option_sent", true)) {
            PrefUtils.putPref("mpush_pull_option_sent", true);
            HttpApi.uploadPullOption(context);
        }
    }

    public static boolean isServiceRunning(Context context, String packageName, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // Both the package and the class name must match exactly.
            if (info.service.getPackageName().equals(packageName) && info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    // ---- no disturb

    public static boolean loadNoDisturbStatus() {
        return PrefUtils.getPref("no_disturb_status", false);
    }

    public static boolean isNoDisturb() {
        return loadNoDisturbStatus();
    }

    public static boolean isNoDisturbEnabled() {
        return loadNoDisturbStatus();
    }

    /**
     * Stores the switch and tells the push service (NO_DISTURB_STATUS).
     */
    public static void saveNoDisturbStatus(Context context, boolean enable) {
        // The switch is stored even when context is null; only the broadcast is skipped.
        PrefUtils.putPref("no_disturb_status", enable);
        if (context == null) {
            return;
        }
        String packageName = context.getPackageName();
        Intent intent = new Intent(PushEntity.ACTION_PUSH_NO_DISTURB_STATUS);
        intent.putExtra(PushEntity.EXTRA_PUSH_NO_DISTURB_PACKAGE, packageName);
        intent.putExtra(PushEntity.EXTRA_PUSH_NO_DISTURB_STATUS, enable);
        // setPackage keeps the broadcast inside this app, and the permission argument delivers it
        // only to receivers that hold packageName + ACTION_NO_DISTURB_PERMISSION.
        intent.setPackage(packageName);
        context.sendBroadcast(intent, packageName + PushEntity.ACTION_NO_DISTURB_PERMISSION);
    }

    /**
     * The four no_disturb_* values that setNoDisturbTime stored, 0 when unset.
     */
    public static HashMap<String, Integer> getNoDisturbTime() {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (String key : new String[]{"no_disturb_start_hour", "no_disturb_start_minute", "no_disturb_end_hour", "no_disturb_end_minute"}) {
            // Each missing value reads 0, so with nothing stored start equals end and
            // isInNoDisturbPeriod returns false.
            map.put(key, PrefUtils.getPref(key, 0));
        }
        return map;
    }

    public static HashMap<String, Integer> getNoDisturbMap() {
        return getNoDisturbTime();
    }

    /**
     * Whether now lies in [start, end); a period may pass midnight, and start == end is empty.
     */
    public static boolean isInNoDisturbPeriod(int startHour, int startMinute, int endHour, int endMinute) {
        Calendar now = Calendar.getInstance();
        // Minutes since local midnight, from the default time zone; seconds are ignored.
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = startHour * 60 + startMinute;
        int end = endHour * 60 + endMinute;
        // For 22:00 to 07:00, start is 1320 and end is 420: at 23:30 (1410) the result is true, at
        // 06:59 (419) true, and at 07:00 (420) false. For 09:00 to 18:00 (540 to 1080) only the
        // middle branch applies.
        return start < end ? current >= start && current < end : start > end && (current >= start || current < end);
    }

    // ---- the socket's messages

    /**
     * A 4-byte big-endian length, then the data.
     */
    public static byte[] frame(byte[] data) {
        // For example, 5 bytes of data give 9 bytes: 00 00 00 05 followed by the data.
        return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
    }

    /**
     * The type byte (0 Msg, 1 Ping, 2 Ack), then the message.
     */
    public static byte[] serialize(Object msg) {
        // Any message that is neither Msg nor Ping gets type 2, and the cast below needs a
        // protobuf MessageLite.
        byte type = (byte) (msg instanceof Pb.Msg ? 0 : msg instanceof Pb.Ping ? 1 : 2);
        byte[] body = ((MessageLite) msg).toByteArray();
        // One extra byte for the type: a 10-byte body gives 11 bytes, with the type at index 0.
        byte[] data = new byte[body.length + 1];
        data[0] = type;
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }

    /**
     * The message after the type byte, or null when it doesn't parse.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parse(byte[] data, Class<T> clazz) {
        try {
            // Calls the class's static parseFrom(byte[]) through reflection on the bytes after
            // index 0; the type byte isn't checked against clazz. Empty or null data makes
            // copyOfRange throw, and the catch returns null.
            return (T) clazz.getMethod("parseFrom", byte[].class).invoke(null, (Object) Arrays.copyOfRange(data, 1, data.length));
        } catch (Exception e) {
            PushLog.error(TAG, "parse " + clazz.getSimpleName() + " err: " + e);
            return null;
        }
    }

    public static Msg toMsg(Pb.Msg pushMsg) {
        Msg msg = new Msg();
        // Only the d field is copied.
        msg.d = pushMsg.getD();
        return msg;
    }

    /**
     * A message without a target package goes to every app (the super package).
     */
    public static boolean isSuperPackage(String packageName) {
        // Both null and "" count as the super package.
        return TextUtils.isEmpty(packageName);
    }

    public static void saveLastPackage(Context context, String packageName) {
        PrefUtils.putPref("mpush_last_pkg", packageName);
    }

    public static void clearSuperPackageFlag(Context context) {
        // Writes "" instead of removing the key, so a later read gets "" and not its default.
        PrefUtils.putPref("mpush_last_pkg", "");
    }

    /**
     * The packages with a receiver for pushed messages, this one first.
     */
    public static List<String> getMessageReceiverPackages(Context context) {
        // LinkedHashSet keeps this app first and drops a package that appears more than once.
        Set<String> packages = new LinkedHashSet<String>();
        packages.add(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(new Intent(PushEntity.ACTION_PUSH_MESSAGE), 0);
        if (receivers != null) {
            for (ResolveInfo info : receivers) {
                packages.add(info.activityInfo.packageName);
            }
        }
        return new ArrayList<String>(packages);
    }

    // ---- heartbeat

    /**
     * An alarm that sends the push service its "service-ping" after the interval; each ping
     * arms the next one.
     */
    public static void scheduleHeartbeat(Context context, long interval) {
        Intent intent = new Intent(context, PushService.class);
        intent.putExtra("service-cmd", "service-ping");
        // The same request code and target give the same PendingIntent each time;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with an equal PendingIntent replaces the one already set, so at most
        // one heartbeat is pending. The interval is in ms on the elapsed clock, which counts deep
        // sleep, and the alarm wakes the device.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, operation);
    }

    public static void startHeartbeat(Context context, long interval) {
        scheduleHeartbeat(context, interval);
    }

    public static String getSocketAddress(Context context) {
        // For example, "com.example.app.papush.lock".
        return context.getPackageName() + ".papush.lock";
    }

    /**
     * The wait before the next connection attempt: the square of the try count in seconds (at
     * most 5 minutes), one minute without a network.
     */
    public static int getConnectDelay(int retryCount, boolean networkConnected) {
        // Retry 3 gives 9 s (9000), retry 17 gives 289000, and from retry 18 on (324 s) the 300 s
        // cap applies: 300000.
        return networkConnected ? Math.min(retryCount * retryCount, 300) * 1000 : 60000;
    }

    // ---- notifications and the app

    public static int nextNotifyId() {
        return notifyIds.incrementAndGet();
    }

    public static boolean hasMode(int mode, int bit) {
        // For mode 5 (binary 101), bit 2 gives true and bit 1 gives false.
        return (mode & (1 << bit)) != 0;
    }

    /**
     * Shows a SHOW message; its click goes to PushNotificationClickReceiver, its id waits in
     * mpush_show_id for the shown-ids upload.
     */
    public static void showNotification(Context context, String packageName, JSONObject msg, int notifyId) {
        // Ignore-all is checked first, so ignored messages don't use a limit slot; once
        // withinNotifyLimit returns true, the time is counted even if posting fails.
        if (getIgnoreAllPush() || !withinNotifyLimit()) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] channel = PushConfig.getInstance().getNotifyConfig();
        // The message's own channel comes first, then the configured channel name, then "papush".
        String channelId = msg.optString(PushEntity.EXTRA_PUSH_CHANNEL_ID);
        if (TextUtils.isEmpty(channelId)) {
            channelId = TextUtils.isEmpty(channel[0]) ? "papush" : channel[0];
        }
        // The channel is created only on Android 8.0 and later and only if it doesn't exist; its
        // name is the id, and an existing channel isn't changed.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channel[1]);
            nm.createNotificationChannel(notificationChannel);
        }
        Intent click = new Intent(PushEntity.ACTION_PUSH_INTENT_CLICK);
        click.setClass(context, PushNotificationClickReceiver.class);
        click.putExtra(PushEntity.EXTRA_PUSH_MESSAGE_STRING, msg.toString());
        // Using notifyId as request code gives each notification its own PendingIntent; with a
        // shared code, FLAG_UPDATE_CURRENT would replace the message extras of earlier
        // notifications.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notifyId, click, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An application without its own icon gets a platform chat icon.
        int icon = context.getApplicationInfo().icon;
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(msg.optString(PushEntity.EXTRA_PUSH_TITLE))
                .setContentText(msg.optString(PushEntity.EXTRA_PUSH_CONTENT))
                .setNumber(msg.optInt(PushEntity.EXTRA_PUSH_BADGE))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        nm.notify(notifyId, notification);
        String id = msg.optString(PushEntity.EXTRA_PUSH_ID);
        String shown = AppInfoUtil.getString("mpush_show_id");
        // For example, stored "a" and id "b" give "a&b"; with nothing stored, just "b".
        AppInfoUtil.putString("mpush_show_id", TextUtils.isEmpty(shown) ? id : shown + "&" + id);
    }

    /**
     * At most limitCount notifications in limitDuration ms, when a limit is set.
     */
    private static synchronized boolean withinNotifyLimit() {
        long now = System.currentTimeMillis();
        // Drops the times older than the window: with a 60000 ms window, a time from 61 s ago
        // goes.
        while (!shownTimes.isEmpty() && now - shownTimes.getFirst() > limitDuration) {
            shownTimes.removeFirst();
        }
        // With a limit of 3 and times at 0 s, 10 s and 20 s, a call at 30 s is refused and not
        // recorded; at 61 s the first time has gone, so it is allowed and recorded.
        if (limitCount > 0 && shownTimes.size() >= limitCount) {
            return false;
        }
        shownTimes.add(now);
        return true;
    }

    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        BasePushManager manager = channelManager();
        if (manager != null && manager.isSupport(context)) {
            // Only the vendor channel's own notifications are cleared here, and only when the
            // device supports that channel.
            manager.clearNotification(context);
        }
    }

    /**
     * The launcher badge through the launchers' BADGE_COUNT_UPDATE broadcast; false when badges
     * are ignored or no launcher listens.
     */
    public static boolean setBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A badge needs the launch activity's class name, so an app without a launch component
        // gets false.
        if (ignoreBadge || launch == null || launch.getComponent() == null) {
            return false;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        // Sent only when some receiver resolves the intent, so false means nothing would listen.
        if (!ReceiverChecker.hasReceiver(context, intent)) {
            return false;
        }
        context.sendBroadcast(intent);
        return true;
    }

    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matches only the process named after the package, and only at foreground
                // importance; a null process list gives false.
                if (info.processName.equals(packageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startApp(Context context, String packageName) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            // NEW_TASK lets a non-Activity context start it, and RESET_TASK_IF_NEEDED brings back
            // an existing task instead of stacking a new one.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launch);
        }
    }

    /**
     * A newly installed app may be one of the mapped services.
     */
    public static void onPackageAdded(Context context) {
        MapServiceConfig.update(context);
    }

    /**
     * A push message was opened: its id is kept in mpush_open_id and reported read (a failed
     * report goes out with the next cached reads).
     */
    public static void handlePush(Context context, String id) {
        String opened = AppInfoUtil.getString("mpush_open_id");
        // The id is stored locally before the read report is sent.
        AppInfoUtil.putString("mpush_open_id", TextUtils.isEmpty(opened) ? id : opened + "&" + id);
        HttpApi.uploadMsgRead(context, id);
    }

    public static String formatTime(long time, SimpleDateFormat format) {
        // The caller's format sets the pattern and the time zone; SimpleDateFormat isn't
        // thread-safe, so a format shared between threads needs outside locking.
        return format.format(new Date(time));
    }
}
