/*
 * Two fixed event kinds, SHOW = 1 and CLICK = 2, held as constants with a private constructor; the
 * byte is what ConfirmAdMsg writes.
 */
package com.jallatix.android.ads.msg;

public final class EventType {
	public final static EventType SHOW = new EventType((byte) 1);
	public final static EventType CLICK = new EventType((byte) 2);

	private final byte value;

	private EventType(byte value) {
		this.value = value;
	}

	final public byte getValue() {
		return value;
	}

	@Override
	final public String toString() {
		return Byte.toString(value);
	}
}
