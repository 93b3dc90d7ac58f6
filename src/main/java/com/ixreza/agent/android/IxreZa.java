/*
 * Public entry point of the SDK. A single instance, reached through withApplicationToken, collects
 * settings into the shared AgentConfig through chained setters, and start(Context) then runs a
 * fixed series of gates before calling AgentContext.init. The gates run in order: background
 * check, optional SDKConfig.properties file and debug logging from external storage, the rewriter
 * annotation on Agent, an already-running check, a process filter, the performance/action switch,
 * a config-fetch throttle, launch sampling and the CPU ABI. Any failing gate returns without
 * initialising. Static helpers pass lifecycle calls to the AgentImpl held by Agent and forward
 * hybrid, network-quality and socket records to other modules.
 */
package com.ixreza.agent.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.instrumentation.ClassRewriter;
import com.ixreza.agent.android.util.AgentFlags;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.agent.android.util.NativeTcpPing;
import com.ixreza.agent.android.util.RootDetector;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.bridge.HybridBridge;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.AgentImpl;
import com.ixreza.device.DeviceStateModule;
import com.ixreza.errqueue.ErrorResultQueue;
import com.ixreza.foreground.AppForegroundMonitor;
import com.ixreza.logging.ConsoleLogger;
import com.ixreza.logging.FileLogger;
import com.ixreza.logging.Logger;
import com.ixreza.logging.LogManager;
import com.ixreza.upload.UploadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class IxreZa {

    private static final Logger logger = LogManager.getLogger();
    /**
     * Set to true only by withApplicationToken; when debug is on, it makes start choose a file
     * logger over a console logger.
     */
    private boolean fileLogEnabled;
    /**
     * Applied to the logger at the end of the external-storage branch of start; stays 0 unless
     * withApplicationToken sets it to 5.
     */
    private int logLevel;
    private Context context;
    private AgentConfig config;

    private IxreZa() {
        config = AgentConfig.getInstance();
    }

    /**
     * Every call returns the same singleton, so a second token overwrites the first in
     * AgentConfig, and each call switches file logging on.
     */
    public static IxreZa withApplicationToken(String token) {
        IxreZa instance = InstanceHolder.instance;
        instance.fileLogEnabled = true;
        instance.logLevel = 5;
        instance.config.setToken(token);
        return instance;
    }

    public static Context getApplicationContext() {
        IxreZa instance = InstanceHolder.instance;
        return instance.context;
    }

    /**
     * The JVM initialises this nested class, and so the singleton, on first access, and class
     * initialisation is thread-safe, so no explicit locking is needed.
     */
    private static class InstanceHolder {
        static IxreZa instance = new IxreZa();
    }

    // 停止 SDK
    public static void stopSDK() {
        // A config that was never built, or an Agent still holding the NullAgentImpl, makes this a
        // no-op; pauseSDK and unpauseSDK use the same guard.
        if (InstanceHolder.instance.config == null || Agent.isNullAgentImpl()) {
            return;
        }
        AgentImpl impl = Agent.getImpl();
        if (impl != null) {
            impl.stop();
        }
    }

    // 暂停 SDK
    public static void pauseSDK() {
        if (InstanceHolder.instance.config == null || Agent.isNullAgentImpl()) {
            return;
        }
        AgentImpl impl = Agent.getImpl();
        if (impl != null) {
            impl.pause();
        }
    }

    // 继续 启动 SDK
    public static void unpauseSDK() {
        if (InstanceHolder.instance.config == null || Agent.isNullAgentImpl()) {
            return;
        }
        AgentImpl impl = Agent.getImpl();
        if (impl != null) {
            impl.unpause();
        }
    }

    // 立即上传 性能数据
    public static int upload() {
        int upload = 0;
        // Unlike the lifecycle methods, this does not check for the null implementation, so the
        // result comes from whatever impl is installed; it is 0 only when getImpl returns null.
        AgentImpl impl = Agent.getImpl();
        if (impl != null) {
            upload = impl.upload();
        }
        return upload;
    }

    // 添加缓存到 宿主APP的APP版本 SDK
    public IxreZa defineAppVersion(String value) {
        this.config.setAppVersion(value);
        return this;
    }

    // 添加缓存到 远程配置的url地址 SDK
    public IxreZa withConfigUrl(String value) {
        this.config.setConfigUrl(value);
        return this;
    }

    // 添加缓存到 渠道id SDK
    public IxreZa withChannelId(String value) {
        this.config.setChannelId(value);
        return this;
    }

    // 添加缓存到 跟踪性能的进程名称集合 SDK
    public IxreZa traceProcessList(List<String> list) {
        this.config.setTraceProcessList(list);
        return this;
    }

    /**
     * 设置是否开启 tcp ping 并且设置 tcp ping次数
     */
    public IxreZa withTCPPing(boolean enable, int i) {
        this.config.setTcpPing(enable, i);
        return this;
    }

    public IxreZa withAllLaunch(boolean enable) {
        this.config.setAllLaunch(enable);
        return this;
    }

    // 添加缓存到 接入RYM的sdk的版本号 SDK
    public IxreZa setRymVersion(String value) {
        // Stores the value under a fixed key through the same capped custom-value map.
        return setSDKVersionWithValue("0130324dac9c563a", value);
    }

    /**
     * 设置sdk的版本数据 上限为50个
     */
    public IxreZa setSDKVersionWithValue(String key, String value) {
        if (StringUtils.isEmpty(key)) {
            return this;
        }
        // The map from config is updated in place and written back; a null map is replaced by a
        // new one.
        Map<String, String> customValues = config.getCustomValues();
        if (customValues == null) {
            customValues = new HashMap<>();
        }
        // Once 50 entries exist, every further call is ignored, including one that would only
        // replace the value of a key already present.
        if (customValues.size() >= 50) {
            return this;
        }
        customValues.put(key, value);
        this.config.setCustomValues(customValues);
        return this;
    }

    /**
     * 设置crash上报，所写地址   SDK
     */
    public IxreZa setCrashSavePath(String path) {
        this.config.setCrashSavePath(path);
        return this;
    }

    public IxreZa withNativeCrashEnabled(boolean enable) {
        this.config.setNativeCrashEnabled(enable);
        return this;
    }

    public void start(Context context) {
        // Runs before the try block, so a start skipped in the background records neither a start
        // time nor an end time.
        if (AgentFlags.enabled && AppForegroundMonitor.isInBackground()) {
            // Application 程序进入后台了，不加载SDK
            AgentConfig.logger.error("IxreZaAgent isBackground, not start, klpa ");
            return;
        }

        // Used only for the elapsed time logged after AgentContext.init.
        long start = SystemClock.uptimeMillis();
        // 记录进入 start 方法的时间
        AgentConfig.recordStartTime();

        try {
            // 对 Context 是否是 Application 进行验证
            this.context = context instanceof Application ? context : context.getApplicationContext();
            Context mContext = this.context;

            // 获取外部存储权限 权限申请不是在这里进行的
            if (!(StringUtils.hasPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    && StringUtils.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                AgentConfig.logger.warn("Not granted external storage permission.");
            } else {
                String externalStoragePath = StringUtils.getExternalStoragePath();
                if (externalStoragePath != null) {
                    String filePath = externalStoragePath + "/ixreza/sdk";
                    File file = new File(filePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File file2 = new File(filePath + File.separator + "SDKConfig.properties");
                    if (file2.exists()) {
                        try {
                            InputStream bis = new BufferedInputStream(new FileInputStream(file2));
                            Properties properties = new Properties();
                            try {
                                // The finally closes the stream even if load throws; any failure
                                // in this block is logged and start continues with the current
                                // settings.
                                properties.load(bis);
                            } finally {
                                bis.close();
                            }

                            if (config != null) {

                                AgentConfig instance = AgentConfig.getInstance();
                                // Each key falls back to the flag's current value, so a missing
                                // key leaves it unchanged; the previous value returned by
                                // getAndSet is not used.
                                instance.debugEnabled.getAndSet(StringUtils.getBooleanProperty(properties, "peking_debug",
                                        AgentConfig.getInstance().debugEnabled.get()));
                                instance = AgentConfig.getInstance();
                                instance.commonInfoEnabled.getAndSet(StringUtils.getBooleanProperty(properties, "common_info",
                                        AgentConfig.getInstance().commonInfoEnabled.get()));
                                instance = AgentConfig.getInstance();
                                instance.saveNetResult.getAndSet(StringUtils.getBooleanProperty(properties, "save_netResult",
                                        AgentConfig.getInstance().saveNetResult.get()));
                                instance = AgentConfig.getInstance();
                                instance.requestResponseEnabled.getAndSet(StringUtils.getBooleanProperty(properties, "request_response",
                                        AgentConfig.getInstance().requestResponseEnabled.get()));

                                config.setLogcatDebug(StringUtils.getBooleanProperty(properties, "logcat_debug", config.isLogcatDebug()));
                                // A missing key keeps the current URL or token, except that a null
                                // current value becomes an empty string.
                                String configUrl = StringUtils.getProperty(properties, "config_url",
                                        config.getConfigUrl() == null ? "" : config.getConfigUrl());
                                config.setConfigUrl(configUrl);
                                String token = StringUtils.getProperty(properties, "token",
                                        config.getToken() == null ? "" : config.getToken());
                                config.setToken(token);
                                config.setLoadSo(StringUtils.getBooleanProperty(properties, "load_so", config.isLoadSo()));

                            }
                        } catch (Exception e) {
                            logger.error("Failed to load SDKConfig.properties", e);
                        }
                    }
                }

                // 保存上传数据的日志
                long currentTimeMillis = System.currentTimeMillis();
                if (externalStoragePath != null) {
                    String filePath2 = externalStoragePath + "/ixreza/sdk";
                    if (AgentConfig.getInstance().debugEnabled.get()) {
                        // 调试后台数据
                        Logger logcatLogger = null;
                        // File logging is chosen only when withApplicationToken set the flag;
                        // otherwise debug output goes to the console logger.
                        if (fileLogEnabled) {
                            logcatLogger = new FileLogger(filePath2 + File.separator + mContext.getPackageName() + "_" + currentTimeMillis + "_log.log");
                        } else {
                            logcatLogger = new ConsoleLogger();
                        }
                        LogManager.setLogger(logcatLogger);
                    }
                    if (AgentConfig.getInstance().saveNetResult.get()) {
                        // 保存网络结果备份
                        config.setNetResultPath(filePath2 + File.separator + mContext.getPackageName() + "_" + currentTimeMillis + "_NetResultBackup");
                    }
                }

                // 设置最终的日志等级
                logger.setLevel(logLevel);
            }
            AgentConfig.logger.info(config.toString());

            boolean needToStartAgent = true;
            // 确认类重写是否正常
            if (Agent.class.isAnnotationPresent(ClassRewriter.class)) {

                ClassRewriter annotation = Agent.class.getAnnotation(ClassRewriter.class);
                String classRewriterVersion = annotation.version();
                boolean interactInstrumented = annotation.interact();
                boolean crashInstrumented = annotation.crash();
                boolean webviewInstrumented = annotation.webview();
                if (!"Null".equals(classRewriterVersion)) {
                    logger.info("Rewriter interact " + interactInstrumented + " crash " + crashInstrumented + " webview " + webviewInstrumented);
                    Agent.CLASSREWRITER_VERSION = classRewriterVersion;
                } else {
                    // 没有找到 IxreZa 的注解信息
                    AgentConfig.logger.error("Not detect IxreZa rewriter version! IxreZa agent exit!");
                    //  SDK启动失败 APP嵌码失败，退出
                    StringUtils.showToast("SDK启动失败\nAPP嵌码失败，退出");
                    needToStartAgent = false;
                }
            } else {
                AgentConfig.logger.error("Not detect IxreZa code! IxreZa agent exit!");

                //  SDK启动失败 APP嵌码失败，退出
                StringUtils.showToast("SDK启动失败\nAPP嵌码失败，退出");
                needToStartAgent = false;
            }

            if (!needToStartAgent) {
                return;
            }

            // 验证程序是否已经启动
            needToStartAgent = true;
            // Stops a second start while the config is already marked running.
            if (config.isRunning()) {
                logger.info("IxreZa is already running");
                AgentConfig.logger.info("IxreZa is already running");
                needToStartAgent = false;
            }
            if (!needToStartAgent) {
                return;
            }

            // 验证宿主进程和监听进程
            String currentProcess = DataSender.getProcessName();
            final List<String> traceProcessList = config.getTraceProcessList();
            String applicationPackageName = context.getPackageName();
            boolean traceAllPackage = config.isTraceAllProcesses();
            // Don't start agent if no process list specified and not running in app main process
            if (!TextUtils.isEmpty(currentProcess)) {
                AgentConfig.logger.debug("currentProcess：" + currentProcess);
                if (logger != null) {
                    logger.debug("***************currentProcess：" + currentProcess + " ***************");
                }
            }
            // The process filter is skipped when all processes are traced. Without a list, or with
            // no process name, only a named process that neither equals the package name nor
            // contains pgmini is rejected: for package com.a, com.a and com.a:pgmini start, but
            // com.a:remote does not. With a list, a process not in it starts only if its name
            // contains pgmini, so the main process must be listed as well.
            if (!traceAllPackage) {
                if ((traceProcessList == null) || TextUtils.isEmpty(currentProcess)) {
                    if ((TextUtils.isEmpty(currentProcess) || !currentProcess.contains("pgmini")) && !TextUtils.isEmpty(currentProcess) && !applicationPackageName.equals(currentProcess)) {
                        AgentConfig.logger.error("Only start main process! IxreZa agent exit!");
                        needToStartAgent = false;
                    }
                } else if (!traceProcessList.contains(currentProcess)) { // Don't start agent in process with no agent enabled
                    if (currentProcess.contains("pgmini")) {
                        // pgmini 进程同样启动
                    } else {
                        AgentConfig.logger.error("Invalid " + currentProcess + " process! IxreZa agent exit!");
                        needToStartAgent = false;
                    }
                }
            }
            if (!needToStartAgent) {
                return;
            }

            needToStartAgent = true;
            // At least one of performance or action reporting must be enabled for start to
            // continue.
            if (!config.isPerformanceEnabled() && !config.isActionEnabled()) {
                logger.info("No need to report performance and action, WiseAPMSDK exit!");
                AgentConfig.logger.info("No need to report performance and action, WiseAPMSDK exit!");

                // SDK启动失败 用户设置为不需要上传行为和性能数据
                StringUtils.showToast("SDK启动失败\n用户设置为不需要上传行为和性能数据");

                needToStartAgent = false;
            }
            if (!needToStartAgent) {
                return;
            }

            needToStartAgent = true;

            // 验证减压问题
            if (!UploadManager.shouldFetchConfig(context)) {
                logger.info("IxreZa not need config,stop");
                AgentConfig.logger.info("IxreZa not need config,exit");
                //  SDK启动失败 因为当前处于减压时间,如果需要恢复，请清除app缓存，或者卸载重装
                StringUtils.showToast("SDK启动失败\n因为目前在config减压的时间内,如果需要还原，请清除app缓存，或者卸载重装");
                needToStartAgent = false;
            }

            if (!needToStartAgent) {
                return;
            }

            // 验证随机数问题
            needToStartAgent = true;

            // Sampling applies only when a non-zero rate is stored and its save time is within
            // rateOfLaunchValidTime minutes, converted to milliseconds; outside that window, every
            // launch starts.
            int rateOfLaunch = ActivityTracker.getIntPref(context, "configuration", "rateOfLaunch");
            long rateOfLaunchSaveTime = ActivityTracker.getLongPref(context, "configuration", "startTime");
            long rateValidTime = ActivityTracker.getLongPref(context, "configuration", "rateOfLaunchValidTime");
            if (rateOfLaunch != 0 && (System.currentTimeMillis() - rateOfLaunchSaveTime) <= rateValidTime * 60 * 1000) {
                // Draws a number from 1 to 100 and starts only when the draw is at most the rate;
                // for example, a rate of 30 lets draws 1 to 30 through, about 30 percent of
                // launches.
                int rateRandom = new Random().nextInt(100) + 1;
                if (rateRandom > rateOfLaunch) {
                    AgentConfig.logger.debug("Invalid random value, don't launch IxreZaAgent, rate = " + rateOfLaunch);
                    //  SDK启动失败 随机概率不开启sdk
                    StringUtils.showToast("SDK启动失败\n随机概率不开启sdk");
                    needToStartAgent = false;
                }
            }

            if (!needToStartAgent) {
                return;
            }

            // 验证是否支持该硬件架构
            needToStartAgent = true;
            // An empty Build.CPU_ABI stops start; otherwise the ro.product.cpu.abi property
            // decides, and x86 or mips both turn off native library loading and stop start.
            String cpuAbi = Build.CPU_ABI;
            AgentConfig.logger.warn("IxreZa check cpu : " + cpuAbi);
            if (cpuAbi != null && cpuAbi.length() > 0) {
                String abi = StringUtils.getSystemProperty("ro.product.cpu.abi", "");
                if (abi != null && (abi.contains("x86") || abi.contains("mips"))) {
                    // x86 和 mips 架构不支持，不加载 so
                    AgentConfig.logger.error("not support devices cpu abi:" + abi);
                    AgentConfig.getInstance().setLoadSo(false);
                    needToStartAgent = false;

                }
            } else {
                AgentConfig.logger.info("cpu abi is empty ");
                needToStartAgent = false;
            }

            if (!needToStartAgent) {
                return;
            }

            // Reached only after every gate has passed; the elapsed time logged next covers the
            // whole start sequence up to this point.
            AgentContext.init(this.context, config);
            AgentConfig.logger.info("IxreZaAgent enable " + (SystemClock.uptimeMillis() - start) + " appStartedTimeMs:" + AgentConfig.getAppStartedTimeMs());
        } catch (Throwable e) {
            // Any throwable from the steps above marks the config as not running and start-failed,
            // and the same toast is shown whatever the cause.
            config.setRunning(false);
            config.setStartFailed(true);
            logger.error("Error occurred while starting the IxreZaAgent!", e);
            AgentConfig.logger.error("IxreZaAgent disable ");

            // SDK启动失败 so加载失败
            StringUtils.showToast("SDK启动失败\nso加载失败");
        } finally {
            // The finally also runs on each early return inside the try, so every gated exit
            // records an end time; errors from recording are swallowed so that nothing is thrown
            // from here.
            try {
                // 记录 start方法 的结束时间
                AgentConfig.recordEndTime();
            } catch (Throwable ex) {
            }
        }

    }


    // 用于获取当前SDK设备的唯一Id
    public static String getIxreZaId() {
        // Returns an empty string while AgentContext has no device module; otherwise it returns
        // the module's id.
        DeviceStateModule deviceModule = AgentContext.getDeviceModule();
        if (deviceModule == null) {
            return "";
        }
        String deviceId = deviceModule.getWiseId();
        return deviceId;
    }

    // 当前sdk的版本
    public static String getSdkVersion() {
        return Agent.getAgentVersion();
    }

    /**
     * 插件端添加HttpDns的解析结果
     */
    public static void setHttpDNSResult(Map<String, List<String>> map) {
        // A null or empty map is ignored, leaving any earlier result in place.
        if (map != null && map.size() > 0) {
            AgentConfig.getInstance().setHttpDnsResult(map);
        }
    }


    // 移动端调用获取dart层传过来的数据
    public static void flutterOnMethodCall(final String methodName, final String arguments) {
        // Forwarded unchanged; HybridBridge dispatches on methodName, and the exception and
        // network setters below take the same path.
        HybridBridge.handleMessage(methodName, arguments);
    }

    // 用于获取 RYMSDK 是否可以获取到数据
    public static int ixrezaFlutterIsActive(final String none) {
        // Passes the argument through and returns HybridBridge's answer unchanged.
        return HybridBridge.queryFlutterActive(none);
    }

    // 设置异常数据
    public static void ixrezaSetExceptionData(final String methodName, final String arguments) {
        HybridBridge.handleMessage(methodName, arguments);
    }

    // 设置网络数据
    public static void ixrezaSetNetData(final String methodName, final String arguments) {
        HybridBridge.handleMessage(methodName, arguments);
    }

    /**
     * 获取鸿蒙系统的版本号
     *
     * @return 返回鸿蒙系统的版本号
     */
    public static String getHarmonyVersion() {
        return RootDetector.getHarmonyPlatformVersion();
    }

    /**
     * 获取当前系统是否鸿蒙系统
     * 鸿蒙系统返回true
     * 安卓系统返回false
     */
    public static boolean isHarmonyOS() {
        return RootDetector.isHarmony();
    }

    /**
     * 默认网络质量
     */
    public static int defaultNetworkQuality() {
        // Returns 0 without touching NativeTcpPing when AgentFlags.enabled is false;
        // realTimeNetworkQuality follows the same rule.
        if (AgentFlags.enabled) {
            return NativeTcpPing.getInstance().defaultNetworkQuality();
        } else {
            return 0;
        }
    }

    /**
     * 实时网络质量
     */
    public static int realTimeNetworkQuality() {
        if (AgentFlags.enabled) {
            return NativeTcpPing.getInstance().realTimeNetworkQuality();
        } else {
            return 0;
        }
    }


    /**
     * 添加一条socket连接的记录
     */
    public static void socketConnectInfoWithIP(String host, String ip, int ipVersion, int connectType, int errorCode, int connectDuration) {
        // Records the socket connect in the shared ErrorResultQueue with the host, connect type,
        // error code and duration; the request variant below also passes the request string.
        ErrorResultQueue.getInstance().addConnectError(host, "0", connectDuration, 0, connectType, errorCode);
    }

    /**
     * 添加一条socket请求的记录
     */
    public static void socketRequestInfoWithIP(String host, String ip, String req, int ipVersion, int connectType, int errorCode, final int connectDuration) {
        ErrorResultQueue.getInstance().addResponseError(host, "0", req, connectDuration, 0, 0, errorCode);
    }
}
