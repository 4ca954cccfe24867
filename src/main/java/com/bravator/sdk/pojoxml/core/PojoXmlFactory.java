/*
 * Builds PojoXml converters for the ad model classes. The second converter leaves out OfflineADs,
 * so it has no alias and no read permission for that type.
 */
package com.bravator.sdk.pojoxml.core;

import com.bravator.sdk.model.AdvertisementProperties;
import com.bravator.sdk.model.CacheOfflineADs;
import com.bravator.sdk.model.OfflineADs;

/**
 * 创建实体与XML的转换器
 */
public class PojoXmlFactory {

	/** 可转换所有广告实体 */
	public PojoXml createPojoXml() {
		return new PojoXml(OfflineADs.class, CacheOfflineADs.class, AdvertisementProperties.class);
	}

	/** 可转换缓存的离线广告 */
	public PojoXml CreateCacheOfflineAds() {
		return new PojoXml(CacheOfflineADs.class, AdvertisementProperties.class);
	}
}
