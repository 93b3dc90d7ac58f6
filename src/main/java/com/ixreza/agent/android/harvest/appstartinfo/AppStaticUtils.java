/*
 * Measures app launch timings and stores them in AgentConfig. onAppStarted must run first: it
 * saves the Context, records the start time and sets the cold-start and first-launch flags, using
 * a SharedPreferences file to remember whether the app has run before. onAppLoadEnded later turns
 * those marks into first-launch, cold-start and hot-start durations and saves the version code, so
 * that a higher version on a later launch also counts as a first launch. onAppRestart stamps the
 * moment a background resume begins.
 */
package com.ixreza.agent.android.harvest.appstartinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixreza.core.AgentConfig;

public class AppStaticUtils {
	private static Context appContext = null;

	public static void onAppStarted(Context context) {
		if (context != null) {
			AgentConfig.getInstance().setColdStartPending(true);		//标记app启动
			SharedPreferences shared = context.getSharedPreferences(
					"AppStartTimeInfo", 0);
			// The key defaults to true when absent, so only the first call after the preference
			// file is created sees true.
			boolean isFirstRun = shared.getBoolean("is_first_run", true);// 第一个参数是key，第二个参数是默认值；
			if (isFirstRun) {
				SharedPreferences.Editor shared_editor = shared.edit();
				shared_editor.putBoolean("is_first_run", false);
				shared_editor.apply();					//标记是否第一次启动APP
				AgentConfig.getInstance().setFirstLaunch(true);
			} else {
				AgentConfig.getInstance().setFirstLaunch(false);
			}
			// Stored statically because onAppLoadEnded, getPreVer and savePreVer all read it
			// through getContext.
			AppStaticUtils.setContext(context);
			AgentConfig.getInstance().setAppStartTime(System.currentTimeMillis());
		}
	}

	public static Context getContext() {
		return AppStaticUtils.appContext;
	}

	public static void setContext(Context context) {
		AppStaticUtils.appContext = context;
	}

	public static void onAppLoadEnded(String paramString) {
		if (getContext() != null) {
			// Does nothing unless a cold start time or a background restart time has been
			// recorded.
			if (AgentConfig.getInstance().getAppStartTime() != 0 || AgentConfig.restartTime != 0) {
				boolean APPUpdata = false;
				int preVer = getPreVer();		// 上一次保存的App版本号
				int nowVer = getVersionCode(getContext());		// 当前的App版本号
				if (AgentConfig.getInstance().isFirstLaunch()) {
					APPUpdata = true;
				}
				// -1 means no version was saved yet; otherwise a saved 5 with a current 6 marks an
				// update, while a saved 6 with a current 6 does not.
				if (preVer != -1) {
					if (nowVer > preVer) {
						// 说明更新了
						APPUpdata = true;
					}
				}
				// 如果第一次启动或APP更新
				if (APPUpdata && AgentConfig.getInstance().getAppStartTime() > 0) {
					if (AgentConfig.ignoreStartDuration) {
						AgentConfig.getInstance().setFirstLaunchDuration(0);
					} else {
						AgentConfig.getInstance().setFirstLaunchDuration(
								System.currentTimeMillis()
										- AgentConfig.getInstance().getAppStartTime());
					}
					// Clearing the flag here lets the cold-start check below pass in the same
					// call, so a first launch records both a first-launch and a cold-start
					// duration.
					AgentConfig.getInstance().setFirstLaunch(false);
					// 保存当前的App版本号
					String verName = "";
					// Stores nowVer so the next launch's comparison starts from this version.
					if (!verName.equals(nowVer)) {
						savePreVer(nowVer);
					}
				}
				if (!AgentConfig.getInstance().isFirstLaunch() && AgentConfig.getInstance().getAppStartTime() > 0
						&& AgentConfig.getInstance().isColdStartPending()) {
					if (AgentConfig.ignoreStartDuration) {
						AgentConfig.getInstance().setColdStartDuration(0);
					} else {
						AgentConfig.getInstance().setColdStartDuration(
								System.currentTimeMillis()
										- AgentConfig.getInstance().getAppStartTime());
					}
					// Later calls skip the cold-start measurement until onAppStarted sets the
					// pending flag again.
					AgentConfig.getInstance().setColdStartPending(false);
				}
				// app从后台被唤醒
				if (AgentConfig.resumedFromBackground) {
					long l2 = System.currentTimeMillis();
					// Only a restartTime of exactly 13 decimal digits that lies in the past is
					// used; a restartTime of 0 becomes "0", length 1, so the hot-start duration is
					// set to 0.
					if (l2 > AgentConfig.restartTime
							&& String.valueOf(AgentConfig.restartTime).length() == 13) {
						AgentConfig.getInstance().setHotStartDuration(l2 - AgentConfig.restartTime);
					} else {
						AgentConfig.getInstance().setHotStartDuration(0);
					}
					AgentConfig.resumedFromBackground = false;
				}
			}
		}
	}

	public static void onAppRestart(String paramString) {
		if (getContext() != null)
			if (AgentConfig.resumedFromBackground) {
				// restartTime is set only while resumedFromBackground is true, and onAppLoadEnded
				// clears that flag after measuring.
				AgentConfig.restartTime = System.currentTimeMillis();
			}
	}

	/**
	 * 获取上一次保存的App版本号
	 * 
	 * @return 上一次保存的App版本号
	 */
	public static int getPreVer() {
		// getContext must be non-null here, so call this only after onAppStarted or setContext.
		int preVer;
		SharedPreferences shared = getContext().getSharedPreferences(
				"AppStartTimeInfo", Context.MODE_PRIVATE);
		preVer = shared.getInt("pre_ver", -1); // -1 未保存
		return preVer;
	}

	/**
	 * 保存App版本号(供下次使用)
	 * 
	 * @param nowVer
	 *            当前的App版本号
	 */
	public static void savePreVer(int nowVer) {
		SharedPreferences shared = getContext().getSharedPreferences(
				"AppStartTimeInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor shared_editor = shared.edit();
		shared_editor.putInt("pre_ver", nowVer);
		shared_editor.apply();
	}

	/**
	 * 获取当前的App版本号
	 * 
	 * @return 当前的App版本号
	 */
	public static int getVersionCode(Context context) {
		// Returns 0 when the package lookup fails for any reason.
		int versionCode = 0;

		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 如果没有获取成功，则保持为0.
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public static String getVerName(Context context) {
		String verName = "";
		// Only NameNotFoundException is caught, leaving "" as the result; other exceptions reach
		// the caller.
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}
}
