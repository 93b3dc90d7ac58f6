/*
 * Assembles an upload package from locally stored data and, after a send, updates the store
 * according to what was sent. preparePackage fills the device and app headers and may add a
 * system-info item. It then walks the stored sessions, loading their pages and events under a
 * 102400 size budget and giving each a status. Background events stored under the stub id become
 * an extra session, and stored errors are appended. writeReport later reads those same statuses to
 * decide which records to discard, archive or mark as sent. App and device info are cached in
 * static fields after their first build.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class ReportBuilder {


    /**
     * Returns null when there is nothing to send. result.valid is set to false whenever a page,
     * event or error query leaves its overflow flag false.
     */
    public static ReportPackage preparePackage(DataProvider provider) {
        Context context = SdkConfig.appContext;
        ReportPackage result = new ReportPackage();
        result.deviceId = DeviceIdHelper2.getCookieId(context);
        result.appId = SdkConfig.appId;
        result.appInfo = getAppInfo();
        result.deviceInfo = getDeviceInfo();
        result.cookieId = DeviceIdHelper2.getNewCookieId(context);
        result.sessionKey = SdkConfig.sessionKey;
        result.networkType = SdkConfig.networkType;
        // The running size starts at the header estimate plus 3. Each session adds the string
        // sizes the provider reports. The loop stops after the session that pushes the total past
        // 102400, and that session is still included.
        int itemsTotalSize = result.estimateSize() + 3;
        boolean hasSysInfo = false;
        // A nonzero prefs flag adds a system-info item; writeReport calls
        // SkyEyePrefs.setFlag(false) once a type 1 item has been sent.
        if (hasPreviousSession()) {
            ReportItem item = new ReportItem();
            item.type = 1;
            item.systemInfo = collectSystemInfo();
            result.items.add(item);
            itemsTotalSize += MsgPackWriter.sizeOfInt(item.type) + item.systemInfo.estimateSize();
            hasSysInfo = true;
        }

        List<SessionRecord> sessions = provider.getSessions();
        List<SessionRecord> validSessions = new ArrayList<SessionRecord>();
        int validSessionCount = 0;
        for (SessionRecord session : sessions) {

            // Any stored status 1 session turns tracking on, which keeps addSessionStart from
            // adding another start item to this package.
            if (session.status == 1 && !SdkConfig.enableTracking) {
                SdkConfig.enableTracking = true;
            }
            // One-element arrays act as out parameters that the provider fills with a string size
            // and an overflow flag.
            boolean pageOverFlow[] = new boolean[1];
            long stringSize[] = new long[1];

            session.pages = provider.getPages(session.id, 102400L, stringSize, pageOverFlow);
            Logger.debugLog("Count of Pages = " + session.pages.size() + " is over " + pageOverFlow[0]);
            long eventStringSize[] = new long[1];
            boolean eventOverFlow[] = new boolean[1];
            List<String> eventIds = new ArrayList<String>();
            session.events = provider.getEvents(session.id, 102400L, eventStringSize, eventIds, eventOverFlow);
            session.eventIds = eventIds;
            Logger.debugLog("Count of Events = " + session.events.size() + " ID: " + eventIds.size() + " is over " + eventOverFlow[0]);
            // For the session matching the stored id, a non-start session with durationSec 0 gets
            // status 2 and a duration of stored time minus startTime. For example, 1065000 minus
            // 1000000 gives 65 s. A non-start session with a nonzero duration gets 3. Start
            // sessions (status 1) take durationMillis / 1000. Other non-start sessions become 3.
            if (session.id.equals(SkyEyePrefs.getLongtimeStringB())) {
				if (session.status != 1) {
					if (session.durationSec == 0) {
						session.durationSec = (int) ((SkyEyePrefs.getShorttimeLongH() - session.startTime) / 1000);
						session.status = 2;
					} else {
						session.status = 3;
					}
				} else {
					session.durationSec = (int) (session.durationMillis / 1000);
				}
            } else {
            	if (session.status != 1) {
            		session.status = 3;
            	} else {
            		session.durationSec = (int) (session.durationMillis / 1000);
            	}
            }
            
            // Clamps the duration to 0..86400 seconds, so -5 becomes 0 and 90000 becomes 86400.
            session.durationSec = Math.min(Math.max(0, session.durationSec), 24 * 60 * 60);
            boolean isOver = pageOverFlow[0] && eventOverFlow[0];
            // A status 3 session keeps 3 only when both the page and the event overflow flags are
            // set; otherwise it drops to 2. writeReport archives and removes only status 3
            // sessions.
            if(session.status == 3 && !isOver){
                session.status = 2;
            }
            if(!isOver){
                result.valid = false;
            }
            Logger.debugLog("Session{id:" + session.id + ", status:" + session.status + ", duration:" + session.durationSec + "}");
            ReportItem reportItem = new ReportItem();
            reportItem.type = 2;
            reportItem.session = session;
            result.items.add(reportItem);
            validSessionCount++;
            itemsTotalSize += (eventStringSize[0] + stringSize[0]);
            validSessions.add(session);
            if (itemsTotalSize > 102400) {
                break;
            }
        }

        // The background session only adds to the count that is logged.
        if (addBackgroundEvents(provider, result)) {
            validSessionCount++;
        }
        Logger.debugLog("Count of session which is valid: " + validSessionCount + " " + itemsTotalSize);
        boolean overFlow[] = new boolean[1];
        // Errors use their own 102400 limit, separate from the session budget.
        List<ReportItem> errors = provider.getErrors(102400L, overFlow);
        Logger.debugLog("Count of Error = " + errors.size() + " is over " + overFlow[0]);
        result.items.addAll(errors);
        if (!overFlow[0]) {
            result.valid = false;
        }
        Logger.debugLog("preparePackage is over " + result.valid);
        // hasSysInfo always means an item was added, so this returns null exactly when the package
        // has no items.
        if (!hasSysInfo && result.items.size() == 0) {
            return null;
        }
        return result;
    }

    public static SystemInfo collectSystemInfo() {
        Context context = SdkConfig.appContext;
        SystemInfo info = new SystemInfo();
        // Each hardware read is guarded, so a bad value leaves its field at the default instead of
        // aborting the whole collection.
        final String[] cpuInfo = HardwareInfo.getCpuInfo();
        try {
            info.cpuModel = cpuInfo[0];
            try {
                // A non-numeric core count or frequency is ignored, and the remaining fields are
                // still read.
                info.cpuCores = Integer.valueOf(cpuInfo[1]);
            } catch (Throwable ignored) {
            }

            info.cpuArch = cpuInfo[2];
            try {
                info.cpuFreq = Float.valueOf(cpuInfo[3]);
            } catch (Throwable ignored) {
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        int[] screenSize = HardwareInfo.getScreenSize();
        info.screenWidth = screenSize[0];
        info.screenHeight = screenSize[1];
        try {
            int[] cpuFreq = HardwareInfo.getCpuFrequencies();
            info.cpuMinFreq = cpuFreq[0];
            info.cpuMaxFreq = cpuFreq[1];
            info.cpuCurFreq = cpuFreq[2];
            info.cpuAvgFreq = cpuFreq[3];
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
        info.totalMemory = HardwareInfo.getTotalMemory();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Physical size is pixels divided by dpi, so 1080 px at 440 dpi gives about 2.45 inches.
        info.screenWidthInch = (float) dm.widthPixels / dm.xdpi;
        info.screenHeightInch = (float) dm.heightPixels / dm.ydpi;
        info.densityDpi = dm.densityDpi;
        info.osBuild = Build.DISPLAY;
        // Stays "unknown" unless the reflective call to android.os.SystemProperties.get succeeds.
        info.baseband = "unknown";
        try {
            Class<?> clsss = Class.forName("android.os.SystemProperties");
            Method method = clsss.getDeclaredMethod("get", String.class);
            Object[] args = new Object[1];
            args[0] = new String("gsm.version.baseband");
            info.baseband = (String) method.invoke(null, args);
        } catch (Exception ex) {
            Logger.logAll("fecth base band failed!");
        }
        String pri = DeviceIdHelper2.getPrimaryCookieId(context);
        // The primary cookie id and the MAC address are set only when non-null, so each keeps its
        // default otherwise.
        if (pri != null) {
            info.primaryCookieId = pri;
        }
        String mac = DeviceIdHelper2.getMacAddress(context);
        if (mac != null) {
            info.macAddress = mac;
        }

        try {
            info.networkId = DeviceIdHelper2.getNetworkId(context);
            info.hardwareId = DeviceIdHelper2.getHardwareId(context);
            info.tdId = DeviceIdHelper2.getTdId(context);
        } catch(Exception e){
            Logger.logThrowable(e);
        }
        return info;
    }



    private static List<String> extractNames(List<ActivityInfo2> activities) {
        // Returns null rather than an empty list when there are no pages; putList receives that
        // null unchanged.
        if (activities == null || activities.size() == 0) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (ActivityInfo2 info2 : activities) {
            result.add(info2.name);
        }
        return result;
    }

    /**
     * Runs after a package is sent. Error messages are stored first under "error_report". A type 1
     * item clears the system-info flag. For sessions, status 1 discards the record and then stores
     * its event ids and page names, and status 2 stores the ids and names. Status 3 archives,
     * removes and clears the session, and status 4 stores only event ids. Other item types are
     * skipped.
     */
    public static void writeReport(ReportPackage report, DataProvider provider) {
        List<ReportItem> items = report.items;
        provider.putList("error_report", extractErrors(items));
        for (ReportItem item : items) {
            switch (item.type) {
                case 1: {
                    //Already send system info
                    SkyEyePrefs.setFlag(false);
                    break;
                }
                case 2: {
                    SessionRecord session = item.session;
                    switch (session.status) {
                        case 1: {
                            provider.discard(session.id);
                            provider.putList("app_event", session.eventIds);
                            provider.putList("activity", extractNames(session.pages));
                            break;
                        }
                        case 2: {
                            provider.putList("app_event", session.eventIds);
                            provider.putList("activity", extractNames(session.pages));
                            break;
                        }
                        case 3: {
                            provider.archive(session.id);
                            provider.remove(session.id);
                            provider.clear(session.id);
                            break;
                        }
                        case 4: {
                        	provider.putList("app_event", session.eventIds);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Adds a synthetic start session at most once per calendar day, and only while tracking is
     * off. It then records now as the last send time and turns tracking on.
     */
    public static void addSessionStart(ReportPackage result, String sessionID){
        try{
            long lastSendTime = SkyEyePrefs.getLongtimeLongF();
            if(!SdkConfig.enableTracking && !isSameDay(lastSendTime)){
                long currentTime = System.currentTimeMillis();
            	SessionRecord sessionStart = new SessionRecord();
                sessionStart.id = sessionID;
                sessionStart.startTime = System.currentTimeMillis();
                long lastExitTime = SkyEyePrefs.getLongtimeLongD();
				// The duration is the gap since the stored exit time. For example, an exit at
				// 1000000 and now at 1300000 ms gives 300 s. A stored exit time of 0 or less gives
				// 0.
				long averageDuration = currentTime - lastExitTime;
				if (0 >= lastExitTime) {
					averageDuration = 0;
				}
                sessionStart.durationSec = (int)(averageDuration / 1000);
                sessionStart.status = 1;
                // The value is 1 when a context exists and the device is online, and -1 otherwise.
                sessionStart.foreground = (SdkConfig.appContext != null && TelephonyInfo.online) ? 1 : -1;
                sessionStart.durationMillis = averageDuration;
	        ReportItem sessionItem = new ReportItem();
	        sessionItem.type = 2;
	        sessionItem.session = sessionStart;
	        
	        result.items.add(sessionItem);

                SkyEyePrefs.setLongtimeLongF(currentTime);
                SdkConfig.enableTracking = true;
            }
        }catch(Exception e){
            Logger.logInfo(e.toString());
        }
    } 
    
    /**
     * check if the given time is on the current day
     * @param timeMillis compare time
     * @return true same day or false not
     */
    public static  boolean isSameDay(long timeMillis) {
        // Compares year, month and day against the current date, using the default calendar and
        // time zone.
        Calendar time1 = Calendar.getInstance();
        time1.clear();
        time1.setTimeInMillis(timeMillis);

        Calendar date = Calendar.getInstance();
        if(time1.get(Calendar.YEAR) == date.get(Calendar.YEAR) 
                && time1.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                && time1.get(Calendar.DATE) == date.get(Calendar.DATE)) {
            return true;
        }
        return false;
    }

    /**
     * This is the same fixed key EventTracker uses when no id is stored, so it selects events
     * recorded without a session.
     */
    private static final String STUB_USER_ID = "Id123456789";

    /**
     * Returns true only when background events exist and a status 4 session with a fresh UUID was
     * appended. addSessionStart may first add a start item with the same id. Any failure is logged
     * and reported as false.
     */
    public static boolean addBackgroundEvents(DataProvider provider, ReportPackage result) {
    	try {
			boolean eventOverFlowBg[] = new boolean[1];
			List<String> eventIdsBg = new ArrayList<String>();
			long[] bgStringSize = new long[1];
			List<EventRecord> backgroundEvents = provider.getEvents(STUB_USER_ID, 102400L, bgStringSize, eventIdsBg, eventOverFlowBg);
			if (backgroundEvents != null && backgroundEvents.size() != 0) {
				String sessionID = UUID.randomUUID().toString();
				addSessionStart(result, sessionID);
				SessionRecord backgroundSession = new SessionRecord();
				backgroundSession.id = sessionID;
				backgroundSession.startTime = System.currentTimeMillis();
				backgroundSession.status = 4;
				backgroundSession.foreground = (SdkConfig.appContext != null && TelephonyInfo.online) ? 1 : -1;
				backgroundSession.events.addAll(backgroundEvents);
				backgroundSession.eventIds.addAll(eventIdsBg);
				// An unset overflow flag marks the package not valid, as in the per-session
				// queries.
				if(!eventOverFlowBg[0]){
					result.valid = false;
				}
				ReportItem bgSessionItem = new ReportItem();
				bgSessionItem.type = 2;
				bgSessionItem.session = backgroundSession;
				result.items.add(bgSessionItem);
				Logger.debugLog("Count of BG Events = " + backgroundSession.events.size() + " ID: " + eventIdsBg.size() + " is over " + eventOverFlowBg[0]);
				return true;
			}
    	} catch (Throwable e) {
    		Logger.logThrowable(e);
    	}
		return false;
	}

    private static List<String> extractErrors(List<ReportItem> items) {
        // Returns null for a null or empty item list, and an empty list when no item qualifies.
        // Only type 3 items with a non-blank message contribute.
        if (items == null || items.size() == 0) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (ReportItem item : items) {
            if (item == null || item.type != 3 || item.error == null) {
                continue;
            }
            String message = item.error.message;
            if (!CommonUtils.isBlank(message)) {
                result.add(message);
            }
        }
        return result;
    }

    private static AppInfo appInfoCache;

    private static AppInfo getAppInfo() {
        // Built once and then reused. A null context returns null without caching, so a later call
        // tries again.
        if (appInfoCache != null) {
            return appInfoCache;
        }
        if (SdkConfig.appContext == null) {
            return null;
        }
        AppInfo appInfo = appInfoCache = new AppInfo();
        appInfo.packageName = SdkConfig.appContext.getPackageName();
        // A non-null appSecret replaces the package version name, and a non-null deviceIdCache
        // replaces the version code.
        if (SdkConfig.appSecret == null) {
            appInfo.version = PackageInfoCache.getInstance().getVersionName(SdkConfig.appContext);
        } else {
            appInfo.version = SdkConfig.appSecret;
        }
        if (SdkConfig.deviceIdCache == null) {
            appInfo.versionCode = String.valueOf(PackageInfoCache.getInstance().getVersionCode(SdkConfig.appContext));
        } else {
            appInfo.versionCode = SdkConfig.deviceIdCache;
        }
        appInfo.lastRunTime = SkyEyePrefs.getLongtimeLongE();
        appInfo.sdkVersion = "Android+SkyEye+V1.6.0.1";
        appInfo.channel = SdkConfig.appChannel;
        appInfo.firstInstallTime = PackageInfoCache.getInstance().getFirstInstallTime(SdkConfig.appContext);
        appInfo.lastUpdateTime = PackageInfoCache.getInstance().getLastUpdateTime(SdkConfig.appContext);
        return appInfo;
    }

    private static DeviceInfo deviceInfoCache;

    private static DeviceInfo getDeviceInfo() {

        // The cached object is built once. Every call attaches a new ExtraInfo to that shared
        // instance, so all callers hold the same object.
        if(deviceInfoCache == null) {
            if (SdkConfig.appContext == null) {
                return null;
            }
            DeviceInfo deviceInfo = deviceInfoCache = new DeviceInfo();

            deviceInfo.deviceInfoString = DeviceIdHelper2.getDeviceInfoString(SdkConfig.appContext);
            deviceInfo.model = HardwareInfo.getModel();
            deviceInfo.cpuCount = String.valueOf(HardwareInfo.getCpuCores());
            deviceInfo.networkStatus = NetworkStatus.getStatus();
            deviceInfo.deviceSerial = HardwareInfo.getSerialNumber(SdkConfig.appContext);
            deviceInfo.brand = HardwareInfo.getBrand();
            deviceInfo.phoneInfo = TelephonyInfo.getPhoneInfo(SdkConfig.appContext);
            deviceInfo.cpuAbi = HardwareInfo.getCpuAbi();
            // The raw offset is in whole hours with the fraction truncated: UTC+5:30 is 19800000
            // ms, which gives 5. Daylight saving is not included.
            deviceInfo.timezoneOffset = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
            deviceInfo.osVersion = "Android+" + Build.VERSION.RELEASE;
            // Boot time is the wall clock minus the time elapsed since boot.
            deviceInfo.bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            deviceInfo.networkOperator = TelephonyInfo.getNetworkOperator(SdkConfig.appContext);
            deviceInfo.simOperator = TelephonyInfo.getSimOperator(SdkConfig.appContext);
            deviceInfo.serialNo = DeviceIdHelper2.getSerialNo();
            deviceInfo.emptyField = "";
            // The installed listener ignores changes, and network state is read only here, so
            // isMobile and networkType keep the values from first build.
            TelephonyInfo.setListener(new NoopCallback());
            updateDeviceState();
        }
        ExtraInfo extraInfo = new ExtraInfo();
        DeviceInfo deviceInfo = deviceInfoCache;
        deviceInfo.extraInfo =extraInfo;
        return deviceInfo;
    }

    private static void updateDeviceState() {
        if(deviceInfoCache != null) {
            // isMobile is 0 on Wi-Fi and 1 otherwise.
            deviceInfoCache.isMobile = TelephonyInfo.isWifi(SdkConfig.appContext) ? 0 : 1;
            deviceInfoCache.networkType = TelephonyInfo.getNetworkType(SdkConfig.appContext);
        }
    }

    private static boolean hasPreviousSession() {
        int flag = SkyEyePrefs.getFlagInt();
        return flag != 0;
    }
}
