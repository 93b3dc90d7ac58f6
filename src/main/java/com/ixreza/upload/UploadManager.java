/*
 * Agent module that owns the ConfigManager and UploadExecutor and reacts to foreground changes.
 * Config fetches, upload calls and exit-time bookkeeping go through one lazily created
 * ConfigManager, which the UploadExecutor also receives. As a ForegroundListener it posts messages
 * to the agent handler. On foreground it posts a single queued message; on background it posts
 * further messages and records an exit time that the next config request carries.
 */
package com.ixreza.upload;

import android.content.Context;
import android.os.Handler;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.upload.UploadExecutor;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.config.ConfigManager;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.BaseModule;
import com.ixreza.core.ConfigFlags;
import com.ixreza.foreground.ForegroundListener;

public final class UploadManager extends BaseModule implements ForegroundListener {
    private ConfigManager configManager;
    private UploadExecutor uploadManager;

    public UploadManager(AgentContext context) {
        super(context);
    }

    /**
     * 请求策略配置
     *
     * @return int, 本次获取策略任务执行间隔
     */
    public final int fetchConfigInterval() {
        if (configManager == null) {
            configManager = new ConfigManager(context);
        }
        return configManager.fetchConfigInterval();
    }

    public final boolean fetchConfig() {
        if (configManager == null) {
            configManager = new ConfigManager(context);
        }
        return configManager.sendConfigRequest();
    }

    /**
     * 获取上传管理器
     *
     * @return UploadExecutor, 上传执行器
     */
    public synchronized final UploadExecutor getUploadManager() {
        if (uploadManager == null) {
            if (configManager == null) {
                configManager = new ConfigManager(context);
            }
            // The executor is built with the same ConfigManager, creating it here if no earlier
            // call did.
            uploadManager = new UploadExecutor(context, configManager);
        }

        return uploadManager;
    }

    /**
     * 上传数据
     *
     * @param count :本包数据量
     * @return int 自定义编码
     */
    public final int uploadBatch(int count) {
        return getUploadManager().upload(count);
    }

    /**
     * 检测当前上传是否可行
     *
     * @return boolean
     */

    public final boolean isUploadReady() {
        return getUploadManager() != null && getUploadManager().canUpload();
    }

    /**
     * 记录退出时间
     */
    public final void recordExitTime() {
        // Nothing is stored when no ConfigManager exists yet or the monitor time is 0.
        if (configManager == null || configManager.getMonitorTimeMs() == 0) {
            return;
        }

        // Example: current time 1,000,000 ms and monitor time 300,000 ms store 1,300,000, which
        // buildConfigRequest later sends as the last exit time.
        long exitTime = AgentConfig.getCurrentTimeMs() + configManager.getMonitorTimeMs();
        ConfigFlags.putLong("exitTime", exitTime);
    }

    /**
     * 获取失效时间
     */
    public final long getExitTime() {
        if (configManager != null) {
            return configManager.getMonitorTimeMs();
        }

        return 0;
    }

    public final boolean isConfigPending() {
        return configManager != null && configManager.isConfigExpired();
    }

    /**
     * 是否已经获取到策略信息
     */
    public final boolean isConfigReady() {
        return configManager == null || configManager.isConfigReady();
    }

    /**
     * 获取监控请求执行间隔时间
     */
    public final long getMonitorIntervalMs() {
        long interval = 60 * 1000;
        // configManager is read without being created here, so one of the creating methods must
        // have run before this call.
        int[] backCycles = configManager.getConfigResult().getDataBackCycles();
        // The first back cycle is taken as seconds: 30 gives 30,000 ms, while a missing, empty or
        // non-positive value keeps the 60,000 ms default.
        if (backCycles != null && backCycles.length > 0 && backCycles[0] > 0) {
            if (backCycles[0] != 60) {
                interval = backCycles[0] * 1000;
            }
        }
        return interval;
    }

    public final ConfigManager getConfigManager() {
        if (configManager == null) {
            configManager = new ConfigManager(context);
        }
        return configManager;
    }

    /**
     * 重新请求策略
     */
    public final void requestConfigUpdate() {
        UploadExecutor executor = getUploadManager();
        executor.addUploadData(false, true);
    }

    /**
     * 当从后台到前台时调用
     */
    @Override
    public final void onForeground() {
        if (context != null && context.getAgentHandler() != null) {
            // Skipping when message 4 is already queued keeps repeated foreground events from
            // stacking duplicates.
            if (!context.getAgentHandler().hasMessages(4)) {
                context.getAgentHandler().sendEmptyMessage(4);
            }
        }
    }

    /**
     * 当从前台到后台时调用
     */
    @Override
    public final void onBackground() {
        Handler agentHandler = context.getAgentHandler();
        LooperThread handleThread = context.getHandlerThread();
        // Work is posted only while both the handler and its thread are alive; otherwise only a
        // debug log is written and no exit time is recorded.
        if (agentHandler != null && (handleThread != null && handleThread.isAlive())) { // 判断handlerThread、handler是否存活
            // 如果没有网络，清理数据
            if (!context.getDeviceModule().isNetAvailable()) {
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    logger.debug("not netAvailable，will clean data!!! ");
                }
                // Message 8 is queued before message 2, so the handler processes it first when the
                // network is unavailable.
                agentHandler.sendEmptyMessage(8);
            }
            boolean sendSuccess = agentHandler.sendEmptyMessage(2);
            if (!sendSuccess && AgentConfig.getInstance().debugEnabled.get()) {
                logger.warn("agentHandlerThread isDead:" + (handleThread != null ? !handleThread.isAlive() : null));
            }
            recordExitTime();
        } else {
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.debug("send upload message fail:agent handler:" + agentHandler + ", agent handler thread is dead:" + (handleThread != null ? !handleThread.isAlive() : null));
            }
        }
    }

    /**
     * 是否请求策略
     */
    public static boolean shouldFetchConfig(Context context) {

        // The stored interval is in minutes; -1 skips the time check, so a fetch is due.
        int nextInterval = ActivityTracker.getIntPref(context, "ConfigInterval", "nextConfigInterval");

        if (nextInterval != -1) {
            long lastRequestTime = ActivityTracker.getLongPref(context, "ConfigResponseTime", "configResponseTime");

            // Example: interval 5 and a last response 2 minutes ago compare 120,000 ms with
            // 300,000 ms, so no fetch is due yet.
            if ((System.currentTimeMillis() - lastRequestTime) < nextInterval * 60 * 1000) {
                return false;
            }
        }

        return true;
    }
}
