/*
 * Listens for Wi-Fi broadcasts and starts a log upload when a network-state change reports the
 * connection as CONNECTED. Signal-strength broadcasts are matched but take no action.
 */
package com.pingan.datalib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.pingan.datalib.net.UploadLog;

public class WifiReceiver extends BroadcastReceiver {
	// 日志标签
    private static final String TAG = "wifiReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		// 得到当前的wifi状态

		String action = intent.getAction();
		if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// The network-info extra is cast to NetworkInfo and its state is read without a null
			// check.
			Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// 获取联网状态的NetWorkInfo对象
			NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
			// 获取的State对象则代表着连接成功与否等状态
			NetworkInfo.State state = networkInfo.getState();
			// 判断网络是否已经连接
			boolean isConnected = state == NetworkInfo.State.CONNECTED;
			if (!state.equals(NetworkInfo.State.DISCONNECTED)) {
				if (isConnected) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					LogUtil.i("连接上网络，触发上传");
					// Every CONNECTED broadcast calls the upload handler, however many events are
					// stored.
					UploadLog.uploadLogHandler();
				}
			}
		}
	}
}
