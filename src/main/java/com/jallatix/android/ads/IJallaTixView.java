/*
 * Contract for the ad view: it supplies the context, test mode, publisher ID, size, interval,
 * keyword and network name, and accepts setDeleteIndex.
 */
package com.jallatix.android.ads;

import android.content.Context;

public interface IJallaTixView {
	Context getContext();

	boolean isTesting();

	String getPublisherID();

	AdOfSize getViewSize();

	int getInterval();

	String getKeyWord();

	void setDeleteIndex(int Index, boolean deleteFlag);

	String getNetWorkName();
}
