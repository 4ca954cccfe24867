/*
 * Debug-level log helpers; String.valueOf turns a null message into the text null, which Log.d
 * would otherwise reject.
 */
package com.jallatix.android.ads.msg;

import android.util.Log;

public final class JallaTixUtility {
	public static final String emptyString = "";

	public static void DebugLog(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void DebugLog(String tag, String msg, Throwable tr) {
		Log.d(tag, String.valueOf(msg), tr);
	}
}
