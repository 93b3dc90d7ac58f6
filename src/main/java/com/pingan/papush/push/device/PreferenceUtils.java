/*
 * Thin helpers that read and write single string values in named, private SharedPreferences files,
 * turning every failure into a default value or a silent no-op.
 */
package com.pingan.papush.push.device;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	
	/**
	 * Returns defValue both when the key is absent and when opening or reading throws, for example
	 * when the value stored under name is not a string.
	 */
	public static String getString3(Context context, String xmlFile,String name, String defValue) {
		try {
			SharedPreferences sp = context.getSharedPreferences(xmlFile, Context.MODE_PRIVATE);
			return sp.getString(name, defValue);
		} catch (Throwable t) {
		}
		return defValue;
	}

	/**
	 * Delegates to getString3 unchanged.
	 */
	public static String getString(Context context, String xmlFile, String name, String defValue) {
		return getString3(context, xmlFile, name, defValue);
	}
	
	/**
	 * commit writes synchronously on the calling thread; a failed write is dropped without any
	 * signal to the caller.
	 */
	public static void putString(Context context, String xmlFile,String name, String value) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(xmlFile, Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(name, value);
				editor.commit();
			}
		} catch (Throwable t) {
		}
	}

}
