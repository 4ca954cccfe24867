/*
 * Interface with one method, GetBinaryString, returning a String.
 */
package com.jallatix.android.ads.msg;

public interface IConfirmAdMsg {
	String GetBinaryString();
}
