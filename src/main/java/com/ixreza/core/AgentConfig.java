/*
 * Keeps the agent's settings in one instance, plus a static time base read from the clocks when
 * the class initializes. The app's setters and the config parsing write plain fields, and the rest
 * of the agent reads them through getters, many of which are aliases: several AtomicBoolean fields
 * are one object, and groups of getters return the same switch, so changing one changes all its
 * names. The app version and config address are filled lazily from the Context on first read, so
 * initContext should run before them. Time methods return values relative to the base.
 */
package com.ixreza.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.SystemClock;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.AppInfoBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The agent's settings: what the app sets through IxreZa, what the config response switches, and
 * the time base. Relative times count from the time base taken when this class loads: ms from
 * currentTimeMs, µs from currentTimeUs (the unit of view, method and action-chain times).
 * Thresholds are kept in the unit of the values they are compared with. The config address comes
 * from the app's string resource "ixreza_config_url" unless withConfigUrl or SDKConfig.properties
 * sets one (getSetting).
 */
public final class AgentConfig {
    public static final Logger logger = LogManager.getLogger();
    public static final Logger log = logger;
    /**
     * A new random UUID each time the class loads, so every process start gets its own id.
     */
    public static String agentId = UUID.randomUUID().toString();
    public static long appStartTime;
    public static long restartTime;
    public static boolean resumedFromBackground;
    public static boolean ignoreStartDuration;
    public static boolean backgroundUploadPending;

    /**
     * The three base readings are taken one after another at class initialization; relative times
     * count from BASE_UPTIME_MS, a clock that stops during deep sleep, while BASE_ELAPSED_MS keeps
     * counting through it.
     */
    private static final long BASE_UPTIME_MS = SystemClock.uptimeMillis();
    private static final long BASE_ELAPSED_MS = SystemClock.elapsedRealtime();
    /**
     * The wall-clock reading of the base, so a relative time in ms plus this value gives an
     * approximate wall-clock time.
     */
    private static final long BASE_WALL_MS = System.currentTimeMillis();
    private static long startWallMs;
    private static long startEndMs;
    private static int responseCode;
    private static String verifyAddress;

    private static final AgentConfig INSTANCE = new AgentConfig();

    /** One debug switch under the names the callers use. */
    public final AtomicBoolean debugEnabled = new AtomicBoolean(false);
    /**
     * Each alias is the same object as debugEnabled, so setting netLogEnabled also turns on
     * verbose and progress logging; none of the six can be switched alone.
     */
    public final AtomicBoolean debugLogEnabled = debugEnabled;
    public final AtomicBoolean logEnabled = debugEnabled;
    public final AtomicBoolean verboseLogEnabled = debugEnabled;
    public final AtomicBoolean netLogEnabled = debugEnabled;
    public final AtomicBoolean progressLogEnabled = debugEnabled;
    public final AtomicBoolean enabled = new AtomicBoolean(true);
    public final AtomicBoolean commonInfoEnabled = new AtomicBoolean(false);
    public final AtomicBoolean saveNetResult = new AtomicBoolean(false);
    /**
     * backupEnabled is the same object as saveNetResult, so the two names always agree.
     */
    public final AtomicBoolean backupEnabled = saveNetResult;
    public final AtomicBoolean requestResponseEnabled = new AtomicBoolean(false);

    /**
     * Only the application context is stored (see initContext), so this reference does not hold on
     * to an Activity.
     */
    private Context context;
    private String token;
    private String appVersion;
    private String configUrl;
    private String channelId = "";
    private List<String> traceProcessList;
    private boolean traceAll;
    private boolean tcpPingOpen;
    private int tcpPingCount;
    private Map<String, String> customValues;
    private String crashSavePath;
    private boolean nativeCrashEnabled;
    private boolean logcatDebug;
    private boolean loadSo = true;
    private String netResultPath;
    /**
     * volatile so a write is seen by the next isRunning, isStarted or isCollectEnabled call on any
     * thread.
     */
    private volatile boolean running;
    private boolean startFailed;
    private Map<String, List<String>> httpDnsResult;
    private String deviceIp = "";
    private String deviceIpv6 = "";
    private String dataServerAddress = "";
    private String statMainId = "";
    /**
     * Filled by addAddress and copied out by getPingAddresses, both under this object's lock.
     */
    private final List<String> pingAddresses = new ArrayList<>();

