/*
 * Handles a request to wake the push SDK. If the push service is not already running, it records
 * the pull type and uploads it over HTTP. It then starts the service and broadcasts a pull intent
 * to the app itself.
 */
package com.pingan.papush.push.entity;

import android.content.Context;
import android.content.Intent;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.PushManager;
import com.pingan.papush.push.api.HttpApi;
import com.pingan.papush.push.service.PushService;
import com.pingan.papush.push.util.PushUtil;

public class PullAppEntity {

	private static final String TAG = "PAPush.PullAppEntity";

	public void distribution(Context context, String clazzName, String cid,
			String pullType) {

		PushLog.debug(TAG, "clazzName = " + clazzName + ", cid = " + cid
				+ ", pullType = " + pullType);
		// With no context nothing can be checked or started, so the call just returns.
		if (context == null) {
			return;
		}
		boolean running = PushUtil.isServiceRunning(context,
				context.getPackageName(), PushService.class.getName());
		PushLog.debug(TAG, "clazzName = " + clazzName + ", running = "
				+ running);
		// 服务已在运行则不再拉起
		if (running) {
			return;
		}
		// Reached only when the service was not running; a null clazzName is uploaded as an empty
		// string, and the service is started before the PULL broadcast goes out.
		PushUtil.recordPullType(pullType, context);
		HttpApi.uploadGeTuiPull(context, clazzName == null ? "" : clazzName,
				cid, pullType, null);
		// 启动PushService
		PushManager.startPushService(context, null);
		Intent pullIntent = new Intent(PushEntity.ACTION_PUSH_PULL);
		// setPackage limits delivery to receivers in this app; the "from" extra carries pullType
		// under the same key as PushEntity.EXTRA_PUSH_FROM.
		pullIntent.setPackage(context.getPackageName());
		pullIntent.putExtra("from", pullType);
		context.sendBroadcast(pullIntent);
	}
}
