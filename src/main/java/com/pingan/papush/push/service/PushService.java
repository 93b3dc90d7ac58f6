/*
 * Applies start-up settings carried by the service's start intents, then starts the push SDK.
 * onStartCommand reads optional extras in order: storage choice, pull type, device id, heartbeat
 * flag. It returns early if PushUtil says push is not needed; otherwise it calls
 * PushServiceHelper.initPushSdk and runs one-time setup the first time that call succeeds in this
 * process. onCreate starts PushAppHelper, and onBind hands out a LocalBinder with no methods of
 * its own.
 */
package com.pingan.papush.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.app.PushAppHelper;
import com.pingan.papush.push.device.PreferenceUtils;
import com.pingan.papush.push.device.StringUtils;
import com.pingan.papush.push.entity.NoDisturbEntity;
import com.pingan.papush.push.util.MapServiceConfig;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;

import java.util.HashMap;

public final class PushService extends Service {
    /** 日志TAG. */
    private static String TAG = "PAPush.PushService";
    /** Sdk是否经过初始化. */
    private static boolean initialized = false;
    /**
     * Chooses the preference file for the device id: "PAPush_sp" when true, "tdid" otherwise. It
     * is static, so it lasts for the process and is shared by getSavedDeviceId and saveDeviceId.
     */
    private static boolean newDevStorage = false;
    
    private Handler handler = new Handler();

    /**
     * 用于客户端绑定service.的LocalBinder
     */
    public class LocalBinder extends Binder {}

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushLog.debug(TAG, "PushService onCreate() is executed..."
                + android.os.Process.myPid() + ", class name is "
                + getClass().getName());
        Context context = getApplicationContext();
        try {
            PushAppHelper.start(context);
        } catch (Throwable e) {
            PushLog.error(TAG, "PushService onCreate err: " + e.toString());
        }

    }
    
    /**
     * Checks "PAPush_sp" only when newDevStorage is set, then "tdid", then the default shared
     * preferences, stopping at the first non-blank value. May return null when none holds one.
     */
    private String getSavedDeviceId(Context context) {
		String result = "";
    		if (newDevStorage) {
				result = PreferenceUtils.getString(context, "PAPush_sp", "pref.deviceid.key", null);
    		}
    		
    		if (StringUtils.isBlank(result)) {
    			result = PreferenceUtils.getString(context, "tdid", "pref.deviceid.key", null);
    		}
    		
    		if (StringUtils.isBlank(result)) {
    			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                result = pref.getString("pref.deviceid.key", null);
    		}
    		
    		return result;
    	}
    
    private void  sendNoDisturbBroadcast(Context context) {
		PushLog.debug(TAG,"sendNoDisturbBroadcast");
		Intent intent = new Intent("android.mpushservice.action.NO_DISTURB_INIT");
		String packageName = context.getPackageName();
		HashMap<String, Integer> map = PushUtil.getNoDisturbMap();
		boolean nodisturb = PushUtil.isNoDisturb();
		NoDisturbEntity noDisturbEntity = new NoDisturbEntity(nodisturb,map);
		intent.putExtra("package_name", packageName);
		intent.putExtra("no_disturb_value", noDisturbEntity);
		intent.setPackage(context.getPackageName());
		// The broadcast is limited to this app's package and to receivers holding the permission
		// "<package>.papush.broadcast.permission.NO_DISTURB".
		context.sendBroadcast(intent,String.format("%s%s",packageName,".papush.broadcast.permission.NO_DISTURB"));
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	PushLog.debug(TAG, "PushService onStartCommand. " + intent);

	if (intent != null) {
		// Read first because getSavedDeviceId and saveDeviceId below depend on newDevStorage. An
		// absent extra leaves the current value unchanged.
		if (intent.hasExtra("NewDevStorage")) {
			newDevStorage = intent.getBooleanExtra("NewDevStorage", PushUtil.isNewDevStorage());
			PushUtil.setNewDevStorage(newDevStorage);
		}
		
		if (intent.hasExtra("PullType")) {
			String pullType = intent.getStringExtra("PullType");
			// A PullType extra present with a null value is stored as "0".
			if (pullType == null) {
				pullType = "0";
			}
			PushUtil.setPullType(pullType, this);
		}
		
		if (intent.hasExtra("deviceID")) {
			
			String devId = intent.getStringExtra("deviceID");
			String saveId = getSavedDeviceId(this);
			PushLog.debug("PAPush.PushUtil", "devId is " + devId + ", saveId is " + saveId);
			// The id is written only when it is non-empty and differs from the first saved id
			// found. For example, with newDevStorage true, "PAPush_sp" empty and "tdid" holding
			// "A", an incoming "A" causes no write.
			if (!TextUtils.isEmpty(devId)) {
				if (!devId.equals(saveId)) {
					saveDeviceId(this, devId);
				}
			}
		}
		
		if (intent.hasExtra("HeartbeatEnable")) {
			PushUtil.setHeartbeatEnabled(intent.getBooleanExtra("HeartbeatEnable", PushUtil.isHeartbeatEnabled()));
		}
	}
	
	// 判断是否需要处理推送请求
	if (!PushUtil.isPushNeeded()) {
	    // When push is not needed, SDK setup, PrefUtils and the no-disturb broadcast are all
	    // skipped for this start.
	    PushLog.debug(TAG, "PushService onStartCommand now nod need ");
	    return START_NOT_STICKY;
	}
	
	Context context = getApplicationContext();
	try {
	    PushServiceHelper.getInstance(context).initPushSdk(intent);
	    // initialized is static and set only after initPushSdk returns, so if that call throws,
	    // the one-time setup is retried on the next start. Once it is set, later starts only
	    // re-run initPushSdk.
	    if (!initialized) {
	    	PrefUtils.init(context);
	    	sendNoDisturbBroadcast(context);
	    }
	    initialized = true;
	} catch (Throwable e) {
	    PushLog.error(TAG,
		    "PushService start ping err: " + e.toString());
	}
	
	// Runs whether or not the setup above succeeded.
	MapServiceConfig.update(context);
	// START_NOT_STICKY means the system does not recreate the service after killing it, so a new
	// start must come from a caller.
	return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        PushLog.debug(TAG, "PushService onDestroy");
        super.onDestroy();
    }
    
    private static void saveDeviceId(Context context, String deviceId) {
		try {
			// The target file follows newDevStorage at call time. Any failure is printed and not
			// rethrown.
			String application_shared_pref_name = newDevStorage ? "PAPush_sp" : "tdid";
			SharedPreferences shared = context.getSharedPreferences(application_shared_pref_name,
					Context.MODE_PRIVATE);
			
			if (shared != null) { 
				SharedPreferences.Editor editor = shared.edit();
				editor.putString("pref.deviceid.key", deviceId);
				editor.commit();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
