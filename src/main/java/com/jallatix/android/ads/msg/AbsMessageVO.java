/*
 * Base for protocol messages, holding a one-byte protocol version that stays 0 unless set.
 */
package com.jallatix.android.ads.msg;

public abstract class AbsMessageVO extends AbsValueObject {
	protected static byte defaultVersion = 0;

	private byte protocolVersion = 0;

	public byte getProtocolVersion() {
		return protocolVersion;
	}
	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

}
