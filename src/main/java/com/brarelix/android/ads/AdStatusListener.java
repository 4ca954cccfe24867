package com.brarelix.android.ads;

/**
 * 广告状态侦听器
 */
public interface AdStatusListener {
	/** 广告条已经刷新 */
	void onRefreshAd();

	/** 获取广告失败 */
	void onFail();

	/** 广告被点击 */
	void onClick();

	/** 接收到广告条 */
	void onReceiveAd();
}
