/*
 * Acts as the agent's device-state module, tying three collectors together: the per-instance
 * DeviceInfo, the shared DeviceState for CPU, memory, battery and custom data, and NetworkState
 * for connectivity and probing. Each collector is created lazily by its getter, and start runs
 * collectHardwareInfo so the device bean gets its CPU instruction set, hardware and language. The
 * build methods turn the collectors' current values into report beans, two of them keyed by the
 * collectors' session ids. Network reachability is probed either by a native TCP ping or by
 * NetworkState, chosen by the same config flags in ping, stopPing and isNetAvailable. Static
 * helpers expose custom key-values and metrics without a module instance.
 */
package com.ixreza.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixreza.agent.android.comm.data.CustomInfo;
import com.ixreza.agent.android.comm.data.DeviceInfoBean;
import com.ixreza.agent.android.comm.data.DeviceStateInfoBean;
import com.ixreza.agent.android.comm.data.NetStateInfoBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.agent.android.util.GsonHelper;
import com.ixreza.agent.android.util.NativeTcpPing;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentContext;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.BaseModule;
import com.ixreza.dispatch.NetworkConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStateModule extends BaseModule
{
    /**
     * Created lazily by getNetworkState; start assigns it again, which returns the same instance.
     */
    private NetworkState netInfoCollector;

    private DeviceState deviceStateCollector;

    /**
     * 设备基础信息
     */
    private DeviceInfo deviceInfo;

    public DeviceStateModule(AgentContext agentContext)
    {
        super(agentContext);
    }

    public final boolean start()
    {
        this.logger.info("DeviceState started...");
        // Must run before buildDeviceInfoBean, or the bean carries empty instruction-set, hardware
        // and language fields.
        getDeviceInfo().collectHardwareInfo();
        this.netInfoCollector = getNetworkState();
        this.deviceStateCollector = getDeviceState();
        return true;
    }

    public final boolean stop()
    {
        this.logger.info("DeviceState stopped...");
        stopPing();
        return true;
    }

    /**
     * Nothing happens unless network probing is enabled in the config. The native TCP ping is used
     * only when the TCP ping switch, native support and the network config all allow it; the hosts
     * array is used only on that path. Otherwise access mode 3 selects startProbe and any other
     * mode selects startPing. Returns false only when an exception was thrown.
     */
    public final boolean ping(String[] hosts)
    {
        try
        {
            if (AgentConfig.getInstance().isNetProbeEnabled())
            {
                boolean isOpen = AgentConfig.getInstance().isTcpPingOpen();
                NetworkConfig dispatchHandler = this.context.getNetworkConfig();
                if ( (isOpen) && (AgentConfig.getInstance().isNativePingSupported()) && (dispatchHandler.isTcpPingEnabled()))
                {
                    NativeTcpPing.getInstance().startPing(hosts, 2000, AgentConfig.getInstance().getPingInterval(), 1, 30);
                }
                else if (getNetworkState().getAccessMode() == 3)
                    getNetworkState().startProbe();
                else
                    getNetworkState().startPing();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.logger.logException("pingMethod", e);
            return false;
        }
        return true;
    }

    /**
     * The native ping is stopped only under the same conditions that started it, while the
     * NetworkState ping and probe are stopped in every case. Any throwable, such as a null context
     * met in getNetworkState, is swallowed.
     */
    public final void stopPing()
    {
        try
        {
            if (AgentConfig.getInstance().isTcpPingOpen())
            {
                if (this.context != null)
                {
                    NetworkConfig dispatchHandler = this.context.getNetworkConfig();
                    if ( (AgentConfig.getInstance().isNativePingSupported()) && (dispatchHandler != null) && (dispatchHandler.isTcpPingEnabled()))
                        NativeTcpPing.getInstance().stopPing();
                }
            }
            getNetworkState().stopPing();
            getNetworkState().stopProbe();
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * 采集设备状态信息，包括cpu、内存、电量等
     */
    private DeviceState getDeviceState()
    {
        // Takes a fresh sample on every call, so start and each buildDeviceStateInfo read current
        // values.
        if (this.deviceStateCollector == null)
            this.deviceStateCollector = DeviceState.getInstance();
        this.deviceStateCollector.refresh();
        return this.deviceStateCollector;
    }

    /**
     * Does not refresh, so callers that need current values, such as buildNetStateInfo, refresh on
     * their own.
     */
    public final NetworkState getNetworkState()
    {
        if (this.netInfoCollector == null)
            this.netInfoCollector = NetworkState.getInstance(this.context.getContext());
        return this.netInfoCollector;
    }

    /**
     * The DeviceInfo is built once and cached. Building it does the file reads and id generation,
     * so the first caller pays that cost.
     */
    public final DeviceInfo getDeviceInfo()
    {
        if (this.deviceInfo == null)
            this.deviceInfo = new DeviceInfo(DataSender.getContext());
        return this.deviceInfo;
    }

    /**
     * 固定参数封装
     */
    public final DeviceInfoBean buildDeviceInfoBean()
    {
        // Copies DeviceInfo's package-private fields one to one; fields DeviceInfo never measures
        // keep their defaults.
        DeviceInfo info = getDeviceInfo();
        DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
        deviceInfoBean.mBrandName = info.brandName;
        deviceInfoBean.mOsVersion = info.osVersion;
        deviceInfoBean.mTotalMemory = info.totalMemory;
        deviceInfoBean.mLanguage = info.language;
        deviceInfoBean.mCpuHardware = info.cpuHardware;
        deviceInfoBean.mCpuModel = info.cpuModel;
        deviceInfoBean.mIxreZaId = info.wiseId;
        deviceInfoBean.mModel = info.model;
        deviceInfoBean.mDisplaySize = info.displaySize;
        deviceInfoBean.mCpuInstructionSet = info.cpuInstructionSet;
        deviceInfoBean.mIsRoot = info.isRoot;
        deviceInfoBean.mOsCustomVersion = info.osCustomVersion;
        deviceInfoBean.mTotalRom = info.totalRom;
        if (AgentConfig.getInstance().debugEnabled.get()) {
            GsonHelper.getInstance();
            this.logger.info(GsonHelper.toJson(deviceInfoBean));
        }
        return deviceInfoBean;
    }

    public final Map<String, DeviceStateInfoBean> buildDeviceStateInfo()
    {
        DeviceState deviceState = getDeviceState();
        // A single-entry map keyed by DeviceState.sessionUuid; GPS is always reported as off.
        Map<String, DeviceStateInfoBean> stateMap = new ConcurrentHashMap();
        DeviceStateInfoBean stateBean = new DeviceStateInfoBean();
        stateBean.mAppUsedCpu = deviceState.getAppCpu();
        stateBean.mSystemUsableMemory = deviceState.getSystemAvailableMemory();
        stateBean.mAppUsedMemory = deviceState.getAppMemory();
        stateBean.mSystemUsedCpu = deviceState.getSystemCpu();
        stateBean.mOrientationLockOpen = deviceState.isOrientationLocked();
        stateBean.mOrientation = deviceState.getOrientation();
        stateBean.mUsableStorage = deviceState.getAvailableStorage();
        stateBean.mBluetoothOpen = deviceState.isBluetoothOpen();
        stateBean.mBattery = deviceState.getBatteryLevel();
        stateBean.mGpsIsOpen = false;
        stateMap.put(DeviceState.sessionUuid, stateBean);
        if (AgentConfig.getInstance().debugEnabled.get()) {
            GsonHelper.getInstance();
            this.logger.debug(GsonHelper.toJson(stateBean));
        }
        return stateMap;
    }

    public final Map<String, NetStateInfoBean> buildNetStateInfo()
    {
        NetworkState networkState = getNetworkState();
        // Refreshes before reading; mSignal is filled from the ping latency.
        networkState.refresh();
        Map<String, NetStateInfoBean> stateMap = new ConcurrentHashMap();
        NetStateInfoBean netStateBean = new NetStateInfoBean();
        netStateBean.mNetType = networkState.getNetworkSubtype();
        netStateBean.mAccessMode = networkState.getAccessMode();
        netStateBean.mSignal = networkState.getPingLatency();
        netStateBean.mDnsServerIp = AgentConfig.getDnsServerIp();
        netStateBean.mDeviceIp = AgentConfig.getInstance().getDeviceIp();
        netStateBean.mDeviceIpv6 = AgentConfig.getInstance().getDeviceIpv6();
        stateMap.put(NetworkState.networkSessionId, netStateBean);
        return stateMap;
    }

    public static void setMemberId(String memberId)
    {
        DeviceState.getInstance().setMemberId(memberId);
    }

    public static void setKeyValues(Map<String, Object> keyValues)
    {
        // Returns without storing anything unless the agent has started, custom data is enabled
        // and the map has at least one entry.
        if (!AgentConfig.getInstance().isStarted())
            return;
        if (!AgentConfig.getInstance().isCustomDataEnabled())
            return;
        if ((keyValues == null) || (keyValues.size() == 0))
            return;
        String json = toJson(keyValues);
        DeviceState.getInstance().setKeyValue(json);
    }

    public static void setKeyValue(String keyValue)
    {
        DeviceState.getInstance().setKeyValue(keyValue);
    }

    /**
     * Null values become the string "null". Values that are neither String nor Number become their
     * toString(), so true is sent as "true". An entry that JSONObject rejects, such as a NaN
     * double, is dropped silently. For example {a=1, b=null, c=true} becomes
     * {"a":1,"b":"null","c":"true"}.
     */
    private static String toJson(Map<String, Object> keyValues)
    {
        StringBuffer stringBuffer = new StringBuffer();
        JSONObject jsonObject = new JSONObject();
        Iterator iterator = keyValues.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            if (value == null)
                value = "null";
            if ((!(value instanceof String)) && (!(value instanceof Number)))
                value = value.toString();
            try
            {
                jsonObject.put(key, value);
            }
            catch (JSONException e)
            {
            }
        }
        stringBuffer.append(jsonObject.toString());
        return stringBuffer.toString();
    }

    /**
     * Empty keys are ignored. Once the map holds 50 entries, every call returns early, including
     * one that would only replace an existing key.
     */
    public static void addKeyValue(String key, Object value)
    {
        if (StringUtils.isEmpty(key))
            return;
        Map<String, Object> map = DeviceState.getInstance().getExtras();
        if (map == null)
            map = new HashMap<String, Object>();
        if (map.size() >= 50)
            return;
        map.put(key, value);
        // The extras are stored even when setKeyValues then declines to send them because of its
        // agent and config checks.
        DeviceState.getInstance().setExtras(map);
        setKeyValues(map);
    }

    /**
     * Uses the native ping's verdict under the same three-flag condition as ping; otherwise falls
     * back to DeviceState's static connectivity check.
     */
    public final boolean isNetAvailable()
    {
        if ((AgentConfig.getInstance().isNativePingSupported()) && (AgentConfig.getInstance().isTcpPingOpen()) &&
                (this.context != null) && (this.context.getNetworkConfig() != null) &&
                (this.context.getNetworkConfig().isTcpPingEnabled()))
            return NativeTcpPing.getInstance().isNetAvailable();
        DeviceState.getInstance();
        return DeviceState.isNetworkConnected();
    }

    public final boolean isConnected()
    {
        return getNetworkState().isConnected();
    }

    /**
     * Like the static getters below, this reaches the shared instances directly, without the
     * module's cached collectors.
     */
    public static float getAppMemory()
    {
        return DeviceState.getInstance().refreshAppMemory();
    }

    public static float getAppCpu()
    {
        return DeviceState.getInstance().refreshAppCpu(true);
    }

    public static int getPingLatency()
    {
        return NetworkState.getInstance(DataSender.getContext()).getPingLatency();
    }

    public static int getNetworkSubtype()
    {
        return NetworkState.getInstance(DataSender.getContext()).getNetworkSubtype();
    }

    public static int updateNetworkSubtype()
    {
        return NetworkState.getInstance(DataSender.getContext()).updateNetworkSubtype();
    }

    public static String getNetworkTypeName()
    {
        return NetworkState.getInstance(DataSender.getContext()).getNetworkTypeName();
    }

    public static String getMemberId()
    {
        return DeviceState.getInstance().getMemberId();
    }

    public final String getWiseId()
    {
        return getDeviceInfo().wiseId;
    }

    public static CustomInfo getCustomInfo()
    {
        return DeviceState.getInstance().getCustomInfo();
    }

    /** True once the module has started and the device facts are known. */
    public final boolean isReady()
    {
        // Becomes true after the first getDeviceInfo call from any path, including
        // buildDeviceInfoBean and getWiseId, not only start.
        return this.deviceInfo != null;
    }

    /** A network is there and the last ping, if any, answered within 2 s. */
    public final boolean isNetworkGood()
    {
        // Reachability comes from isNetAvailable and the latency from NetworkState, compared
        // against 2000.
        return isNetAvailable() && getNetworkState().getPingLatency() < 2000;
    }

    /** The Wi-Fi signal in dBm (negative while connected to Wi-Fi), or 0 when there is none. */
    public static int getWifiLevel()
    {
        try
        {
            WifiManager wifi = (WifiManager) DataSender.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // A network id of -1 means the device is not associated with any Wi-Fi network, so 0
            // is returned. A null context or a missing service also ends up returning 0 through
            // the catch.
            return info == null || info.getNetworkId() == -1 ? 0 : info.getRssi();
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
