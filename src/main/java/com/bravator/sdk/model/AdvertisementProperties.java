/*
 * Data holder for one ad: its ID and raw image bytes. imageList is transient, so XStream's default
 * serialization skips it. It starts null, so setImageList must run before addImage.
 */
package com.bravator.sdk.model;

import java.util.List;

/**
 * 广告属性; 图片列表不写入XML, 另存为缓存文件
 */
public class AdvertisementProperties {

	private String adID;

	private transient List<byte[]> imageList;

	public AdvertisementProperties(String adID) {
		this.adID = adID;
	}

	public String getAdID() {
		return adID;
	}

	public List<byte[]> getImageList() {
		return imageList;
	}

	public void setImageList(List<byte[]> imageList) {
		this.imageList = imageList;
	}

	public void addImage(byte[] image) {
		imageList.add(image);
	}
}
