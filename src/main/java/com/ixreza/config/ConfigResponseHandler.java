/*
 * Applies a server configuration response to the running agent. parseResponse stores launch-rate
 * and interval values in preferences, but only for fresh responses. It switches feature toggles in
 * AgentConfig and ConfigFlags from the module-control list, then starts or stops each monitor.
 * When tracing is requested, it also records device, ping and data-server addresses and
 * thresholds. The last fresh response is kept so that reapplyConfig can run the same parse in
 * cache mode, which skips the preference writes. Getters expose what the latest parse left behind,
 * and monitorTime sits in a static field shared by every instance.
 */
package com.ixreza.config;

import android.content.Context;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.ModuleConfiguration;
import com.ixreza.agent.android.comm.transfer.ConfigResponseBean;
import com.ixreza.agent.android.util.AgentFlags;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.ConfigFlags;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public final class ConfigResponseHandler {
    /**
     * Static, so a parse by any instance overwrites the value that getMonitorTime returns for all
     * of them.
     */
    private static long monitorTime;
    private final ConfigManager agentContext;
    private final AgentContext agentManager;
    /**
     * Holds only responses parsed with onCacheLoad false, because only that path assigns it;
     * reapplyConfig replays it.
     */
    private ConfigResponseBean configResponse;
    /**
     * Stays null until a response goes through the tracing branch.
     */
    private int[] dataBackCycles;
    private long deviceIp = 0L;
    private String deviceIpv6 = "";
    /**
     * Set true just before the response-code and tracing checks, then reset to false when a
     * required server field is missing or address verification fails.
     */
    private boolean configParsed = false;
    private final Logger logger = LogManager.getLogger();
    private boolean needTrace = true;
    /**
     * Starts empty, so the first non-empty address list always counts as changed in
     * pingAddressesChanged.
     */
    private String[] pingAddresses = new String[0];
    /**
     * Gets a trailing slash appended after it has been handed to settings, so only this field and
     * getResultAddress carry the slash.
     */
    private String resultAddress = "";
    private int responseCode = 0;
    /**
     * Assigned only when the response code is 14; otherwise it keeps its previous value, or null.
     */
    private String responseIpAddress;
    private String statMainId = "";

    /**
     * The agent is fetched once from the manager here and used for every settings and monitor call
     * afterwards.
     */
    public ConfigResponseHandler(ConfigManager context) {
        this.agentContext = context;
        this.agentManager = context.getAgent();
    }

    /**
     * Looks at each non-empty JSON entry, decodes it to a ModuleConfiguration and routes its
     * threshold to the setter matching the module name. Entries with an unknown name or an empty
     * name are ignored.
     */
    private void applyModuleConfigs(List<String> list) {
        if (list != null && !list.isEmpty()) {
            for (String json : list) {
                if (!StringUtils.isEmpty(json)) {
                    ModuleConfiguration moduleConf = (ModuleConfiguration) StringUtils.fromJson(json, ModuleConfiguration.class);
                    // A failed decode stops the whole loop, so entries after a bad one are not
                    // applied.
                    if (moduleConf == null) {
                        logger.error("parseResponse, ModuleConfiguration null");
                        return;
                    }
                    String moduleName = moduleConf.mModuleName;
                    if (!StringUtils.isEmpty(moduleConf.mModuleName)) {
                        if (moduleName.equals("lag")) {
                            // The lag, livestream and videocall setters receive the threshold
                            // truncated to int; the other modules get the field unconverted.
                            agentManager.getSettings().setLagThreshold((int) moduleConf.mThreshold);
                        } else if (moduleName.equals("livestream")) {
                            agentManager.getSettings().setLiveStreamThreshold((int) moduleConf.mThreshold);
                        } else if (moduleName.equals("videocall")) {
                            agentManager.getSettings().setVideoCallThreshold((int) moduleConf.mThreshold);
                        } else if (moduleName.equals("view")) {
                            agentManager.getSettings().setViewThreshold(moduleConf.mThreshold);
                        } else if (moduleName.equals("firstlaunch")) {
                            agentManager.getSettings().setFirstLaunchThreshold(moduleConf.mThreshold);
                        } else if (moduleName.equals("coollaunch")) {
                            agentManager.getSettings().setCoolLaunchThreshold(moduleConf.mThreshold);
                        } else if (moduleName.equals("hotlaunch")) {
                            agentManager.getSettings().setHotLaunchThreshold(moduleConf.mThreshold);
                        } else if (moduleName.equals("action")) {
                            agentManager.getSettings().setActionThreshold(moduleConf.mThreshold);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fresh responses (onCacheLoad false) are remembered and persisted to preferences, while
     * cached replays only reapply toggles, monitors and trace data. The order matters: toggles are
     * written before the monitor start/stop block reads AgentConfig, and configParsed is set
     * before the trace checks that may clear it.
     */
    public final void parseResponse(ConfigResponseBean response, boolean onCacheLoad) {
        try {
            if (response == null) {
                this.configParsed = false;
                this.logger.error("parseResponse Error, ConfigResponseBean is null!!!");
                return;
            }
            Context context = this.agentManager.getContext();
            // With hooks enabled but not installed, parsing stops before anything is applied and a
            // message is shown; configParsed keeps its previous value.
            if (AgentConfig.getInstance().isHookEnabled() && !this.agentContext.getAgent().getHookMonitor().isHookInstalled()) {
                AgentConfig.logger.info("IxreZaAgent parse config response but hook exception!");
                StringUtils.showMessage("SDK启动失败\nso初始化异常");
                return;
            }
            this.needTrace = response.mNeedTrace;
            this.responseCode = response.mResponseCode;
            // The preference writes and the assignment of configResponse happen only here, so a
            // cached replay cannot replace the remembered response.
            if (!onCacheLoad) {
                AgentConfig.logger.info("IxreZaAgent connect server success");
                this.logger.info("IxreZaAgent connect server success");
                this.configResponse = response;
                ActivityTracker.putIntPref(context, "configuration", "rateOfLaunch", response.mRateOfLaunch);
                ActivityTracker.putLongPref(context, "configuration", "startTime", System.currentTimeMillis());
                ActivityTracker.putLongPref(context, "configuration", "rateOfLaunchValidTime", response.mRateOfLaunchValidTime);
                this.logger.info("NextConInterval:" + response.mNextConfigCycle);
                ActivityTracker.logResponseCode(this.needTrace, this.responseCode);
                ActivityTracker.putIntPref(context, "ConfigInterval", "nextConfigInterval", response.mNextConfigCycle);
                ActivityTracker.putLongPref(context, "ConfigResponseTime", "configResponseTime", System.currentTimeMillis());
                // Hours are converted before storage; for example 2 hours is stored as 2 * 60 * 60
                // = 7200.
                int hour = response.mCrashSaveTimeoutHour;
                if (hour > 0) {
                    // stored in seconds
                    ActivityTracker.putIntPref(context, "CrashKeepTime", "crashKeepTime", (hour * 60) * 60);
                }
            }
            // These two settings apply on every parse, whether or not tracing is requested.
            this.agentManager.getSettings().setDataMergeEnabled(response.mOpenDataMerge);
            this.agentManager.getSettings().setSystemLogcatEnabled(response.mSystemLogcat);
            // A null or empty list leaves all earlier toggles untouched. A non-empty list sets
            // each feature on only when its exact name is present and off otherwise, mirroring the
            // result into ConfigFlags.
            List<String> controlStrings = response.mModulesControl;
            if (controlStrings != null && controlStrings.size() > 0) {
                if (controlStrings.contains("Net")) {
                    AgentConfig.getInstance().setNetEnabled(true);
                    ConfigFlags.setFlag("configResponseNet", true);
                } else {
                    AgentConfig.getInstance().setNetEnabled(false);
                    ConfigFlags.setFlag("configResponseNet", false);
                }
                if (controlStrings.contains("Crash")) {
                    AgentConfig.getInstance().setCrashEnabled(true);
                    ConfigFlags.setFlag("configResponseCrash", true);
                } else {
                    AgentConfig.getInstance().setCrashEnabled(false);
                    ConfigFlags.setFlag("configResponseCrash", false);
                }
                if (controlStrings.contains("Webview")) {
                    AgentConfig.getInstance().setWebViewEnabled(true);
                    ConfigFlags.setFlag("configResponseWebView", true);
                } else {
                    AgentConfig.getInstance().setWebViewEnabled(false);
                    ConfigFlags.setFlag("configResponseWebView", false);
                }
                if (controlStrings.contains("Interact")) {
                    AgentConfig.getInstance().setInteractEnabled(true);
                    ConfigFlags.setFlag("configResponseInteract", true);
                } else {
                    AgentConfig.getInstance().setInteractEnabled(false);
                    ConfigFlags.setFlag("configResponseInteract", false);
                }
                if (controlStrings.contains("ANR")) {
                    AgentConfig.getInstance().setAnrEnabled(true);
                    ConfigFlags.setFlag("configResponseANR", true);
                } else {
                    AgentConfig.getInstance().setAnrEnabled(false);
                    ConfigFlags.setFlag("configResponseANR", false);
                }
                if (controlStrings.contains("Lag")) {
                    AgentConfig.getInstance().setLagEnabled(true);
                    ConfigFlags.setFlag("configResponseLag", true);
                } else {
                    AgentConfig.getInstance().setLagEnabled(false);
                    ConfigFlags.setFlag("configResponseLag", false);
                }
                if (controlStrings.contains("Activity")) {
                    AgentConfig.getInstance().setActivityEnabled(true);
                    ConfigFlags.setFlag("configResponseActivity", true);
                } else {
                    AgentConfig.getInstance().setActivityEnabled(false);
                    ConfigFlags.setFlag("configResponseActivity", false);
                }
                if (controlStrings.contains("ActionActivity")) {
                    AgentConfig.getInstance().setActionActivityEnabled(true);
                    ConfigFlags.setFlag("configResponseActionActivity", true);
                } else {
                    AgentConfig.getInstance().setActionActivityEnabled(false);
                    ConfigFlags.setFlag("configResponseActionActivity", false);
                }
                if (controlStrings.contains("Session")) {
                    AgentConfig.getInstance().setSessionEnabled(true);
                    ConfigFlags.setFlag("configResponseSession", true);
                } else {
                    AgentConfig.getInstance().setSessionEnabled(false);
                    ConfigFlags.setFlag("configResponseSession", false);
                }
                // The entry "Live" drives the media toggle and its configResponseMedia flag.
                if (controlStrings.contains("Live")) {
                    AgentConfig.getInstance().setMediaEnabled(true);
                    ConfigFlags.setFlag("configResponseMedia", true);
                } else {
                    AgentConfig.getInstance().setMediaEnabled(false);
                    ConfigFlags.setFlag("configResponseMedia", false);
                }
                if (controlStrings.contains("VideoCall")) {
                    AgentConfig.getInstance().setVideoCallEnabled(true);
                    ConfigFlags.setFlag("configResponseVideoCall", true);
                } else {
                    AgentConfig.getInstance().setVideoCallEnabled(false);
                    ConfigFlags.setFlag("configResponseVideoCall", false);
                }
                if (controlStrings.contains("Flutter")) {
                    AgentConfig.getInstance().setFlutterEnabled(true);
                    ConfigFlags.setFlag("configResponseFlutter", true);
                } else {
                    AgentConfig.getInstance().setFlutterEnabled(false);
                    ConfigFlags.setFlag("configResponseFlutter", false);
                }
            }
            // Every parse, cached replays included, starts or stops each monitor to match the
            // current AgentConfig state.
            if (AgentConfig.getInstance().isNetworkMonitorEnabled()) {
                this.agentManager.getNetworkMonitor().start();
            } else {
                this.agentManager.getNetworkMonitor().stop();
            }
            if (AgentConfig.getInstance().isHookEnabled()) {
                if (AgentConfig.getInstance().isHookMonitorEnabled()) {
                    this.agentManager.getHookMonitor().start();
                } else {
                    this.agentManager.getHookMonitor().stop();
                }
            }
            if (AgentConfig.getInstance().isActivityMonitorEnabled()) {
                this.agentManager.getActivityMonitor().startPageTracking();
            } else {
                this.agentManager.getActivityMonitor().stopPageTracking();
            }
            if (AgentConfig.getInstance().isActionMonitorEnabled()) {
                this.agentManager.getActivityMonitor().startActionTracking();
            } else {
                this.agentManager.getActivityMonitor().stopActionTracking();
            }
            if (AgentConfig.getInstance().isAnrMonitorEnabled()) {
                this.agentManager.getAnrMonitor().start();
            } else {
                this.agentManager.getAnrMonitor().stop();
            }
            if (AgentConfig.getInstance().isLagMonitorEnabled()) {
                this.agentManager.getLagMonitor().start();
            } else {
                this.agentManager.getLagMonitor().stop();
            }
            // With media monitors globally disabled, neither the live-stream monitor nor the
            // video-call monitor is started or stopped here.
            if (!AgentFlags.mediaMonitorsDisabled) {
                if (AgentConfig.getInstance().isLiveStreamMonitorEnabled()) {
                    this.agentManager.getLiveStreamMonitor().start();
                } else {
                    this.agentManager.getLiveStreamMonitor().stop();
                }
                if (AgentConfig.getInstance().isVideoCallMonitorEnabled()) {
                    this.agentManager.getVideoCallMonitor().start();
                } else {
                    this.agentManager.getVideoCallMonitor().stop();
                }
            }
            this.configParsed = true;
            // Response code 14 disables tracing and keeps only the returned IP address, leaving
            // configParsed true and skipping every trace field below.
            if (this.responseCode == 14) {
                this.needTrace = false;
                this.responseIpAddress = response.mGetIpAddress;
                this.logger.info("---responseCode send---");
            } else if (this.needTrace) {
                String deviceKey = response.mDeviceKey;
                // A missing or empty device key or ping address aborts the parse with configParsed
                // false, before any address or threshold is stored.
                if (deviceKey == null || deviceKey.length() <= 0) {
                    this.logger.error("Server err : deviceKey null");
                    this.configParsed = false;
                    return;
                }
                this.agentManager.getSettings();
                String pingAddress = response.mPingAddress;
                if (pingAddress == null || pingAddress.length() <= 0) {
                    this.logger.error("Server err : pingAddress null");
                    this.configParsed = false;
                    return;
                }
                // A string without ';' becomes a one-element array. Otherwise it is split on ';',
                // so for example "a;b" gives two addresses.
                if (this.agentManager.getSettings().shouldUpdatePingAddresses()) {
                    String[] dptrStrs;
                    if (!pingAddress.contains(";")) {
                        this.logger.warn("Reveived old pingAddr : " + pingAddress);
                        dptrStrs = new String[]{pingAddress};
                    } else {
                        dptrStrs = pingAddress.split(";");
                    }
                    // Addresses are re-registered and the ping manager is reset only when the list
                    // differs from the one kept from the previous parse.
                    if (pingAddressesChanged(dptrStrs)) {
                        // only the first address is flagged as primary
                        boolean s = true;
                        int length = dptrStrs.length;
                        int index = 0;
                        while (index < length) {
                            AgentConfig.getInstance().addAddress(dptrStrs[index], 2, s);
                            index++;
                            s = false;
                        }
                        this.agentManager.getPingManager().reset();
                        // When a verify address is configured and the reset ping manager rejects
                        // it, the parse ends with configParsed false and the remaining trace
                        // fields are not updated.
                        if (AgentConfig.getVerifyAddress() != null) {
                            if (!this.agentManager.getPingManager().verifyAddress(AgentConfig.getVerifyAddress())) {
                                this.configParsed = false;
                                return;
                            }
                        }
                    }
                }
                this.deviceIp = response.mDeviceIp;
                this.deviceIpv6 = response.mDeviceIpv6;
                // The numeric IP is stored as its decimal text; for example 0 becomes "0".
                this.agentManager.getSettings().setDeviceIp("" + this.deviceIp);
                this.agentManager.getSettings().setDeviceIpv6(this.deviceIpv6);
                monitorTime = response.mMonitorTime;
                this.dataBackCycles = response.mDataBackCycleSec;
                this.resultAddress = response.mDataServerAddress;
                this.statMainId = response.mStatmainId;
                this.agentManager.getSettings().setDataServerAddress(this.resultAddress);
                this.agentManager.getSettings().setStatMainId(this.statMainId);
                int crashFilter = response.mCrashTrailThreshold;
                // 9527 is treated as "no threshold"
                if (!(crashFilter == 0 || crashFilter != 9527)) {
                    // Reached only when the value is exactly 9527, which turns into 0; 0, 500 and
                    // every other value reach the setter unchanged.
                    crashFilter = 0;
                }
                this.agentManager.getSettings().setCrashTrailThreshold(crashFilter);
                this.agentManager.getSettings().setCrashThreadEnabled(response.mOpenCrashThread);
                // A zero value keeps the previous setting. Otherwise a shift by 10 multiplies by
                // 1024, so 5 becomes 5120.
                if (response.mDataSaveThresholdMb != 0) {
                    // MB to KB
                    this.agentManager.getSettings().setDataSaveThresholdKb(response.mDataSaveThresholdMb << 10);
                }
                // A zero value keeps the previous setting; otherwise the value is multiplied by
                // 1000, so 3 becomes 3000.
                if (response.mInteractThresholdTimeMs != 0) {
                    this.agentManager.getSettings().setInteractThresholdMs(response.mInteractThresholdTimeMs * 1000);
                }
                // Unlike the two thresholds above, these are set on every traced parse, so a zero
                // from the server writes 0.
                this.agentManager.getSettings().setH5LoadTimeThreshold(response.mH5LoadTime * 1000);
                this.agentManager.getSettings().setH5FirstPaintThreshold(response.mH5FirstPaintTime * 1000.0f);
                // Registered as type 1 with the primary flag, unlike the ping addresses, which use
                // type 2.
                this.agentManager.getSettings().addAddress(this.resultAddress, 1, true);
                // A malformed address is only logged, so the field keeps its text without a slash.
                // getResultAddress later falls back to the default for it.
                try {
                    if (!new URL(this.resultAddress).getPath().endsWith("/")) {
                        this.resultAddress += "/";
                    }
                } catch (MalformedURLException ex) {
                    this.logger.logException("WiseAPMSDK-CR", ex);
                }
                AgentConfig.logger.debug("CR OK");
                // Module thresholds are applied only in the tracing branch and only after the
                // fields above have been stored.
                applyModuleConfigs(response.mModulesConfigurations);
            } else {
                AgentConfig.logger.info("No need to trace from Config");
                this.logger.info("No need to trace from Config");
            }
        } catch (Throwable ex2) {
            // Any Throwable is logged and swallowed, and configParsed keeps whatever value it had
            // when the throw happened.
            this.logger.logException("parse configResponse exception:", ex2);
        }
    }

    /**
     * Does nothing until a fresh response has been parsed, because configResponse is only assigned
     * on that path.
     */
    public final void reapplyConfig() {
        ConfigResponseBean lastResponse = this.configResponse;
        if (lastResponse != null) {
            parseResponse(lastResponse, true);
        }
    }

    /**
     * Returns true and adopts serverAddr when the count differs, or when some previously stored
     * address is absent from it. Order is ignored: stored ["a","b"] against ["b","a"] returns
     * false and keeps the stored array.
     */
    private boolean pingAddressesChanged(String[] serverAddr) {
        boolean changed = false;
        if (this.pingAddresses.length != serverAddr.length) {
            this.pingAddresses = serverAddr;
            return true;
        }
        // Same length here, so the check only confirms that each old entry still appears in the
        // new list.
        List<String> serverAddrList = Arrays.asList(serverAddr);
        String[] previous = this.pingAddresses;
        int length = previous.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            } else if (!serverAddrList.contains(previous[index])) {
                changed = true;
                break;
            } else {
                index++;
            }
        }
        if (changed) {
            this.pingAddresses = serverAddr;
            return true;
        }
        return changed;
    }

    /**
     * Returns the default address whenever the stored text does not parse as a URL. The initial
     * empty string is one such case until a traced parse stores an address.
     */
    public final String getResultAddress() {
        try {
            new URL(this.resultAddress);
        } catch (MalformedURLException e) {
            this.logger.logException("Exception", e);
            return AgentConfig.getDefaultResultAddress();
        }
        return this.resultAddress;
    }

    public final long getDeviceIp() {
        return this.deviceIp;
    }

    public final String getDeviceIpv6() {
        return this.deviceIpv6;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final String getStatMainId() {
        return this.statMainId;
    }

    /**
     * Reflects the last traced parse of any instance, or 0 if none has happened.
     */
    public static long getMonitorTime() {
        return monitorTime;
    }

    /**
     * Returns the array from the response itself, so callers share it with the response bean.
     */
    public final int[] getDataBackCycles() {
        return this.dataBackCycles;
    }

    /**
     * Non-null only after a response with code 14.
     */
    public final String getIpAddress() {
        return this.responseIpAddress;
    }

    public final boolean isNeedTrace() {
        return this.needTrace;
    }

    /**
     * True only after a parse that got past the hook check and none of the trace-branch aborts.
     */
    public final boolean isConfigParsed() {
        return this.configParsed;
    }

    @Override
    public final String toString() {
        // Includes the static monitorTime, so two instances can print the same value even if they
        // parsed different responses.
        return "ConfigResponse { responseCode='" + this.responseCode + "', statMainId='" + this.statMainId + "', monitorTime='" + monitorTime + "', resultAddress='" + this.resultAddress + "', recoveryCycle='" + Arrays.toString(this.dataBackCycles) + "', needTrace='" + this.needTrace + "' }";
    }
}
