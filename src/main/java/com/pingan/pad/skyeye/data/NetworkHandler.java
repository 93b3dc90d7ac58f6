/*
 * Turns each message on its looper into one network action: a SubmitMessage with a body is
 * transmitted through NetworkSender, and anything else posts an empty result instead. Throwables
 * are logged, not thrown.
 */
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
			
			if (data.body != null) {
				// Cleared before each send that carries a body.
				SkyEyeTracker2.pageEventSent = false;
				NetworkSender.sendRequest( NetworkSender.getInstance(),
						data.url,data.token,data.host,data.messageUrl, data.body, data.tag, code, data.hasBody, data.action);
			}else{
				NetworkSender.flushEmpty(NetworkSender.getInstance());
			}
		}else{
			// Even a foreign or null payload gets an empty response, so the processing side still
			// receives a reply.
			NetworkSender.flushEmpty(NetworkSender.getInstance());
		}
		}catch (Throwable t) {
			Logger.logThrowable(t);
		}

	}

}
