/*
 * Applies a server reply to an upload. handleResponse stores the reply and publishes its response
 * code to AgentConfig. If the reply's trace flag is on, it shows a success message; if off, it
 * cancels queued upload messages on the agent's handler and shows the flag's value. replayResponse
 * reapplies the last stored reply, and the getters expose what was last applied.
 */
package com.ixreza.agent.android.comm.upload;

import com.ixreza.agent.android.comm.transfer.UploadDataResponseBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;

public final class UploadResponseHandler {

    private UploadExecutor handler;

    private Logger logger = LogManager.getLogger();

    private int responseCode;

    /**
     * Starts as true, so tracing is assumed to be on before any reply arrives.
     */
    private boolean needTrace = true;

    /**
     * Set by the first handleResponse call and never cleared afterwards.
     */
    private boolean responded = false;

    private UploadDataResponseBean response;

    public UploadResponseHandler(final UploadExecutor handler) {
        this.handler = handler;
    }

    public final void handleResponse(final UploadDataResponseBean responseBean) {
        this.response = responseBean;
        this.responded = true;
        this.needTrace = responseBean.mNeedTrace;
        this.responseCode = responseBean.mResponseCode;
        AgentConfig.setResponseCode(responseCode);
        String str;
        if (needTrace) {
            AgentConfig.logger.trace("UR OK");
            DataSender.getContext();
            str = "数据上传成功\nappkey为:" + AgentConfig.getInstance().getAppKey() + "\nconfig地址为:" + AgentConfig.getInstance().getConfigUrl() + "\nupload地址为:" + AgentConfig.getInstance().getUploadUrl();
            StringUtils.showMessage(str);
        } else {
            // 停止后续的上传消息
            if (handler.getAgent() != null && handler.getAgent().getHandler() != null) {
                // Message code 3 is removed from the agent's Android Handler queue only if both
                // the agent and its handler exist. Otherwise the flag is still recorded, but
                // nothing is cancelled.
                handler.getAgent().getHandler().removeMessages(3);
            }
            AgentConfig.logger.info("No need to trace from Upload");
            logger.info("No need to trace from Upload");

            DataSender.getContext();
            str = "数据返回采集数据开关为" + needTrace + "\nappkey为:" + AgentConfig.getInstance().getAppKey() + "\nconfig地址为:" + AgentConfig.getInstance().getConfigUrl() + "\nupload地址为:" + AgentConfig.getInstance().getUploadUrl();
            StringUtils.showMessage(str);
        }
    }

    /**
     * Does nothing until a reply has been handled. After that it reruns handleResponse with the
     * stored reply, which repeats the message and, when tracing is off, the cancellation.
     */
    public final void replayResponse() {
        if (response == null) {
            return;
        }
        handleResponse(response);
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public final boolean isResponded() {
        return responded;
    }

    public final boolean isNeedTrace() {
        return needTrace;
    }

    @Override
    public final String toString() {
        return "UploadDataResponse { responseCode='" + responseCode + "', needTrace='" + needTrace + "' }";
    }
}
