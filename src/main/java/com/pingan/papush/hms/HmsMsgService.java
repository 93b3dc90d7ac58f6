/*
 * Service that receives HMS push callbacks. The data of each message is parsed as a JSON object,
 * tagged with "from":"hw" and handed to NotificationHandler as a pass-through message. Each new
 * token goes to the HmsPushManager singleton as the registration id.
 */
package com.pingan.papush.hms;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.pingan.papush.base.NotificationHandler;
import com.pingan.papush.base.PushLog;

import org.json.JSONObject;

public class HmsMsgService extends HmsMessageService {
    private static final String TAG = "PAPush" + ".Hms";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Any failure, including data that is not a JSON object, is logged and the message is
        // dropped.
        try {
            PushLog.info(TAG,
                "getCollapseKey: " + remoteMessage.getCollapseKey() + "\n getData: " + remoteMessage.getData() + "\n getTtl: "
                    + remoteMessage.getTtl());
            String msg = remoteMessage.getData();
            PushLog.info(TAG, "onMessageReceived ： " + msg);
            JSONObject result = new JSONObject(msg);
            // Uses the same channel flag "hw" that HmsPushManager is created with.
            result.putOpt("from", "hw");
            PushLog.info(TAG, "result=" + result.toString());
            NotificationHandler.handlePassThroughMessage(this, result.toString());
        } catch (Exception e) {
            PushLog.error(TAG, "onPushMsg error=" + e.getMessage());
        }
    }

    @Override
    public void onTokenError(Exception exception) {
        super.onTokenError(exception);
        PushLog.info(TAG, "onTokenError :" + exception.getMessage());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushLog.info(TAG, "onNewToken called, token:" + token);
        // Goes through setRegId, so a token equal to the stored one is not saved again.
        HmsPushManager.getInstance().setRegId(token);
    }
}
