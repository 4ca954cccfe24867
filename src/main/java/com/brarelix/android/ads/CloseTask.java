/*
 * Timer task that posts CLOSE to the view's handler when it fires, so the full-screen ad is
 * removed on the main thread.
 */
package com.brarelix.android.ads;

import java.util.TimerTask;

/**
 * 全屏广告显示时间到后关闭
 */
final class CloseTask extends TimerTask {

	private final ADView adView;

	CloseTask(ADView adView) {
		this.adView = adView;
	}

	@Override
	public void run() {
		adView.handler.sendEmptyMessage(AdHandler.CLOSE);
	}
}
