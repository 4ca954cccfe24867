/*
 * XML model that holds an array of ads. The array starts empty rather than null, and the setter
 * stores the array it is given.
 */
package com.bravator.sdk.model;

/**
 * 离线广告的配置
 */
public class OfflineADs {

	private AdvertisementProperties[] AD = new AdvertisementProperties[0];

	public AdvertisementProperties[] getAD() {
		return AD;
	}

	public void setAD(AdvertisementProperties[] AD) {
		this.AD = AD;
	}
}
