package com.brarelix.android.ads;

/**
 * 全屏广告处理完成后的侦听器
 */
public interface FullScreenAdCloseListener {
	/**
	 * @param shown 是否显示了全屏广告
	 */
	void fullScreenAdClose(boolean shown);
}
