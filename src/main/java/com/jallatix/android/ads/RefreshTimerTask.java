/*
 * TimerTask that, on each tick, asks the adapter whether a request is allowed and, if so, sends
 * one on the timer thread and passes the returned reply to handleAdResponse.
 */
package com.jallatix.android.ads;

import com.jallatix.android.ads.msg.IResAdMsg;

import java.util.TimerTask;

// 定时请求广告
final class RefreshTimerTask extends TimerTask {
	private final JallaTixViewAdapter adapter;

	RefreshTimerTask(JallaTixViewAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		if (adapter.isCanReqAD()) {
			IResAdMsg msg = adapter.getReqHelper().sendAdRequeset(adapter.buildRequestMsg());
			JallaTixViewAdapter.handleAdResponse(adapter, msg);
		}
	}
}