    /**
     * Feature switches start on until a setter turns them off; dataMergeEnabled and
     * systemLogcatEnabled start off.
     */
    private boolean netEnabled = true, crashEnabled = true, webViewEnabled = true, interactEnabled = true,
            anrEnabled = true, lagEnabled = true, activityEnabled = true, actionActivityEnabled = true,
            sessionEnabled = true, mediaEnabled = true, videoCallEnabled = true, flutterEnabled = true;
    private boolean dataMergeEnabled, systemLogcatEnabled, crashThreadEnabled = true;
    /**
     * Unlike the other switches, volatile, so a change from one thread is seen by the next read on
     * another.
     */
    private volatile boolean userActionEnabled = true;

    /**
     * Lag and stream thresholds are frames per second; the view, action and launch thresholds are
     * µs, for example 3,000,000 µs is 3 s for a slow view and 5,000,000 µs is 5 s for a cold
     * launch.
     */
    private int lagThreshold = 30, liveStreamThreshold = 10, videoCallThreshold = 10;
    private double viewThreshold = 3000000, actionThreshold = 2000000;
    private double coldLaunchThreshold = 5000000, warmLaunchThreshold = 3000000, hotLaunchThreshold = 2000000;
    /**
     * The crash trail count is read back as getMaxActivityCount; 1024 KB is a default request
     * cache limit of 1 MB.
     */
    private int crashTrailThreshold = 20;
    private int dataSaveThresholdKb = 1024;
    /**
     * 1000 µs, so by default the trace minimum is 1 ms.
     */
    private long traceMinDurationUs = 1000;
    private int h5LoadTimeThreshold;
    private float h5FirstPaintThreshold;

    private boolean coldStartPending, firstLaunch;
    private long coldLaunchTime, warmLaunchTime, hotLaunchTime, launchStartTime;

    private AgentConfig() {
    }

    public static AgentConfig getInstance() {
        return INSTANCE;
    }

    // ---- time base ----

    public static void recordStartTime() {
        // These record wall-clock ms, not time since the base.
        startWallMs = System.currentTimeMillis();
    }

    public static void recordEndTime() {
        startEndMs = System.currentTimeMillis();
    }

    public static long getAppStartedTimeMs() {
        return startWallMs;
    }

    /** An uptime in ms as µs since the time base. */
    public static long convertUptime(long uptimeMs) {
        // Worked example: with a base uptime of 5,000 ms, an uptime of 6,500 ms becomes (6,500 -
        // 5,000) x 1,000 = 1,500,000 µs; an uptime taken before the base gives a negative value.
        return (uptimeMs - BASE_UPTIME_MS) * 1000L;
    }

    public static long currentTimeMs() {
        // Milliseconds since the base on the uptime clock, so deep sleep adds nothing;
        // getCurrentTimeMs and getMonitorTime return the same value.
        return SystemClock.uptimeMillis() - BASE_UPTIME_MS;
    }

    public static long getCurrentTimeMs() {
        return currentTimeMs();
    }

    public static long getMonitorTime() {
        return currentTimeMs();
    }

    public static long currentTimeUs() {
        // Scales uptimeMillis by 1000, so the resolution is still 1 ms and the last three digits
        // are always 0.
        return convertUptime(SystemClock.uptimeMillis());
    }

    public static long getCurrentTime() {
        return currentTimeUs();
    }

    /**
     * getCurrentTime and nowMillis both return currentTimeUs, so callers of nowMillis receive µs.
     */
    public static long nowMillis() {
        return currentTimeUs();
    }

    /** The launch is the time base itself, so its relative time is 0. */
    public static long getLaunchTime() {
        return 0L;
    }

    /** Time since the time base that also counts deep sleep. */
    public static long getElapsedMonitorTime() {
        // Subtracting currentTimeMs from this gives roughly how long the device has been in deep
        // sleep since the base.
        return SystemClock.elapsedRealtime() - BASE_ELAPSED_MS;
    }

