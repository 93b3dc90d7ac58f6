/*
 * Static getters and setters over three named preference stores, each reached through
 * PreferenceHelper with SdkConfig.appContext, so that context must be set before any call.
 * Long-lived values go to one store, values refreshed from server replies to a short-time store,
 * and profile strings to a third. Each getter passes the default that is returned when its key is
 * absent. Most key names come from ApiConstants; a few are literal strings.
 */
package com.pingan.pad.skyeye.data;

/**
 * Reads and writes the preference values used by the SDK.
 * 
 */
public class SkyEyePrefs {

	/*****************longdays*******************/
	
	public static final String flagKey=ApiConstants.FLAG_KEY;
	/**
	 * Store holding values that are kept across sessions; most keys in this class live here.
	 */
	private static final String longDaysName="SkyEyepref_longtime";
	public static final String valueKey=ApiConstants.VALUE_KEY;
	public static final String shortStringKey=ApiConstants.SHORT_STRING_KEY;
	public static final String longTimeKey=ApiConstants.LONG_TIME_KEY;
	public static final String longTimeKey2=ApiConstants.LONG_TIME_KEY2;
	public static final String longTimeKey3=ApiConstants.LONG_TIME_KEY3;
	public static final String keyG=ApiConstants.EXTRA_KEY;
	public static final String shortTimeKey=ApiConstants.SHORT_TIME_KEY;
	public static final String keyI=ApiConstants.SPARE_KEY;
	public static final String keyJ=ApiConstants.RESERVED_KEY;
	public static final String shortTimeKey2=ApiConstants.SHORT_TIME_KEY2;
	public static final String shortIntKey=ApiConstants.SHORT_INT_KEY;
	public static final String stringKeyM=ApiConstants.CIPHER_KEY;
	public static final String shortIntKey2=ApiConstants.SHORT_INT_KEY2;
	public static final String stringKeyO=ApiConstants.LONG_STRING_KEY;
	public static final String keyP=ApiConstants.ADDITIONAL_KEY;
	public static final String stringKeyQ=ApiConstants.LONG_STRING_KEY2;
	public static final String intKeyR=ApiConstants.LONG_INT_KEY;
	/**
	 * Store for short-lived values such as the server's reply fields and the quit state.
	 */
	private static final String shortTimeName="SkyEyepref_shorttime";
	
	
	public static final String profileKey=ApiConstants.PROFILE_KEY;
	/**
	 * Literal key in the profile store, read by getProfileValue and written by
	 * setProfileStringPlBCQ.
	 */
	private static final String profileKey1="PlBCQ31R";
	private static final String profileName="SkyEye_app_pefercen_profile";
	
	
	/**
	 * The null default matters: CryptoUtil.decrypt treats null as no stored key and falls back to
	 * its key derived from the app id, while a non-null value is base64-decoded straight into AES
	 * key bytes.
	 */
	public static String getLongtimeString(){
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, stringKeyM, null);
	}
	
	public static String getStringE(){
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, ApiConstants.LONG_STRING_KEY3, null);
	}
	
	public static String getLongtimeStringB(){
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, valueKey, null);
	}
	
	public static String getLongtimeStringO() {
		// Returns "-1" rather than an empty string when nothing has been stored.
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, stringKeyO, "-1");
	}
	
	public static String getLongtimeStringQ() {
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, stringKeyQ, "");
	}
	
	public static String getProfileValue() {
		return PreferenceHelper.getString2(SdkConfig.appContext, profileName, profileKey1, "");
	}
	
	public static String getProfileStringS() {
		return PreferenceHelper.getString2(SdkConfig.appContext, profileName, profileKey, "");
	}
	
	public static long getLongtimeLongF(){
		return PreferenceHelper.getLong(SdkConfig.appContext, longDaysName, longTimeKey3, 0L);
	}
	
	public static long getLongtimeLongD() {
		return PreferenceHelper.getLong(SdkConfig.appContext, longDaysName, longTimeKey, 0L);
	}
	
	public static long getLongtimeLongE() {
		return PreferenceHelper.getLong(SdkConfig.appContext, longDaysName, longTimeKey2, 0L);
	}
	
	public static int getLongtimeIntR() {
		return PreferenceHelper.getInt(SdkConfig.appContext, longDaysName, intKeyR, 0);
	}
	public static String getModelKey() {
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, "pref.model.key","");
	}
	
	public static String getFirstInstallTime() {
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, "pref.app.first.install.time.key","");
	}
	
	/**
	 * A result of 1 cannot tell a stored 1 from a missing key, so the same key is read again as a
	 * long with default 1, which covers a flag stored as a long. The cast keeps only the low 32
	 * bits. With nothing stored, both reads give 1.
	 */
	public static int getFlagInt(){
		int i =PreferenceHelper.getInt(SdkConfig.appContext, longDaysName, flagKey, 1);
		if(i==1){
			i =(int)PreferenceHelper.getLong(SdkConfig.appContext, longDaysName, flagKey, 1L);
		}
		return i;
	}
	
	
	

	public static void setLongtimeInt(int count) {
		PreferenceHelper.putInt(SdkConfig.appContext, longDaysName, intKeyR, count);
	}
	public static void setLongtimeLong(long count){
		PreferenceHelper.putLong(SdkConfig.appContext, longDaysName, longTimeKey, count);
	}
	
	public static void setLongtimeStringQ(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, stringKeyQ, str);
	}
	
	public static void setLongtimeStringO(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, stringKeyO, str);
	}
	
	public static void setLongtimeLongE(long count){
		PreferenceHelper.putLong(SdkConfig.appContext, longDaysName, longTimeKey2, count);
	}
	
	public static void setLongtimeLongF(long count){
		PreferenceHelper.putLong(SdkConfig.appContext, longDaysName, longTimeKey3, count);
	}
	
	public static void setLongtimeStringB(String str){
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, valueKey, str);
	}
	
	public static void setLongtimeStringE(String str){
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, ApiConstants.LONG_STRING_KEY3, str);
	}

	
	public static void setProfileStringS(String str){
		PreferenceHelper.putString(SdkConfig.appContext, profileName, profileKey, str);
	}

	public static void setProfileStringPlBCQ(String str){
		PreferenceHelper.putString(SdkConfig.appContext, profileName, profileKey1, str);
	}
	
	/**
	 * Stores true as 1 and false as 0, always as an int, so getFlagInt's first read sees it.
	 */
	public static void setFlag(boolean visibk){
		PreferenceHelper.putInt(SdkConfig.appContext, longDaysName , flagKey, visibk?1:0);
	}
	
	public static void setFirstInstallTime(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, "pref.app.first.install.time.key",str);
	}
	public static void setModelKey(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, "pref.model.key",str);
	}
	
	
	
	/**
	 * True only when the flag reads 0, that is after setFlag(false); a missing flag reads 1, so a
	 * fresh install reports false until the flag is written.
	 */
	public static boolean isFirstRun() {
		return getFlagInt() == 0;
	}
	
	
	
	/*******************短期数据************************/
	public static String getShorttimeStringC() {
		return PreferenceHelper.getString2(SdkConfig.appContext, shortTimeName, shortStringKey, "");
	}
	public static long getShorttimeLongH(){
		return PreferenceHelper.getLong(SdkConfig.appContext, shortTimeName, shortTimeKey, 0L);
	}
	
	public static long getShorttimeLongK(){
		return PreferenceHelper.getLong(SdkConfig.appContext, shortTimeName, shortTimeKey2, 0L);
	}
	/**
	 * Read back the value that NetworkSender.transmit stores from the reply's next_time field; 0
	 * until a reply has been parsed.
	 */
	public static int getShorttimeIntL(){
		return PreferenceHelper.getInt(SdkConfig.appContext, shortTimeName, shortIntKey, 0);
	}
	
	public static void setShorttimeStringC(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, shortTimeName, shortStringKey, str);
	}
	
	
	public static void setShorttimeLongH(long lo) {
		PreferenceHelper.putLong(SdkConfig.appContext, shortTimeName, shortTimeKey, lo);
	}
	
	public static void setShorttimeLongK(long lo) {
		PreferenceHelper.putLong(SdkConfig.appContext, shortTimeName, shortTimeKey2, lo);
	}
	
	/**
	 * Written by NetworkSender.transmit with the next_time value from each parsed server reply.
	 */
	public static void setShorttimeIntL(int i) {
		PreferenceHelper.putInt(SdkConfig.appContext, shortTimeName, shortIntKey, i);
	}
	
	/**
	 * Written by NetworkSender.transmit with the up_to_where value from each parsed server reply.
	 */
	public static void setShorttimeIntN(int i) {
		PreferenceHelper.putInt(SdkConfig.appContext, shortTimeName, shortIntKey2, i);
	}
	
	/**
	 * The empty default lets callers detect that no app id has been saved yet.
	 */
	public static String getAppId() {
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, "pref.app.id.key", "");
	}

	public static void setAppId(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, "pref.app.id.key", str);
	}

	public static String getChannel() {
		// Falls back to the literal channel name "Default" when none was saved.
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, "pref.channel.key", "Default");
	}

	public static void setChannel(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, "pref.channel.key", str);
	}

	public static int getNetworkType() {
		return PreferenceHelper.getInt(SdkConfig.appContext, longDaysName, "pref.network.type.key", 0);
	}

	/**
	 * Null, not empty, when no session key has been stored.
	 */
	public static String getSessionKey() {
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, "pref.session.key", null);
	}

	/**
	 * Null until setInitMarker has written a value.
	 */
	public static String getInitMarker() {
		return PreferenceHelper.getString2(SdkConfig.appContext, longDaysName, "pref.init.marker.key", null);
	}

	public static void setInitMarker(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, longDaysName, "pref.init.marker.key", str);
	}

	public static long getSessionStartTime() {
		return PreferenceHelper.getLong(SdkConfig.appContext, longDaysName, "pref.session.start.key", 0L);
	}

	public static void setSessionStartTime(long time) {
		PreferenceHelper.putLong(SdkConfig.appContext, longDaysName, "pref.session.start.key", time);
	}

	/**
	 * Kept in the short-time store with a default of "0" when no state has been written.
	 */
	public static String getAppQuitState() {
		return PreferenceHelper.getString2(SdkConfig.appContext, shortTimeName, "pref.app.quit.key", "0");
	}

	public static void setAppQuitState(String str) {
		PreferenceHelper.putString(SdkConfig.appContext, shortTimeName, "pref.app.quit.key", str);
	}

	/**
	 * Stored in the short-time store, beside the quit state, rather than with the session start
	 * time.
	 */
	public static void setHeartbeatTime(long time) {
		PreferenceHelper.putLong(SdkConfig.appContext, shortTimeName, "pref.heartbeat.key", time);
	}
}
