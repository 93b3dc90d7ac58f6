/*
 * Reports whether at least one broadcast receiver is registered for a given intent, using the
 * package manager's resolution of that intent.
 */
package com.pingan.papush.push.badge.check;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ReceiverChecker {

	public static boolean hasReceiver(Context context,Intent intent){
		// Starts as true, so if the query throws the method still answers true; only a null or
		// empty result list makes it false.
		boolean isHasReceiver = true;
		try{
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> resolves = packageManager.queryBroadcastReceivers(intent, 0);
			if(resolves==null || resolves.size()<=0){
				isHasReceiver = false;
			}
		}catch(Exception e){
		}
		return isHasReceiver;
	}
	
}
