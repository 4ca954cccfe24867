/*
 * Sends each report as a GET on its own new thread; the response body is discarded, and an
 * IOException is only logged with the event name.
 */
package com.brarelix.android.ads;

import java.io.IOException;

/**
 * 在后台线程中报告广告展示或点击
 */
final class AdReporter {

	private AdReporter() {
	}

	static void report(final String name, final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					AdImageLoader.fetch(url);
				} catch (IOException e) {
					AdLog.warn("AdReporter", name + " " + e);
				}
			}
		}.start();
	}
}
