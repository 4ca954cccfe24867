/*
 * Returning true from onTouch marks every event as handled, which is what keeps it away from the
 * views underneath.
 */
package com.brarelix.android.ads;

import android.view.MotionEvent;
import android.view.View;

/**
 * 全屏广告图片接收所有触摸，不传给下面的View
 */
final class AdTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
