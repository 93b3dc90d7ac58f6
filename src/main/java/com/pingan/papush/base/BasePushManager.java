/*
 * Base class for per-vendor push channels. Each subclass reports whether the device supports it,
 * starts registration with a PushCallback, and turns an incoming Intent into a new Intent of plain
 * extras. Registration ids come in through setRegId. setRegId compares each id with the one the
 * callback already stores under this channel's sysFlag and saves it only when it has changed.
 * createNotificationChannel does nothing until setNotificationChannel has supplied both an id and
 * a name.
 */
package com.pingan.papush.base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

public abstract class BasePushManager {
    protected String appId;
    protected String appKey;
    protected String channelId;
    protected String channelName;

    /**
     * Holds the callback given to startService. Until a subclass sets it, setRegId drops non-empty
     * ids without saving them.
     */
    protected PushCallback regIdStore = null;
    /**
     * 用来区分是哪个通道
     */
    protected String sysFlag = null;

    public BasePushManager(String sysFlag) {
        this.sysFlag = sysFlag;
    }

    protected abstract String getTag();

    public abstract boolean isSupport(Context context);

    public void onAppCreate(Application appCtx) {

    }

    public abstract void startService(Context context, PushCallback callback);

    // 解析推送消息
    public abstract Intent parseMsgFromIntent(Intent intent);

    public void setPushSetting(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
        PushLog.info(getTag(), "setPushSetting " + this.appId + ":" + this.appKey);
    }

    /**
     * 获取当前对应各个厂商的标识
     */
    public String getSysFlag() {
        return sysFlag;
    }

    /**
     * 设置regId取回来的信息
     */
    public void setRegId(String regId) {
        // A non-empty id is saved only when it differs from the stored one. For example, if "abc"
        // is stored and "abc" arrives again, the call only logs. An empty or null id is still
        // passed to saveRegId, so the store can record that registration failed.
        if (!TextUtils.isEmpty(regId)) {
            if (regIdStore == null) {
                return;
            }
            String reg = regIdStore.getRegId(getSysFlag());
            if (!TextUtils.isEmpty(reg) && reg.equals(regId)) {
                PushLog.info(getTag(), "regId not need refresh");
            } else {
                regIdStore.saveRegId(getSysFlag(), regId);
            }
        } else {
            PushLog.info(getTag(), "regId is null Exception");
            if (regIdStore != null) {
                regIdStore.saveRegId(getSysFlag(), regId);
            }
        }
    }
    /**
     * 清楚通知消息
     */
    public void clearNotification(Context context) {

    }


    /*设置通知通道的id和名称*/
    public void setNotificationChannel(String channelId, String channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
        PushLog.info(getTag(), "setNotificationChannel " + this.channelId + ":" + this.channelName);
    }

    //创建通知通道（Android 8.0及以上）
    public void createNotificationChannel(Context context) {
        // Returns silently when either channel field is empty, which is the case until
        // setNotificationChannel has been called with both values.
        if(context == null || TextUtils.isEmpty(this.channelId) || TextUtils.isEmpty(this.channelName)){
            return;
        }
        // NotificationChannel exists only from API 26 onward; older releases post notifications
        // without a channel.
        if( Build.VERSION.SDK_INT >= 26){
            PushLog.info(getTag(), "createNotificationChannel " + this.channelId + ":" + this.channelName);
            NotificationManager mNotificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(mNotificationManager == null){
                return;
            }
            // A channel that already exists is left as it is, so a later call with a different
            // name does not replace it here.
            if(mNotificationManager.getNotificationChannel(channelId)==null){
                NotificationChannel channel = new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(true);
                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }
}
