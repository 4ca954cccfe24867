package com.solretix.android.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告的共享状态
 */
public class AdView {

	/** 广告推荐安装的应用：包名 -> 广告ID */
	public static Map<String, String> adMap = new ConcurrentHashMap<String, String>();

	/** 是否报告广告带来的安装 */
	public static boolean installTracking = false;
}
