/*
 * Immutable holder for a single byte, fixed at construction.
 */
package com.jallatix.android.ads.msg;

public final class ActionType {
	private final byte value;

	public ActionType(byte value) {
		this.value = value;
	}

	final public byte getValue() {
		return value;
	}
}
