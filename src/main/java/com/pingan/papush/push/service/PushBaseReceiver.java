/*
 * Routes system broadcasts to push maintenance. Connectivity changes and user unlock trigger
 * PushMaintenance.onSystemEvent, and package installs go to PushUtil. A package removal schedules
 * PushMaintenance.pendingRunnable 5 s later on the main thread. A replacement of the push package
 * itself cancels that scheduled runnable if it has not run yet.
 */
package com.pingan.papush.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pingan.papush.base.EmptyChecker;
import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.util.PushUtil;

/**
 * 系统事件(网络变化,user_present,应用安装卸载等)接收器
 * 
 */
public final class PushBaseReceiver extends BroadcastReceiver {
    
    /** 主线程处理器. */
	private static Handler mainHandler;
	
	/**
	 * 忽略第一次收到的<code>CONNECTIVITY_CHANGE</code>广播
	 */
	private int connectivityEventCount = 0;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent == null) {
		    return;
		}
		final String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			return;
		}
		try {
			PushLog.info("PAPush.PushBaseReceiver", "onReceive action == " + action);
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
					|| Intent.ACTION_USER_PRESENT.equals(action)) {
				// Only the first CONNECTIVITY_ACTION this instance receives is dropped; the count
				// then stays at 1 and later ones pass. USER_PRESENT is never skipped.
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
						&& connectivityEventCount == 0) {
					connectivityEventCount++;
					return;
		        }
				PushMaintenance.onSystemEvent(context);
			}else if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
				
				PushUtil.onPackageAdded(context);
			}else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
				
				PushMaintenance.onPackageRemoved(context, intent);
				// The handler is static and created lazily on the main looper, so the post here
				// and the removeCallbacks below act on the same queue.
				if (mainHandler == null) {
					mainHandler = new Handler(Looper.getMainLooper());
				}
				mainHandler.postDelayed(PushMaintenance.pendingRunnable, 5000);
			}else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)){
				// Strips the 8-character "package:" prefix from the data URI. A missing data
				// string throws, and the catch below logs it.
				String packageName =  intent.getDataString().substring(8);
				if (!EmptyChecker.isEmpty(packageName)) {
					if (packageName .equals(PushMaintenance.pushPackageName)) {
						if (PushMaintenance.pendingRunnable != null) {
							if (mainHandler == null) {
								mainHandler = new Handler(Looper.getMainLooper());
							}
							mainHandler.removeCallbacks(PushMaintenance.pendingRunnable);
						}
					}
				}
			}
		} catch (Throwable e) {
			PushLog.error("PushServiceReceiver", "onReceive err", e);
		}
	}

}