    public long getStartTimeMs() {
        // The wall-clock ms at the base; getBaseUptimeMs and getStartUptime return the matching
        // uptime reading.
        return BASE_WALL_MS;
    }

    public long getBaseUptimeMs() {
        return BASE_UPTIME_MS;
    }

    public long getStartUptime() {
        return BASE_UPTIME_MS;
    }

    public static void setResponseCode(int code) {
        responseCode = code;
    }

    public static String getVerifyAddress() {
        return verifyAddress;
    }

    public static String getDefaultResultAddress() {
        // The default result address is the config address, so it runs the same lazy lookup as
        // getConfigUrl.
        return INSTANCE.getConfigUrl();
    }

    public static String getDnsServerIp() {
        try {
            ConnectivityManager cm = (ConnectivityManager) DataSender.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
            List<InetAddress> servers = properties.getDnsServers();
            return servers.get(0).getHostAddress();
        } catch (Exception e) {
            return "0.0.0.0";
        }
    }

    // ---- identity, set through IxreZa ----

    public void initContext(Context context) {
        // A null context leaves any earlier one in place.
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getAppKey() { return token; }
    /**
     * getAppId turns a missing token into an empty string, while getToken and getAppKey return it
     * as null.
     */
    public String getAppId() { return token == null ? "" : token; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setChannelId(String channelId) { this.channelId = channelId; }
    public void setConfigUrl(String configUrl) { this.configUrl = configUrl; }

    public String getConfigUrl() {
        // A null or empty address falls back to the string resource; if that is missing too, null
        // is stored and the lookup runs again on the next call.
        if (configUrl == null || configUrl.length() == 0) {
            configUrl = getSetting("ixreza_config_url");
        }
        return configUrl;
    }

    /** A setting that ships with the app: the string resource of that name, or null. */
    public static String getSetting(String name) {
        // The stored context wins, and DataSender's context is used only until initContext runs.
        // getIdentifier returns 0 for a missing resource and a null context is mapped to 0 too, so
        // both give null instead of throwing.
        Context context = INSTANCE.context != null ? INSTANCE.context : DataSender.getContext();
        int id = context == null ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public String getAppVersion() {
        // Read once from the package manager and cached, for example versionName 2.1 with
        // versionCode 21 gives 2.1(21); on failure the empty string is cached so the lookup is not
        // retried. Without a context it returns the unset value and tries again next time.
        if (appVersion == null && context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName + "(" + info.versionCode + ")";
            } catch (Exception e) {
                appVersion = "";
            }
        }
        return appVersion;
    }

    public AppInfoBean getAppInfo() {
        AppInfoBean bean = new AppInfoBean();
        // Without a context the app name is empty; channelId starts as an empty string unless set
        // otherwise.
        bean.mAppName = context == null ? "" : context.getPackageName();
        bean.mAppVersion = getAppVersion();
        bean.mAppId = getAppId();
        bean.mChannelId = channelId;
        return bean;
    }

    public List<String> getTraceProcessList() { return traceProcessList; }
    /**
     * The list is kept as given, not copied, so later changes the caller makes show through
     * getTraceProcessList.
     */
    public void setTraceProcessList(List<String> list) { this.traceProcessList = list; }
    public void setAllLaunch(boolean enable) { this.traceAll = enable; }
    public boolean isTraceAllProcesses() { return traceAll; }

    public void setTcpPing(boolean enable, int count) {
        this.tcpPingOpen = enable;
        this.tcpPingCount = count;
    }

    public boolean isTcpPingOpen() { return tcpPingOpen; }
    public Map<String, String> getCustomValues() { return customValues; }
    /**
     * Stored by reference; getThirdInfoMap returns the same map as getCustomValues.
     */
    public void setCustomValues(Map<String, String> values) { this.customValues = values; }
    public Map<String, String> getThirdInfoMap() { return customValues; }
    public void setCrashSavePath(String path) { this.crashSavePath = path; }
    public void setNativeCrashEnabled(boolean enable) { this.nativeCrashEnabled = enable; }
    public boolean isLogcatDebug() { return logcatDebug; }
    public void setLogcatDebug(boolean logcatDebug) { this.logcatDebug = logcatDebug; }
    public boolean isLoadSo() { return loadSo; }
    public void setLoadSo(boolean loadSo) { this.loadSo = loadSo; }
    public void setNetResultPath(String path) { this.netResultPath = path; }
    public String getBackupData() { return netResultPath; }
    public boolean isRunning() { return running; }
    public void setRunning(boolean running) { this.running = running; }
    public boolean isStarted() { return running; }
    public void setStartFailed(boolean startFailed) { this.startFailed = startFailed; }
    public void setHttpDnsResult(Map<String, List<String>> result) { this.httpDnsResult = result; }

    /** The host that the app's HTTP DNS resolved to this address, or null. */
    public String getHttpDnsHost(String ip) {
        // The field is read once into a local, so the loop keeps using one map even if
        // setHttpDnsResult runs meanwhile. The first host whose list holds ip wins; if several
        // hosts share an address, the map's iteration order decides.
        Map<String, List<String>> result = httpDnsResult;
        if (result != null) {
            for (Map.Entry<String, List<String>> entry : result.entrySet()) {
                if (entry.getValue() != null && entry.getValue().contains(ip)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    // ---- values from the config response ----

    public String getDeviceIp() { return deviceIp; }
    /**
     * The device addresses and the data server address start as empty strings, so their getters
     * return an empty string rather than null until a setter runs.
     */
    public void setDeviceIp(String ip) { this.deviceIp = ip; }
    public String getDeviceIpv6() { return deviceIpv6; }
    public void setDeviceIpv6(String ip) { this.deviceIpv6 = ip; }
    public void setDataServerAddress(String address) { this.dataServerAddress = address; }
    public String getUploadUrl() { return dataServerAddress; }
    public void setStatMainId(String id) { this.statMainId = id; }
    public String getStatminId() { return statMainId; }
    public boolean shouldUpdatePingAddresses() { return true; }

    /** Type 1 is the data server, type 2 a ping address; a primary ping address starts a new list. */
    public synchronized void addAddress(String address, int type, boolean primary) {
        // Only type 2 changes the list. A primary address clears it first and any other appends,
        // so primary a, then b, then primary c leaves [c]; duplicates are kept.
        if (type == 2) {
            if (primary) {
                pingAddresses.clear();
            }
            pingAddresses.add(address);
        }
    }

    public synchronized String[] getPingAddresses() {
        // Returns an array copy taken under the lock, so callers never see the list while
        // addAddress is changing it.
        return pingAddresses.toArray(new String[0]);
    }

    public void setNetEnabled(boolean b) { netEnabled = b; }
    public void setCrashEnabled(boolean b) { crashEnabled = b; }
    public void setWebViewEnabled(boolean b) { webViewEnabled = b; }
    public void setInteractEnabled(boolean b) { interactEnabled = b; }
    public void setAnrEnabled(boolean b) { anrEnabled = b; }
    public void setLagEnabled(boolean b) { lagEnabled = b; }
    public void setActivityEnabled(boolean b) { activityEnabled = b; }
    public void setActionActivityEnabled(boolean b) { actionActivityEnabled = b; }
    public void setSessionEnabled(boolean b) { sessionEnabled = b; }
    public void setMediaEnabled(boolean b) { mediaEnabled = b; }
    public void setVideoCallEnabled(boolean b) { videoCallEnabled = b; }
    public void setFlutterEnabled(boolean b) { flutterEnabled = b; }
    public void setDataMergeEnabled(boolean b) { dataMergeEnabled = b; }
    public void setSystemLogcatEnabled(boolean b) { systemLogcatEnabled = b; }
    public void setCrashThreadEnabled(boolean b) { crashThreadEnabled = b; }

    public boolean isNetEnabled() { return netEnabled; }
    /**
     * Several getters are second names for one switch: isNetworkMonitorEnabled matches
     * isNetEnabled, isFpsLagEnabled matches isLagMonitorEnabled, and the media, video call and
     * action pairs likewise.
     */
    public boolean isNetworkMonitorEnabled() { return netEnabled; }
    public boolean isCrashEnabled() { return crashEnabled; }
    public boolean isWebViewEnabled() { return webViewEnabled; }
    public boolean isInteractEnabled() { return interactEnabled; }
    public boolean isAnrMonitorEnabled() { return anrEnabled; }
    public boolean isLagMonitorEnabled() { return lagEnabled; }
    public boolean isFpsLagEnabled() { return lagEnabled; }
    public boolean isActivityMonitorEnabled() { return activityEnabled; }
    public boolean isActionMonitorEnabled() { return actionActivityEnabled; }
    public boolean isUserActionEnabled() { return userActionEnabled; }
    public void setUserActionEnabled(boolean b) { userActionEnabled = b; }
    /**
     * isForegroundEnabled reads the session switch, isLogcatEnabled the system logcat switch and
     * isCrashGuardEnabled the crash thread switch.
     */
    public boolean isForegroundEnabled() { return sessionEnabled; }
    public boolean isLiveStreamMonitorEnabled() { return mediaEnabled; }
    public boolean isMediaMonitorEnabled() { return mediaEnabled; }
    public boolean isVideoCallMonitorEnabled() { return videoCallEnabled; }
    public boolean isVideoMonitoringEnabled() { return videoCallEnabled; }
    public boolean isFlutterEnabled() { return flutterEnabled; }
    public boolean isLogcatEnabled() { return systemLogcatEnabled; }
    public boolean isCrashGuardEnabled() { return crashThreadEnabled; }
    /**
     * True while any of six switches (network, crash, WebView, interaction, lag, activity) is on;
     * ANR, session, media and the others do not count.
     */
    public boolean isPerformanceEnabled() { return netEnabled || crashEnabled || webViewEnabled || interactEnabled || lagEnabled || activityEnabled; }
    public boolean isActionEnabled() { return actionActivityEnabled; }

    /** The agent's own switch: stopSDK and pauseSDK turn it off. */
    public boolean isEnabled() { return enabled.get(); }
    /**
     * This and the eight getters below read the same enabled flag as isEnabled, so turning it off
     * stops every one of them at once.
     */
    public boolean isAgentEnabled() { return enabled.get(); }
    public boolean isReportEnabled() { return enabled.get(); }
    public boolean isTraceEnabled() { return enabled.get(); }
    public boolean isUploadEnabled() { return enabled.get(); }
    public boolean isEventEnabled() { return enabled.get(); }
    public boolean isMetricEnabled() { return enabled.get(); }
    public boolean isCustomDataEnabled() { return enabled.get(); }
    public boolean isLaunchTimeEnabled() { return enabled.get(); }
    public boolean isNetProbeEnabled() { return enabled.get(); }

    /** Bodies are always gzipped; the collector answers in plain JSON. */
    public boolean isGzipEnabled() { return true; }
    public boolean isCompressEnabled() { return true; }

    /** The native DNS/socket hook is not part of this build, so nothing waits for it. */
    public boolean isHookEnabled() { return false; }
    public boolean isHookMonitorEnabled() { return false; }
    /** The hooked requests' addresses are kept while the agent's network monitor runs, to name its socket records. */
    public boolean isCollectEnabled() { return running && netEnabled; }
    public boolean isBridgeInjectionForced() { return false; }

    /** The Java TCP ping runs while the agent may load its ping support (not on x86 or mips). */
    public boolean isNativePingSupported() { return loadSo; }

    /** Crash-only mode: the agent itself crashed in the last run. */
    public boolean isCrashOnlyMode() {
        // False without a context; otherwise the safeGuard preference in the CrashSafeGuard store,
        // read through ActivityTracker, decides.
        return context != null && ActivityTracker.getBooleanPref(context, "CrashSafeGuard", "safeGuard");
    }

    // ---- limits and thresholds ----

    public void setLagThreshold(int fps) { lagThreshold = fps; }
    public int getLagFpsThreshold() { return lagThreshold; }
    public void setLiveStreamThreshold(int fps) { liveStreamThreshold = fps; }
    public int getLowFpsThreshold() { return liveStreamThreshold; }
    public void setVideoCallThreshold(int fps) { videoCallThreshold = fps; }
    public int getFpsThreshold() { return videoCallThreshold; }
    public void setViewThreshold(double us) { viewThreshold = us; }
    public double getSlowViewThreshold() { return viewThreshold; }
    public void setActionThreshold(double us) { actionThreshold = us; }
    public double getSlowActionThreshold() { return actionThreshold; }
    /**
     * setFirstLaunchThreshold fills the cold launch threshold and setCoolLaunchThreshold the warm
     * one, both in µs.
     */
    public void setFirstLaunchThreshold(double us) { coldLaunchThreshold = us; }
    public double getColdLaunchThreshold() { return coldLaunchThreshold; }
    public void setCoolLaunchThreshold(double us) { warmLaunchThreshold = us; }
    public double getWarmLaunchThreshold() { return warmLaunchThreshold; }
    public void setHotLaunchThreshold(double us) { hotLaunchThreshold = us; }
    public double getHotLaunchThreshold() { return hotLaunchThreshold; }
    public void setCrashTrailThreshold(int count) { crashTrailThreshold = count; }
    public int getMaxActivityCount() { return crashTrailThreshold; }
    public void setDataSaveThresholdKb(int kb) { dataSaveThresholdKb = kb; }
    public int getMaxRequestCacheKb() { return dataSaveThresholdKb; }
    /**
     * The argument is stored unchanged as traceMinDurationUs and returned as is by
     * getTraceMinDuration.
     */
    public void setInteractThresholdMs(int us) { traceMinDurationUs = us; }
    public long getTraceMinDuration() { return traceMinDurationUs; }
    public void setH5LoadTimeThreshold(int ms) { h5LoadTimeThreshold = ms; }
    public void setH5FirstPaintThreshold(float ms) { h5FirstPaintThreshold = ms; }
    /**
     * Fixed values that no setter here changes: 20 actions, a 10 s timeout, and 10000 for the ping
     * and upload intervals.
     */
    public int getActionLimit() { return 20; }
    public int getPingInterval() { return 10000; }
    public int getTimeoutSeconds() { return 10; }
    public long getUploadInterval() { return 10000L; }

    // ---- launch times (ms) ----

    public void setColdStartPending(boolean pending) { coldStartPending = pending; }
    public boolean isColdStartPending() { return coldStartPending; }
    public void setFirstLaunch(boolean first) { firstLaunch = first; }
    public boolean isFirstLaunch() { return firstLaunch; }
    /**
     * appStartTime is static, so this instance setter and getter share it with direct reads of
     * AgentConfig.appStartTime.
     */
    public void setAppStartTime(long time) { appStartTime = time; }
    public long getAppStartTime() { return appStartTime; }
    /**
     * setFirstLaunchDuration and setColdLaunchTime both fill coldLaunchTime, while
     * setColdStartDuration fills warmLaunchTime, the value getWarmLaunchTime returns.
     */
    public void setFirstLaunchDuration(long ms) { coldLaunchTime = ms; }
    public void setColdStartDuration(long ms) { warmLaunchTime = ms; }
    public void setHotStartDuration(long ms) { hotLaunchTime = ms; }
    public long getColdLaunchTime() { return coldLaunchTime; }
    public void setColdLaunchTime(long ms) { coldLaunchTime = ms; }
    public long getWarmLaunchTime() { return warmLaunchTime; }
    public void setWarmLaunchTime(long ms) { warmLaunchTime = ms; }
    public long getHotLaunchTime() { return hotLaunchTime; }
    public void setHotLaunchTime(long ms) { hotLaunchTime = ms; }
    public void setLaunchStartTime(long time) { launchStartTime = time; }

    @Override
    public String toString() {
        // Calls getConfigUrl, so printing the config can run the resource lookup and store its
        // result.
        return "AgentConfig { appKey='" + token + "', configUrl='" + getConfigUrl() + "', channelId='" + channelId
                + "', appVersion='" + appVersion + "', running=" + running + ", debug=" + debugEnabled.get() + " }";
    }
}
