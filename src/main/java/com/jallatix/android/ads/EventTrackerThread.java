/*
 * Looper thread that owns tracking records. A what=1 message stores a record in SQLite and in the
 * view's list, then sends it. A what=2 message with SendResult true deletes the record with the
 * given index from both. start creates the handler only once the looper exists, then sends every
 * record already in the view's list again.
 */
package com.jallatix.android.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jallatix.android.ads.msg.TrackEntity;

// 追踪记录的线程: what=1 保存并发送一条记录, what=2 发送成功后删除该记录
final class EventTrackerThread extends HandlerThread {
	private final JallaTixView view;
	/**
	 * Null until start runs; other threads post what=1 and what=2 messages through it.
	 */
	public Handler handler;

	EventTrackerThread(JallaTixView view) {
		super("JallaTixEventTracker");
		this.view = view;
	}

	@Override
	public synchronized void start() {
		super.start();
		// Created after super.start() because getLooper blocks until the new thread has its
		// looper.
		handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					insert(msg.getData().getString("INSERTVALUE"));
				} else if (msg.what == 2 && msg.getData().getBoolean("SendResult")) {
					delete(msg.getData().getInt("RECORDINDEX"));
				}
			}
		};
		// 重新发送上次未发送成功的记录
		for (Object record : view.recordList) {
			TrackEntity entity = (TrackEntity) record;
			view.adapter.sendTrackMsg(entity.getIndex(), entity.getMsg());
		}
	}

	private void insert(String value) {
		// The new index is one above the stored maximum; for example, a maximum of 7 gives 8.
		int index = view.sqliteManager.getMaxIndex() + 1;
		view.sqliteManager.insertRecord(index, value);
		view.recordList.add(new TrackEntity(index, value));
		view.adapter.sendTrackMsg(index, value);
	}

	private void delete(int index) {
		view.sqliteManager.deleteRecord(String.valueOf(index));
		for (Object record : view.recordList) {
			if (((TrackEntity) record).getIndex() == index) {
				view.recordList.remove(record);
			}
		}
	}
}
