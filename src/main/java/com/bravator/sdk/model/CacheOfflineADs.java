/*
 * XML model that wraps a list of ads. The list starts empty, and the getter returns the live list,
 * so callers add to it directly.
 */
package com.bravator.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存的离线广告
 */
public class CacheOfflineADs {

	private List<AdvertisementProperties> offlineADs = new ArrayList<AdvertisementProperties>();

	public List<AdvertisementProperties> getOfflineADs() {
		return offlineADs;
	}
}
