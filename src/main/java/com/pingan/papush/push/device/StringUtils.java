/*
 * String helpers for the device-ID code: blank checks, MD5 hashing to lowercase hex, and a test of
 * whether a string is one repeated character.
 */
package com.pingan.papush.push.device;

import java.security.MessageDigest;

public class StringUtils {
	public static boolean enabled = true;

	/**
	 * Whitespace-only strings count as blank, since trim strips them.
	 */
	public static final boolean isBlank(String str) {
		return str == null || "".equals(str.trim());
	}

	/**
	 * Hashes the UTF-8 bytes into 32 lowercase hex digits; any failure, including a null input,
	 * ends in the catch and returns null.
	 */
	public static String md5(String string) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(string.getBytes("UTF-8"));
			return toHex(bytes);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Pads each byte to two digits: 0x0A becomes "0a", not "a", so 16 bytes give 32 characters.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder ret = new StringBuilder();
		for (byte e : bytes) {
			int v = e & 0xFF;
			if (v < 16) {
				ret.append('0');
			}
			ret.append(Integer.toHexString(v));
		}
		return ret.toString();
	}

	// 去掉"-"后所有字符都相同时返回 false
	public static boolean hasRepeatedChars(String no) {
		// The length check counts hyphens, so "aaaa-aaaa-aaaa-aa" with 17 characters passes it
		// although only 14 remain after removal.
		if (isBlank(no) || no.length() < 16) {
			return false;
		}
		no = no.replaceAll("-", "");
		// Walks adjacent pairs from the end and returns true at the first differing pair: fifteen
		// 1s followed by a 2 give true, sixteen 1s give false.
		for (int i = no.length() - 1; i > 0; i--) {
			if (no.charAt(i) != no.charAt(i - 1)) {
				return true;
			}
		}
		return false;
	}
}
