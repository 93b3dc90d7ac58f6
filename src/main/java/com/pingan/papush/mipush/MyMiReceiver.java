/*
 * Receiver for MiPush SDK callbacks. Pass-through messages and notification clicks are converted
 * by MiPushManager.buildMessageJson and forwarded to NotificationHandler. Pass-through messages
 * keep the message id and clicks drop it. A register command result passes its first argument to
 * MiPushManager.setRegId. The arrival, register-result and permission callbacks only log.
 */
package com.pingan.papush.mipush;

import android.content.Context;
import android.text.TextUtils;

import com.pingan.papush.base.NotificationHandler;
import com.pingan.papush.base.PushLog;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONObject;

public class MyMiReceiver extends PushMessageReceiver {
    private static final String TAG = "PAPush" + ".MyMi";

    /**
     * 透传消息回调
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        // Calls the base receiver first. Any exception afterwards, including one from a null
        // message, is logged and the message is dropped.
        super.onReceivePassThroughMessage(context, miPushMessage);
        try {
            PushLog.info(TAG, "onReceivePassThroughMessage is called. " + miPushMessage.toString());
            // true keeps the payload's "id" in the forwarded JSON.
            JSONObject msgJSON = MiPushManager.getInstance().buildMessageJson(miPushMessage, true);
            // null means the JSON could not be built, so nothing is forwarded.
            if (msgJSON != null) {
                NotificationHandler.handlePassThroughMessage(context,msgJSON.toString());
            }
        } catch (Exception e) {
            PushLog.error(TAG, "onReceivePassThroughMessage error=" + e.getMessage());
        }
    }

    /**
     * 通知栏点击回调
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        try {
            PushLog.info(TAG, "onNotificationMessageClicked is called. " + miPushMessage.toString());
            // false leaves "id" out of the JSON used for the click.
            JSONObject msgJSON = MiPushManager.getInstance().buildMessageJson(miPushMessage, false);
            if (msgJSON != null) {
                NotificationHandler.handleNotificationClick(context,msgJSON.toString());
            }
        } catch (Exception e) {
            PushLog.error(TAG, "onNotificationMessageClicked error=" + e.getMessage());
        }
    }

    /**
     * 通知消息到达回调，仅记录日志
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        try {
            PushLog.info(TAG, "onNotificationMessageArrived is called. " + miPushMessage.toString());
        } catch (Exception e) {
            PushLog.error(TAG, "onNotificationMessageArrived error=" + e.getMessage());
        }
    }

    //注册结果回调，仅记录日志
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
        PushLog.info(TAG, "onReceiveRegisterResult is called. " + (message != null ? message.toString() : null));
    }

    /**
     * 接收和处理MIUI推送服务端向客户端传递的命名（注册/注销等）执行结果
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message){
        super.onCommandResult(context, message);

        // A null command result is ignored after the base class has seen it.
        if(null == message){
            return;
        }
        PushLog.info(TAG, "onCommandResult is called. " + message.toString());

        String command = message.getCommand();
        // Only the register command carries the registration id, as its first argument. Other
        // commands only log, and an empty argument list leaves the stored id unchanged.
        if(!TextUtils.isEmpty(command) && MiPushClient.COMMAND_REGISTER.equals(command)) {
            List<String> strings = message.getCommandArguments();
            if (strings != null && !strings.isEmpty()) {
                // Saved only if startService has already stored a callback in the manager.
                MiPushManager.getInstance().setRegId(strings.get(0));
            }
        }
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        super.onRequirePermissions(context, permissions);
        PushLog.info(TAG, "onRequirePermissions is called. need permission " + arrayToString(permissions));
    }

    /**
     * Joins the permissions with spaces, including a leading and a trailing space, so {"a","b"}
     * gives " a b ". A null or empty array returns null, which is logged as "null".
     */
    public String arrayToString(String[] permissions){
        if(permissions!=null && permissions.length>0) {
            int size = permissions.length;
            String str = " ";
            for (int i = 0; i < size; i++) {
                str = str + permissions[i] + " ";
            }
            return str;
        }
        return null;
    }
}
