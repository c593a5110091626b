package com.android.vending.licensing.util;

/**
 * Stand-in for the licensing library's Base64 helper, which no package registry serves. It hands
 * on to android.util.Base64: standard alphabet with padding and no line breaks.
 */
public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64.
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
