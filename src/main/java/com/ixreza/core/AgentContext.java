/*
 * Builds every module of one agent around a single application context and config, publishes the
 * agent through Agent.setImpl, and then drives config fetches and uploads from one looper thread.
 * init is the entry point: the constructor creates the modules, and startModules starts a subset
 * of them and queues the first message. The volatile state field is shared by all threads. pause,
 * unpause and stop change it together with config.enabled, so the state and the enabled flag move
 * as a pair. The static getters read the current instance, and they return null before the first
 * init.
 */
package com.ixreza.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixreza.activity.ActivityCollector;
import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.comm.upload.UploadExecutor;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.agent.android.util.NamedLooperThread;
import com.ixreza.agent.android.webview.WebViewErrorReporter;
import com.ixreza.crash.AnrMonitor;
import com.ixreza.crash.CrashCollector;
import com.ixreza.crash.CrashStore;
import com.ixreza.crash.DefinedCrashReporter;
import com.ixreza.device.DeviceInfo;
import com.ixreza.device.DeviceStateModule;
import com.ixreza.device.PingManager;
import com.ixreza.dispatch.NetDataHandler;
import com.ixreza.dispatch.NetworkConfig;
import com.ixreza.foreground.AppForegroundMonitor;
import com.ixreza.fps.LagMonitor;
import com.ixreza.livestream.LiveStreamFacade;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.netqueue.NetResultQueue;
import com.ixreza.trace.InteractCollector;
import com.ixreza.traffic.TrafficModule;
import com.ixreza.upload.UploadManager;
import com.ixreza.x.VideoCallMonitor;

/**
 * The running agent: created by init once IxreZa.start has passed its gates, it creates and
 * starts the modules and runs the agent thread. That thread fetches the config (message 1),
 * uploads on background (2) and on the timer (3, repeated every UploadManager interval), fetches
 * the config again back in the foreground (4) and re-checks the network (8: clear the queued
 * requests without a network, else upload).
 */
public final class AgentContext implements AgentImpl, Handler.Callback {
    /**
     * Volatile, so static getters on other threads see the newest agent. Each init after a stop
     * replaces it, and stop leaves it set, so it keeps pointing to the stopped agent until then.
     */
    private static volatile AgentContext instance;

    private final Logger logger = LogManager.getLogger();
    private final Context context;
    private final AgentConfig config;
    /**
     * Moves to STARTED in startModules, to PAUSED only from STARTED, back to STARTED only from
     * PAUSED, and to STOPPED from any state in stop.
     */
    private volatile AgentState state = AgentState.STOPPED;
    private LooperThread handlerThread;
    private Handler handler;

    private final DeviceStateModule deviceModule;
    private final ActivityCollector activityCollector;
    private final UploadManager uploadManager;
    private final AppForegroundMonitor foregroundMonitor;
    private final TrafficModule trafficModule;
    private final LagMonitor lagMonitor;
    private final DefinedCrashReporter crashReporter;
    private final LiveStreamFacade liveStreamFacade;
    private final VideoCallMonitor videoCallMonitor;
    private final AnrMonitor anrMonitor;
    private final PingManager pingManager;
    private final InteractCollector interactCollector;
    private final CrashStore crashStore = new CrashStore();
    private final NetworkConfig networkConfig = new NetworkConfig();

    private AgentContext(Context context, AgentConfig config) {
        // The application context is kept when there is one, so the agent holds no Activity.
        // getApplication returns non-null only when this is an Application.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.config = config;
        config.initContext(this.context);
        // Published before the modules are built, so module constructors that call getInstance see
        // this agent. Fields assigned below are still null at that point, for example
        // getDeviceModule returns null until deviceModule is set.
        instance = this;
        deviceModule = new DeviceStateModule(this);
        activityCollector = new ActivityCollector(this);
        uploadManager = new UploadManager(this);
        foregroundMonitor = new AppForegroundMonitor(this);
        trafficModule = new TrafficModule(this);
        lagMonitor = new LagMonitor(this);
        crashReporter = new DefinedCrashReporter(this);
        liveStreamFacade = new LiveStreamFacade(this);
        videoCallMonitor = new VideoCallMonitor(this);
        anrMonitor = new AnrMonitor(this);
        pingManager = new PingManager(this);
        interactCollector = new InteractCollector(this);
    }

