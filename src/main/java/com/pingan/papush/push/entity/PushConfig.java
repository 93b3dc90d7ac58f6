/*
 * Process-wide singleton holding an app ID and key per push channel. The values are set through
 * setters and read back as small string arrays whose first element is a channel tag. Two channels
 * have no setter and return empty ID and key. The notify pair is returned without a tag.
 */
package com.pingan.papush.push.entity;

import com.pingan.papush.base.PushLog;

public class PushConfig {
	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static PushConfig instance = null;

	private String xmAppId;
	private String xmAppKey;

	private String oppoAppId;
	private String oppoAppKey;

	private String notifyAppId;
	private String notifyAppKey;

	private String mzAppId;
	private String mzAppKey ;
	
	private PushConfig() {
	}
	
	/**
	 * Checks once without the lock, then again inside it, so two racing first callers do not both
	 * construct an instance.
	 */
	public static PushConfig getInstance() {
		if ( instance == null ) {
			synchronized ( PushConfig.class ) {
				if ( instance == null ) {
					instance = new PushConfig();
				}
			}
		}
		return instance;
	}
	
	/**
	 * No setter backs this channel: it returns the tag with an empty ID and key on every call.
	 */
	public String[] getHwConfig() {
		return new String[]{"hw","",""};
	}

	 /**
	  * Only the ID is logged; the key is masked as "***".
	  */
	 public void setXMConfig(String appId,String appKey) {
		 this.xmAppId = appId;
		 this.xmAppKey = appKey;
		 PushLog.debug("PAPush.PushConfig", "setXMConfig APP_ID = " + appId);
		 PushLog.debug("PAPush.PushConfig", "setXMConfig APP_KEY = ***");
	}

	 /**
	  * Each call builds a new array {tag, ID, key}; ID and key are null until setXMConfig runs.
	  */
	 public String[] getXmConfig() {
		 return new String[]{"xm",xmAppId,xmAppKey};
	} 

	public void setOPConfig(String appId, String appKey) {
		this.oppoAppId = appId;
		this.oppoAppKey = appKey;
		PushLog.debug("PAPush.PushConfig", "setOPConfig APP_ID = " + appId);
		PushLog.debug("PAPush.PushConfig", "setOPConfig APP_KEY = ***");
	}

	public String[] getOppoConfig() {
		return new String[]{"oppo",oppoAppId,oppoAppKey};
	}

	/**
	 * Like getHwConfig, a fixed tag with empty ID and key.
	 */
	public String[] getVivoConfig() {
		return new String[]{"vivo","",""};
	}

	public void setMZConfig(String appId, String appKey) {
		this.mzAppId = appId;
		this.mzAppKey = appKey;
		PushLog.debug("PAPush.PushConfig", "setMZConfig APP_ID = " + appId);
		PushLog.debug("PAPush.PushConfig", "setMZConfig APP_KEY = ***");
	}

	public String[] getMzConfig() {
		return new String[]{"mz", mzAppId, mzAppKey};
	}

	public void setNotifyConfig(String appId, String appKey) {
		this.notifyAppId = appId;
		this.notifyAppKey = appKey;
		PushLog.debug("PAPush.PushConfig", "setNotifyConfig APP_ID = " + appId);
		PushLog.debug("PAPush.PushConfig", "setNotifyConfig APP_KEY = ***");
	}

	/**
	 * Unlike the other getters this array has two elements and no tag, so index 0 is the ID, not a
	 * tag.
	 */
	public String[] getNotifyConfig() {
		return new String[]{this.notifyAppId, this.notifyAppKey};
	}
}
