/*
 * A fixed set of ad size constants, each carrying a byte code; the private constructor allows no
 * other instances.
 */
package com.jallatix.android.ads;

public final class AdOfSize {
	public final static AdOfSize Size_NA = new AdOfSize((byte) 0);
	public final static AdOfSize Size_480X40 = new AdOfSize((byte) 1);

	private final byte value;

	private AdOfSize(byte value) {
		this.value = value;
	}

	final public byte getValue() {
		return value;
	}
}