    public static synchronized void init(Context context, AgentConfig config) {
        // A second init while STARTED or PAUSED is ignored, along with its config. Once the agent
        // is STOPPED, a fresh agent is built. The method is synchronized, so two concurrent inits
        // cannot both pass this check.
        if (instance != null && instance.state != AgentState.STOPPED) {
            return;
        }
        AgentContext agent = new AgentContext(context, config);
        Agent.setImpl(agent);
        config.setRunning(true);
        agent.startModules();
    }

    public static AgentContext getInstance() {
        return instance;
    }

    /**
     * STARTED is set first, so isDisabled is already false for anything the modules do as they
     * start. The crash handler is installed before any module starts, so a crash during start-up
     * is caught.
     */
    private void startModules() {
        state = AgentState.STARTED;
        config.enabled.set(true);
        CrashCollector.getInstance().install();
        deviceModule.start();
        activityCollector.start();
        foregroundMonitor.startMonitoring();
        AppForegroundMonitor.addForegroundListener(uploadManager);
        trafficModule.start();
        handlerThread = new NamedLooperThread("AgentHandler");
        handlerThread.start();
        // The handler is created only here, so getHandler returns null while the constructor and
        // the modules' constructors run.
        handler = new Handler(handlerThread.getLooper(), this);
        // Message 1 is the first one queued, so the first config fetch runs on the agent thread
        // and not on the caller's thread.
        handler.sendEmptyMessage(1);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 1:
                case 4:
                    uploadManager.fetchConfigInterval();
                    // Removing message 3 before re-arming keeps a single timer chain. Without it,
                    // each message 1 or 4 that finds the config ready would add another repeating
                    // timer.
                    if (uploadManager.isConfigPending() && uploadManager.isConfigReady()) {
                        handler.removeMessages(3);
                        handler.sendEmptyMessageDelayed(3, uploadManager.getMonitorIntervalMs());
                    }
                    break;
                case 2:
                    getUploader().upload(2);
                    break;
                case 3:
                    // The re-post comes before the upload, so if the upload throws, the exception
                    // is caught below and the timer still keeps repeating.
                    handler.sendEmptyMessageDelayed(3, uploadManager.getMonitorIntervalMs());
                    getUploader().upload(3);
                    break;
                case 8:
                    if (deviceModule.isNetAvailable()) {
                        getUploader().upload(3);
                    } else {
                        getUploader().clearRequestQueue();
                    }
                    break;
                default:
                    // Returning false for an unknown what lets the Handler fall back to its own
                    // handleMessage.
                    return false;
            }
        } catch (Throwable t) {
            logger.error("agent handler message " + msg.what, t);
        }
        return true;
    }

    @Override
    public void stop() {
        // STOPPED is set first, so concurrent callers that check isDisabled, such as the crash
        // handler, stop uploading before the modules shut down. The handler field is not cleared,
        // and later pause and unpause calls do nothing because the state is no longer STARTED.
        state = AgentState.STOPPED;
        config.enabled.set(false);
        AppForegroundMonitor.removeForegroundListener(uploadManager);
        foregroundMonitor.stopMonitoring();
        activityCollector.stop();
        trafficModule.stop();
        lagMonitor.stop();
        anrMonitor.stop();
        deviceModule.stop();
        liveStreamFacade.stop();
        videoCallMonitor.stop();
        if (handlerThread != null) {
            handlerThread.quitLooper();
        }
        config.setRunning(false);
        // Swapped in last, so calls made through Agent after this point reach a no-op agent.
        Agent.setImpl(new NullAgentImpl());
    }

    @Override
    public void pause() {
        // Only the timer messages are removed here. Messages 2 and 8 that are already queued still
        // run while the agent is paused.
        if (state == AgentState.STARTED) {
            state = AgentState.PAUSED;
            config.enabled.set(false);
            handler.removeMessages(3);
        }
    }

    @Override
    public void unpause() {
        if (state == AgentState.PAUSED) {
            state = AgentState.STARTED;
            config.enabled.set(true);
            // Message 4 fetches the config again and re-arms the timer that pause removed, but
            // only if the config is ready.
            handler.sendEmptyMessage(4);
        }
    }

    @Override
    public int upload() {
        // Returns -1 when the agent is PAUSED or STOPPED, the same value NullAgentImpl returns.
        return state == AgentState.STARTED ? uploadManager.uploadBatch(4) : -1;
    }

    // ---- static access ----

    public static DeviceStateModule getDeviceModule() {
        // The volatile field is read once into a local, so a concurrent init cannot swap the agent
        // between the null check and the field read.
        AgentContext agent = instance;
        return agent == null ? null : agent.deviceModule;
    }

    /** Every named activity is tracked; a missing name is not. */
    public static boolean shouldTrack(String activityName) {
        // For example, null and "" both return false, and any non-empty name returns true.
        return !TextUtils.isEmpty(activityName);
    }

    public static Application getAgentApplication() {
        AgentContext agent = instance;
        return agent == null ? null : agent.getApplication();
    }

    public static String getAppVersion() {
        return AgentConfig.getInstance().getAppVersion();
    }

    // ---- the agent's state and settings ----

    public AgentState getState() { return state; }
    /**
     * PAUSED and STOPPED both count as disabled.
     */
    public boolean isDisabled() { return state != AgentState.STARTED; }
    public boolean isInteractEnabled() { return config.isInteractEnabled(); }
    public Context getContext() { return context; }

    public Application getApplication() {
        return context instanceof Application ? (Application) context : null;
    }

    /**
     * getHandler and getAgentHandler return the same handler. Both return null before
     * startModules.
     */
    public Handler getHandler() { return handler; }
    public Handler getAgentHandler() { return handler; }
    public LooperThread getHandlerThread() { return handlerThread; }
    /**
     * getSettings, getAppConfig, getConfig and getTimeBase all return this same config object.
     */
    public AgentConfig getSettings() { return config; }
    public AgentConfig getAppConfig() { return config; }
    public AgentConfig getConfig() { return config; }
    public AgentConfig getTimeBase() { return config; }
    public NetworkConfig getNetworkConfig() { return networkConfig; }
    public String getWiseId() { return deviceModule.getWiseId(); }
    public DeviceInfo getDeviceInfo() { return deviceModule.getDeviceInfo(); }

    // ---- the modules, under the names their callers use ----

    public DeviceStateModule getStateMonitor() { return deviceModule; }
    public DeviceStateModule getDeviceManager() { return deviceModule; }
    public ActivityCollector getViewTracker() { return activityCollector; }
    public ActivityCollector getActivityMonitor() { return activityCollector; }
    /**
     * The uploader is looked up through uploadManager on each call and is not cached here.
     */
    public UploadExecutor getUploader() { return uploadManager.getUploadManager(); }
    public TrafficModule getTrafficMonitor() { return trafficModule; }
    public LagMonitor getLagMonitor() { return lagMonitor; }
    public LiveStreamFacade getLiveStreamMonitor() { return liveStreamFacade; }
    public LiveStreamFacade getLiveStreamCollector() { return liveStreamFacade; }
    public VideoCallMonitor getVideoCallMonitor() { return videoCallMonitor; }
    public VideoCallMonitor getVideoCallCollector() { return videoCallMonitor; }
    public DefinedCrashReporter getCustomExceptionStore() { return crashReporter; }
    public CrashStore getCrashStore() { return crashStore; }
    public AnrMonitor getAnrMonitor() { return anrMonitor; }
    public PingManager getPingManager() { return pingManager; }
    public InteractCollector getInteractCollector() { return interactCollector; }
    /**
     * These four getters return process-wide singletons that this agent neither creates nor stops.
     */
    public NetResultQueue getNetCollector() { return NetResultQueue.getInstance(); }
    public WebViewErrorReporter getWebViewCollector() { return WebViewErrorReporter.getInstance(); }
    public NetDataHandler getNetworkMonitor() { return NetDataHandler.getInstance(); }
    public NetDataHandler getHookMonitor() { return NetDataHandler.getInstance(); }
}
