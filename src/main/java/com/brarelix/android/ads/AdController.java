/*
 * Drives banner refresh. start cancels any old Timer, schedules a repeating task that posts TICK
 * to the view's handler, and fetches the list once at once. refresh runs on a new thread: it
 * downloads the ad list JSON and each image through the file cache, then posts ITEMS with the
 * decoded AdItem array. On failure it posts FAIL and keeps the error text for getError. When a
 * state handler is set, it receives 1 from start and 0 from stop.
 */
package com.brarelix.android.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告主控制器：按刷新间隔获取广告条列表并交给View显示
 */
final class AdController {

	private final ADView adView;

	/** 刷新间隔（秒） */
	private int interval = 15;

	private Timer timer;

	private Handler stateHandler;

	/**
	 * volatile because refresh threads write it while other threads read it through getError.
	 */
	private volatile String error;

	AdController(ADView adView) {
		this.adView = adView;
	}

	/**
	 * Only read when start schedules the timer, so a running timer keeps its old period until
	 * start is called again.
	 */
	void setInterval(int seconds) {
		interval = seconds;
	}

	int getInterval() {
		return interval;
	}

	void setHandler(Handler handler) {
		stateHandler = handler;
	}

	String getError() {
		return error;
	}

	/** 开始定时刷新，立刻获取一次 */
	synchronized void start() {
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				adView.handler.sendEmptyMessage(AdHandler.TICK);
			}
		}, interval * 1000L, interval * 1000L);
		refresh();
		sendState(1);
	}

	/** 停止刷新 */
	synchronized void stop() {
		cancelTimer();
		sendState(0);
	}

	/** 窗口已经可见时，立刻处理全屏广告请求 */
	void show() {
		// Calls the visibility callback directly, so a pending full-screen request is handled now
		// rather than at the next visibility change.
		if (adView.getWindowVisibility() == View.VISIBLE) {
			adView.onWindowVisibilityChanged(View.VISIBLE);
		}
	}

	/** 在后台获取广告条列表 */
	void refresh() {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONArray ads = new JSONObject(new String(AdImageLoader.fetch(AdConfig.adsUrl()), "UTF-8"))
							.getJSONArray("ads");
					List<AdItem> items = new ArrayList<AdItem>();
					for (int i = 0; i < ads.length(); i++) {
						JSONObject ad = ads.getJSONObject(i);
						byte[] bytes = AdImageLoader.load(adView.getContext(), ad.getString("image"));
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						// Images that fail to decode are skipped, so the posted array can be
						// shorter than the server list, or even empty.
						if (bitmap != null) {
							items.add(new AdItem(adView.getContext(), bitmap, ad.getString("link"), ad.optString("report")));
						}
					}
					error = null;
					adView.handler.obtainMessage(AdHandler.ITEMS, items.toArray(new AdItem[items.size()])).sendToTarget();
				} catch (Exception e) {
					error = e.toString();
					adView.handler.sendEmptyMessage(AdHandler.FAIL);
				}
			}
		}.start();
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void sendState(int state) {
		if (stateHandler != null) {
			stateHandler.sendEmptyMessage(state);
		}
	}
}
