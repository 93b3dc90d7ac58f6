/*
 * On a notification click, starts the app if it is not already in the foreground. 200 ms later it
 * broadcasts CLICK_AFTER within the app's own package, carrying the clicked message id. When the
 * app is already in the foreground, nothing is started or broadcast.
 */
package com.pingan.papush.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.util.PushUtil;

/**
 * 通知栏点击监听类
 */
public final class PushNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
	try {
	    if (PushUtil.isAppForeground(context, context.getPackageName())) {
	    	return;
	    }
	    PushUtil.startApp(context, context.getPackageName());

	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
		@Override
		public void run() {
				// This still reads the received intent, because the local Intent declared on the
				// next line is not in scope until its declaration.
				String messageId = intent.getStringExtra("message_string");
				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.putExtra("message_string", messageId);
				intent.setAction("android.mpushservice.action.media.CLICK_AFTER");
				context.sendBroadcast(intent);
		}
	    }, 200L);
	} catch (Throwable e) {
	    PushLog.error("PushNotificationClickReceiver", "startService err",
		    e);
	}
    }
}
