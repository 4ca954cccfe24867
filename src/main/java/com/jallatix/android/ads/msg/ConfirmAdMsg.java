/*
 * Holds one ad-show or ad-click confirmation. GetBinaryString turns it into a dash-separated path
 * ending in a gif name, with the URL-encoded device id as the m query parameter. The event type
 * defaults to SHOW.
 */
package com.jallatix.android.ads.msg;

import java.net.URLEncoder;

public final class ConfirmAdMsg extends AbsMessageVO implements IConfirmAdMsg{

	private int adID;
	private String checkCode;
	private EventType eventType = EventType.SHOW;
	private String machineUniqueID;
	private String publisherID;

	/**
	 * Example: CLICK (2), check code "ab", ad 7, publisher "p1", device "x y" gives
	 * "2-ab-7-p1-x.gif?m=x+y". If encoding throws, the string ends at "m=".
	 */
	@Override
	public final String GetBinaryString() {
		StringBuilder string = new StringBuilder();
		string.append(getEventType().getValue()).append("-").append(getCheckCode()).append("-").append(getAdID()).append("-")
		.append(getPublisherID()).append("-x.gif?m=");
		try {
			string.append(URLEncoder.encode(getMachineUniqueID(), "US-ASCII"));
		} catch (Exception e) {
		}
		return string.toString();
	}

	final public int getAdID() {
		return adID;
	}
	final public String getCheckCode() {
		// A null check code is stored and returned as an empty string.
		if (checkCode == null) {
			checkCode = "";
		}
		return checkCode;
	}
	final public EventType getEventType() {
		return eventType;
	}
	final public String getMachineUniqueID() {
		return machineUniqueID;
	}
	final public String getPublisherID() {
		return publisherID;
	}
	final public void setAdID(int adID) {
		this.adID = adID;
	}
	final public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}
	final public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
	final public void setMachineUniqueID(String machineUniqueID) {
		this.machineUniqueID = machineUniqueID;
	}
	final public void setPublisherID(String publisherID) {
		this.publisherID = publisherID;
	}

}
