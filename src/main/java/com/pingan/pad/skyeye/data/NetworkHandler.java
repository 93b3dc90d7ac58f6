package com.pingan.pad.skyeye.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 负责事件发送
 *
 */
public final class NetworkHandler extends Handler{

	public NetworkHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		try { 
		if (msg.obj != null && msg.obj instanceof SubmitMessage ) {
			SubmitMessage data = (SubmitMessage)msg.obj;
			int                     code         = data.code;
			
			if (data.payload != null) {
				SkyEyeTracker2.pageEventSent = false;
				NetworkSender.sendRequest( NetworkSender.getInstance(),
						data.baseUrl,data.trackId,data.host,data.messageUrl, data.payload, data.tag, code, data.isRequest, data.businessType);
			}else{
				NetworkSender.flushEmpty(NetworkSender.getInstance());
			}
		}else{
			NetworkSender.flushEmpty(NetworkSender.getInstance());
		}
		}catch (Throwable t) {
			Logger.logThrowable(t);
		}

	}

}
