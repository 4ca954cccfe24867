/*
 * Applies ad events on the main thread: it is bound to the main Looper, so timer, worker-thread
 * and click code can all post ITEMS, TICK, FAIL and CLOSE to it. TICK steps the ViewAnimator
 * through the loaded banners and fetches a new list after the last one. CLOSE detaches the
 * full-screen view, clears the fullscreen window flag unless the window already had it, and
 * cancels the close timer.
 */
package com.brarelix.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ViewAnimator;

/**
 * 在主线程中更新广告View
 */
final class AdHandler extends Handler {

	/** 收到广告条，obj 为 AdItem[] */
	static final int ITEMS = 1;
	/** 刷新时间到：展示下一条广告或重新获取列表 */
	static final int TICK = 2;
	/** 获取广告失败 */
	static final int FAIL = 3;
	/** 关闭全屏广告 */
	static final int CLOSE = 4;

	private final ADView adView;

	AdHandler(ADView adView) {
		super(Looper.getMainLooper());
		this.adView = adView;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ITEMS:
			// 广告池为空时，ViewAnimator 已经显示列表的第一条广告
			boolean showing = adView.viewAnimator.getCurrentView() != null;
			adView.setAds((AdItem[]) msg.obj);
			adView.notifyReceiveAd();
			if (showing) {
				adView.showNextAd();
			}
			break;
		case TICK:
			// 展示下一条广告；最后一条广告显示后，重新获取广告条列表
			ViewAnimator animator = adView.viewAnimator;
			// With 3 banners, children 0 and 1 advance to the next one; at child 2 the list is
			// fetched again.
			if (animator.getDisplayedChild() < animator.getChildCount() - 1) {
				adView.showNextAd();
			} else {
				adView.refreshAds();
			}
			break;
		case FAIL:
			adView.notifyFail();
			break;
		case CLOSE:
			closeFullScreenAd();
			break;
		}
	}

	private void closeFullScreenAd() {
		if (adView.fullScreenView != null && adView.fullScreenView.getParent() != null) {
			((ViewGroup) adView.fullScreenView.getParent()).removeView(adView.fullScreenView);
		}
		adView.fullScreenView = null;
		// FLAG_FULLSCREEN is cleared only when windowFlags did not already have it, so a window
		// that was fullscreen before the ad stays fullscreen.
		if (!AdViews.hasWindowFlag(adView.windowFlags) && ADView.context instanceof Activity) {
			((Activity) ADView.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Cancelling here stops a pending CloseTask from posting a second CLOSE after a manual
		// close.
		if (adView.timer != null) {
			adView.timer.cancel();
			adView.timer = null;
		}
	}
}
