/*
 * Debug and warning logging for the ad code; enter and debug log the class and method name of
 * whoever called them.
 */
package com.brarelix.android.ads;

import android.util.Log;

/**
 * 广告日志
 */
final class AdLog {

	private static final String TAG = "ADView";

	private AdLog() {
	}

	/** 记录进入调用者方法 */
	static void enter() {
		Log.d(TAG, "enter " + caller());
	}

	/** 记录调用者方法 */
	static void debug() {
		Log.d(TAG, caller());
	}

	static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	/** 调用 enter() 或 debug() 的方法 */
	private static String caller() {
		// Frame 0 is caller itself and frame 1 is enter or debug, so index 2 is the method that
		// called them.
		StackTraceElement element = new Throwable().getStackTrace()[2];
		return element.getClassName() + "." + element.getMethodName();
	}
}
