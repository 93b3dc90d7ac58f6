/*
 * Shared string constants for the push SDK: intent action names for its broadcasts and extra keys
 * for the data they carry. As interface fields they are implicitly public, static and final.
 */
package com.pingan.papush.push.entity;

public interface PushEntity {
	
	/**
	 * Intent actions are matched as exact strings, so changing a value here breaks any sender or
	 * receiver still using the old one.
	 */
	String PUSH_INTERACTIVE_ACTION = "android.mpushservice.notification.action.INTERACTIVE";
	String PUSH_KEY_PRESSED_ACTION = "KEY_PRESSED_ACTION";
	
	String ACTION_PUSH_MESSAGE = "android.mpushservice.action.media.MESSAGE";
	String ACTION_PUSH_CLICK = "android.mpushservice.action.media.CLICK";
	String ACTION_PUSH_CLICK_AFTER = "android.mpushservice.action.media.CLICK_AFTER";
	String ACTION_PUSH_SHOW = "android.mpushservice.action.notification.SHOW";
	/**
	 * PullAppEntity broadcasts this action, limited to the app's own package, after starting the
	 * push service.
	 */
	String ACTION_PUSH_PULL = "android.mpushservice.action.intent.PULL";
	String ACTION_PUSH_NO_DISTURB_INIT = "android.mpushservice.action.NO_DISTURB_INIT";
	String ACTION_PUSH_NO_DISTURB_STATUS = "android.mpushservice.action.NO_DISTURB_STATUS";
	String ACTION_PUSH_NO_DISTURB_TIME = "android.mpushservice.action.NO_DISTURB_TIME";
	String ACTION_PUSH_INTENT_CLICK = "android.papush.action.intent.CLICK";
	String ACTION_PUSH_INTENT_DATA = "android.papush.action.intent.DATA";
	/**
	 * These reuse the platform's system action strings, so they match system broadcasts rather
	 * than ones the SDK sends.
	 */
	String ACTION_PUSH_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	String ACTION_PUSH_PACKAGE_INSTALL = "android.intent.action.PACKAGE_ADDED";
	String ACTION_PUSH_PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";

	String ACTION_PUSH_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	String ACTION_PUSH_USER_PRESENT = "android.intent.action.USER_PRESENT";
	String ACTION_PUSH_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	String ACTION_PUSH_SERVICE_CMD = "android.intent.action.CMD";
	String ACTION_NO_DISTURB_PERMISSION = ".papush.broadcast.permission.NO_DISTURB";
	
	
	/**
	 * PullAppEntity stores the pull type under this same "from" key.
	 */
	String EXTRA_PUSH_FROM = "from";
	String EXTRA_PUSH_TITLE = "title";
	String EXTRA_PUSH_DNA = "dna";
	String EXTRA_PUSH_CONTENT = "content";
	String EXTRA_PUSH_SMODE = "smode";
	String EXTRA_PUSH_MODE = "mode";
	String EXTRA_PUSH_ACTION = "action";
	String EXTRA_PUSH_ADRTYPE = "adrType";
	
	String EXTRA_PUSH_TP = "tp";
	String EXTRA_PUSH_APP = "app";
	String EXTRA_PUSH_EXTENTION = "ex";
	String EXTRA_PUSH_SOUND = "sound";
	String EXTRA_PUSH_ID = "id";
	String EXTRA_PUSH_VAL = "val";
	
	String EXTRA_PUSH_NOTIFYID = "notifyId";
	String EXTRA_PUSH_NO_DISTURB_PACKAGE = "package_name";
	String EXTRA_PUSH_NO_DISTURB_STATUS = "no_disturb_status";
	String EXTRA_PUSH_NO_DISTURB_VALUE = "no_disturb_value";
	/**
	 * Same values as the tags PushConfig puts first in its arrays for those channels.
	 */
	String EXTRA_PUSH_FROM_XM = "xm";
	String EXTRA_PUSH_FROM_HW = "hw";
	String EXTRA_PUSH_BADGE = "badge";
	String EXTRA_PUSH_CATEGORY = "category";
	String EXTRA_PUSH_MESSAGE_STRING = "message_string";
	
	/**
	 * Like every key below, a plain string; sender and reader must use the same constant for an
	 * extra to be found.
	 */
	String EXTRA_INTENT_URI = "it_uri";
	String EXTRA_APP_FORE_SHOW = "app_show";

	String EXTRA_PUSH_DEV = "DevId";
	String EXTRA_PUSH_CHANNEL_ID = "channelId";
	String EXTRA_PUSH_NOTIFI_QUEUE_ID = "notification_request_id";
	
}
