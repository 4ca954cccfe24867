/*
 * Named looper thread whose handler hands what=1 messages to JallaTixViewAdapter.sendRecord, with
 * the index and value read from the message bundle; other codes are dropped.
 */
package com.jallatix.android.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

// 发送追踪URL的线程: what=1 发送一条记录
final class MessageThread extends HandlerThread {
	private final JallaTixViewAdapter adapter;
	public Handler handler;

	MessageThread(JallaTixViewAdapter adapter) {
		super("JallaTixMessage");
		this.adapter = adapter;
	}

	@Override
	public synchronized void start() {
		super.start();
		// getLooper() waits until this thread's looper exists, and handler is null until then, so
		// nothing can be posted before start().
		handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					JallaTixViewAdapter.sendRecord(adapter, msg.getData().getInt("RECORDINDEX"),
							msg.getData().getString("RECORDVAVLUE"));
				}
			}
		};
	}
}
