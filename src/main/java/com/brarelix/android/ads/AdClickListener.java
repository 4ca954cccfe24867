/*
 * Closes the full-screen ad on a click by posting CLOSE to the ad view's handler, so the removal
 * runs on that handler's looper.
 */
package com.brarelix.android.ads;

import android.view.View;

/**
 * 全屏广告的关闭按钮
 */
final class AdClickListener implements View.OnClickListener {

	private final ADView adView;

	AdClickListener(ADView adView) {
		this.adView = adView;
	}

	@Override
	public void onClick(View v) {
		adView.handler.sendEmptyMessage(AdHandler.CLOSE);
	}
}
