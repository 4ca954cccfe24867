/*
 * Interface with one method, GetBinaryStream, returning a byte array.
 */
package com.jallatix.android.ads.msg;

public interface IReqAdMsg {
	byte[] GetBinaryStream();
}
