/*
 * Reply contract: filled from an InputStream, then read for status and tracking values.
 */
package com.jallatix.android.ads.msg;

import java.io.InputStream;

public interface IResAdMsg {
	void fillByStream(InputStream inStream);

	byte getStatusID();

	int getTrackTimeType();

	int getTrackType();
}
