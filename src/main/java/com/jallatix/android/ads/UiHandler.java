/*
 * Main-looper handler that swaps in the view's current banner, recycles the one before it, and
 * loads the logo whose path arrives in msg.obj.
 */
package com.jallatix.android.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// 主线程HANDLER: what=3 显示新的广告条与logo
final class UiHandler extends Handler {
	private final JallaTixView view;

	UiHandler(JallaTixView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != 3) {
			return;
		}
		view.clickView.setImageBitmap(view.bannerBitmap);
		// Only a different object is recycled, and only after the new one is set, so the bitmap on
		// screen stays valid.
		if (view.prevBannerBitmap != null && view.prevBannerBitmap != view.bannerBitmap) {
			view.prevBannerBitmap.recycle();
		}
		String logoImgPath = (String) msg.obj;
		if (view.getLogoFile(logoImgPath)) {
			// For a/b/logo.png the name is logo.png; with no slash, lastIndexOf gives -1 and the
			// whole path is kept.
			String logoFileName = logoImgPath.substring(logoImgPath.lastIndexOf("/") + 1);
			view.logoView.setImageBitmap(view.getLogoImage(logoFileName));
		}
	}
}
