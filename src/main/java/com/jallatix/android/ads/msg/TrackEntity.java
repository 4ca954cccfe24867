/*
 * Immutable pair of an int index and a String, both set once in the constructor and read through
 * getters.
 */
package com.jallatix.android.ads.msg;

// 一条待发送的追踪记录: 数据库中的序号与追踪URL
public final class TrackEntity {
	private final int index;
	private final String msg;

	public TrackEntity(int index, String msg) {
		this.index = index;
		this.msg = msg;
	}

	final public int getIndex() {
		return index;
	}

	final public String getMsg() {
		return msg;
	}
}
