/*
 * Picks one persistent device ID per process and hands it back from a static cache. Candidates
 * come from two SharedPreferences stores: the SDK's own file, read only when enable is true, and
 * the "tdid" file. Each store falls back to the default preferences. A candidate in the strict
 * 33-character form wins. Otherwise a looser legacy match may be reused, and failing that a new
 * "n"-prefixed MD5 of a random UUID is made. The chosen ID is written back to whichever store the
 * enable flag selects.
 */
package com.pingan.papush.push.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pingan.papush.base.PushLog;

import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceIdManager {

	private static final String TAG = "PAPush.DeviceId";
	
	private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$"); 
	/**
	 * Matches 25 to 33 characters in total: one character from 0-9 or a-z, then 24 to 32 lowercase
	 * hex digits.
	 */
	private static final Pattern LEGACY_ID_PATTERN = Pattern.compile("[0-9a-z][0-9a-f]{24,32}");
	/**
	 * Matches exactly 33 characters; a generated ID, "n" followed by 32 lowercase hex digits, fits
	 * this form.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("[0-9a-z][0-9a-f]{32}");
	
	private static final String SHARED_PREFERENCE_NAME = "PAPush_sp";
	private static final String PREF_DEVICEID = "pref.deviceid.key";
	
	private static final String PREFIX_NEW_UUID = "n";
	
	/**
	 * Once set, this value is returned for the rest of the process, so the enable flag passed on
	 * later calls no longer changes the result.
	 */
	static String cachedDeviceId;
	
	/**
	 * Synchronized so concurrent first calls resolve and store the ID only once.
	 */
	public synchronized static String getDeviceId(Context context,boolean enable) {
		PushLog.debug(TAG, "enable status is "+enable);
		if (cachedDeviceId == null){
			cachedDeviceId = resolveDeviceId(context, enable);
		}
		return cachedDeviceId;
	}
	
	private static String resolveDeviceId(Context context,boolean enable) {
		String deviceId = null;
		
		// When disabled, the SDK's own store is skipped and localId is empty, leaving only the
		// tdid candidate.
		String localId = enable ? readPAPushPref(context) : "";
		String umId = readTdidPref(context);
		String uuid = "";
		
		String id = null;
		
		
		if (id == null){
			// Array order sets priority: a valid ID from the SDK's own store beats one from the
			// tdid store, and blank entries are skipped.
			String[] allId = new String[]{localId,umId,uuid,""};
			for (String oneId:allId){
				if (!StringUtils.isBlank(oneId) && ID_PATTERN.matcher(oneId).matches()){
					id = oneId;
					break;
				}
			}
		}
        
		// The legacy pass runs only when no strict match was found, a tdid value exists and this
		// draw is below 0.99. About one first resolution in a hundred skips it and makes a fresh
		// ID. When it runs, localId is still tried first. Example: tdid holds a 25-character ID;
		// it fails ID_PATTERN but is normally reused here.
		double randomNumner = Math.random();
		
		boolean lessLow = (randomNumner<0.99);
		if (StringUtils.isBlank(id) && !StringUtils.isBlank(umId) && lessLow){
			String[] allId = new String[] { localId, umId, uuid, "" };
			for (String oneId : allId) {
				if (!StringUtils
						.isBlank(oneId)
						&& LEGACY_ID_PATTERN.matcher(oneId)
								.matches()) {
					id = oneId;
					break;
				}
			}
		}
		
		if (StringUtils.isBlank(id)) {
			id = generateDeviceId(context);
		}
		deviceId = id;
		
        // Writes only to the store that matches the enable flag, and skips the write when that
        // store already holds the same ID.
        if (enable){
        	if (!deviceId.equals(localId)){
        		savePAPushPref(context, deviceId);
        	}
        }else {
        	if (!deviceId.equals(umId)){
        		saveTdidPref(context, deviceId);
        	}
        }
		
		return deviceId;
	}
	
    /**
     * Looks in the "tdid" file first and, if that is blank, in the app's default SharedPreferences
     * under the same key.
     */
    static String readTdidPref(Context context){
		// 先从 tdid 文件取
		String deviceId = PreferenceUtils.getString3(context, "tdid",PREF_DEVICEID, null);
		
		if (StringUtils.isBlank(deviceId)) {
			// 再从默认的 SharedPreferences 取
			deviceId = PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							PREF_DEVICEID, null);
		}
		return deviceId;
	}
    
	/**
	 * Same two-step lookup as readTdidPref but starting from the SDK's own file; both fall back to
	 * the same default entry, so one value there can appear as both localId and umId.
	 */
	static String readPAPushPref(Context context) {
		// 先从本sdk独立存储的文件取
		String deviceId = PreferenceUtils.getString3(context,SHARED_PREFERENCE_NAME, PREF_DEVICEID, null);
		if (StringUtils.isBlank(deviceId)) {
			// 再从默认的 SharedPreferences 取
			deviceId = PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							PREF_DEVICEID, null);
		}
		return deviceId;
	}
	
	/**
	 * 存到 tdid 的SharedPreferences
	 * @param context
	 * @param deviceId
	 */
	private static void saveTdidPref(Context context, String deviceId) {
		
		//正常键值对保存
		try{
		// commit writes synchronously; any failure is swallowed, so the cached ID still stands
		// even if nothing was stored.
		SharedPreferences prefs = context.getSharedPreferences("tdid", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_DEVICEID, deviceId);
			editor.commit();
		}
		}catch(Throwable e){}
	}
	
	/**
	 * 存到本sdk独立存储的SharedPreferences
	 * @param context
	 * @param deviceId
	 */
	private static void savePAPushPref(Context context, String deviceId) {
		//正常键值对保存
		try{
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_DEVICEID, deviceId);
			editor.commit();
		}
		}catch(Throwable e){}
	}
	
	
	/**
	 * Prefixes "n" to the 32-digit lowercase hex MD5 of a random UUID, giving the 33-character
	 * form that ID_PATTERN accepts.
	 */
	private static String generateDeviceId(Context context){
		return PREFIX_NEW_UUID+StringUtils.md5(randomUuid(context));
	}

	
	private static String randomUuid(Context context) {
		return "" + UUID.randomUUID().toString();
	}

}
