/*
 * Holds ad settings as static state shared across the package: the publisher ID, the banner size,
 * the full-screen image size and the request URLs built from them. init must run before the sizes
 * are read, because it fills them from the display metrics. applyConfig may then replace the
 * full-screen size with values from the server's full-screen JSON.
 */
package com.brarelix.android.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告配置
 */
final class AdConfig {

	private static final String SERVER = "http://api.brarelix.example/";

	/** 发布者ID */
	static String publishId = "";

	/** 广告条的宽度和高度 */
	static int adBarWidth;
	static int adBarHeight;

	/** 全屏广告图片的宽度和高度，默认为屏幕大小 */
	static int adWidth;
	static int adHeight;

	/** 是否请求了全屏广告 */
	static boolean fullScreenRequested = false;

	private AdConfig() {
	}

	static void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		adBarWidth = metrics.widthPixels;
		// 48 dp converted to pixels and rounded to the nearest whole pixel. For example, at
		// density 2.0 this is 48*2+0.5 = 96.5, truncated to 96.
		adBarHeight = (int) (48 * metrics.density + 0.5f);
		adWidth = metrics.widthPixels;
		adHeight = metrics.heightPixels;
	}

	/** 广告条列表的地址 */
	static String adsUrl() {
		return SERVER + "ads?pid=" + publishId;
	}

	/** 获取全屏广告配置，失败时返回null */
	static JSONObject getFullScreenConfig() {
		// Uses the uncached fetch, so each call goes to the server. A non-200 status or unreadable
		// JSON is logged and ends in null.
		try {
			return new JSONObject(new String(AdImageLoader.fetch(SERVER + "fullscreen?pid=" + publishId), "UTF-8"));
		} catch (IOException e) {
			AdLog.warn("AdConfig", e.toString());
		} catch (JSONException e) {
			AdLog.warn("AdConfig", e.toString());
		}
		return null;
	}

	/** 采用全屏广告配置中的图片大小 */
	static void applyConfig(JSONObject object) {
		// optInt keeps the current value when a key is missing or not a number, so the screen size
		// set by init stays as the fallback.
		adWidth = object.optInt("width", adWidth);
		adHeight = object.optInt("height", adHeight);
	}
}
