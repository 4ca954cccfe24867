/*
 * Sends one confirm message through the adapter's request helper on a thread of its own, so the
 * send does not block the thread that starts it.
 */
package com.jallatix.android.ads;

import com.jallatix.android.ads.msg.ConfirmAdMsg;

// 后台发送M1点击消息
final class ConfirmSendThread extends Thread {
	private final JallaTixViewAdapter adapter;
	private final ConfirmAdMsg msg;

	ConfirmSendThread(JallaTixViewAdapter adapter, ConfirmAdMsg msg) {
		this.adapter = adapter;
		this.msg = msg;
	}

	@Override
	public void run() {
		adapter.getReqHelper().sendConfirm(msg);
	}
}
