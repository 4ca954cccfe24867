/*
 * Click listener that passes every click on its view to OnClickBanner on the held JallaTixView's
 * adapter.
 */
package com.jallatix.android.ads;

import android.view.View;

final class LogoClickListener implements View.OnClickListener {
	private final JallaTixView view;

	LogoClickListener(JallaTixView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		view.adapter.OnClickBanner();
	}
}
