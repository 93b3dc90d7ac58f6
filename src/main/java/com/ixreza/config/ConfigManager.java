/*
 * Fetches and caches the agent's configuration from the server. Each request is built from the
 * device and network state held by the AgentContext, plus the member id and any stored exit time.
 * It is sent through a DataSender created with this manager. The response is parsed into one
 * lazily created ConfigResponseHandler that later calls read. fetchConfigInterval replaces the
 * cached handler with the parsed one, or with null when no response arrives, while the other
 * readers go through getConfigResult so they never see null.
 */
package com.ixreza.config;

import com.ixreza.agent.android.comm.transfer.ConfigRequestBean;
import com.ixreza.agent.android.comm.transfer.ConfigResponseBean;
import com.ixreza.agent.android.comm.transfer.SDKResponseBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.core.AgentContext;
import com.ixreza.core.ConfigFlags;
import com.ixreza.device.DeviceStateModule;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

/**
 * 配置管理
 * 包括：
 * 1.配置请求
 * 获取当前最新配置封装
 */
public final class ConfigManager {
    private DataSender requestSender;
    private ConfigResponseHandler configData;
    // 代理
    private AgentContext agent;
    private Logger logger;

    /**
     * @param context : Agent上下文
     */
    public ConfigManager(AgentContext context) {
        this.configData = null;
        this.requestSender = null;
        this.agent = context;
        logger = LogManager.getLogger();
        requestSender = new DataSender(this);
    }

    /**
     * 获取配置策略
     *
     * @return int, 本次获取策略任务执行间隔
     */
    public final int fetchConfigInterval() {
        ConfigRequestBean request = buildConfigRequest(false);
        DataSender sender = getRequestSender();
        SDKResponseBean bean = sender.requestConfig(request, false);

        ConfigResponseBean configResponseBean = null;
        ConfigResponseHandler result = null;
        // When the sender returns no response, result stays null and the cached handler is
        // dropped, so this call returns -1 and the next getConfigResult starts a new empty
        // handler.
        if (bean != null) {
            configResponseBean = bean != null ? bean.mConfigResponse : null;
            // Parsing happens in the cached handler (created here if absent), so that same object
            // becomes the result.
            getConfigResult().parseResponse(configResponseBean, false);
            result = getConfigResult();
        }
        configData = result;

        ConfigResponseHandler data = configData;
        if (data != null) {
            return data.getResponseCode();
        }

        return -1;
    }

    public final boolean sendConfigRequest() {
        DataSender sender = getRequestSender();
        return sender.requestSdkConfigEx(buildConfigRequest(false));
    }

    public final DataSender getRequestSender() {
        return requestSender;
    }

    /**
     * 获取当前配置信息，如果为null，则新建
     *
     * @return
     */
    public final ConfigResponseHandler getConfigResult() {
        if (configData == null) {
            configData = new ConfigResponseHandler(this);
        }

        return configData;
    }

    public final AgentContext getAgent() {
        return agent;
    }

    /**
     * 获取监控时间（毫秒）
     */
    public final long getMonitorTimeMs() {
        try {
            // Creates the handler if absent before the static monitor time is read; any exception
            // is logged and 0 is returned, which recordExitTime treats as no monitor time.
            getConfigResult();
            return ConfigResponseHandler.getMonitorTime();
        } catch (Exception e) {
            logger.error("ConfigExecutor getMonitorTimeMs Exception:", e);
        }

        return 0;
    }

    /**
     * 是否已经获取到策略信息
     *
     * @return boolean
     */
    public final boolean isConfigReady() {
        if (getConfigResult() != null) {
            return getConfigResult().isNeedTrace();
        }
        return false;
    }

    /**
     * 检测配置信息是否被解析过
     */
    public final boolean isConfigExpired() {
        if (getConfigResult() != null) {
            return getConfigResult().isConfigParsed();
        }
        return false;
    }

    /**
     * 构建配置申请请求封装体
     *
     * @param isRetry : 是否是重试请求
     * @return ConfigRequestBean
     */
    private ConfigRequestBean buildConfigRequest(boolean isRetry) {
        // Both call sites in this class pass isRetry as false.
        logger.info("****************************************************************************");
        logger.info("************************* print ConfigRequest info *************************");
        logger.info("****************************************************************************");

        ConfigRequestBean configRequestBean = new ConfigRequestBean();
        configRequestBean.mDeviceStateInfo = agent.getDeviceModule().buildDeviceStateInfo();
        configRequestBean.mNetStateInfo = agent.getDeviceModule().buildNetStateInfo();
        configRequestBean.mIsRetry = isRetry;

        // App启动时间
        configRequestBean.appStartTimeStamp = System.currentTimeMillis();

        configRequestBean.mMemberId = DeviceStateModule.getMemberId();

        // exitTime is the value UploadManager.recordExitTime stored as current time plus monitor
        // time; 0 means none is stored, leaving mLastExitTime at its default.
        long exitTime = ConfigFlags.getLong("exitTime");
        if (exitTime != 0) {
            configRequestBean.mLastExitTime = exitTime;
        }

        return configRequestBean;
    }
}
