/*
 * Holds one tracking event and renders it, via toString, as a GET URL whose query string carries
 * each field URL-encoded in UTF-8 under a short key. The constructor gives every field a starting
 * value, so a fresh record renders straight away. toString replaces a null networkState or
 * networkService with the empty string; other fields are encoded as they stand. clone returns a
 * shallow copy.
 */
package com.jallatix.android.ads.msg;

import java.net.URLEncoder;

public final class RequestTrackingMsg implements Cloneable {

	private String appVersion;
	private String channel;
	private String currVersion;
	private String eventID;
	private String eventObject;
	private String eventTimeStr;
	private Byte isBroken;
	private Boolean isOnline;
	private String machineUniqueID;
	private String modelType;
	private String networkService;
	private String networkState;
	private String publisherID;
	private String screenDisplay;
	private String sessionID;
	/**
	 * Starting value of appVersion; setAppVersion changes the value sent as aV.
	 */
	private final String sdkVersion = "1.1.0.0";
	private String startTime;
	private int stayTime;
	private String systemLanguage;
	private int systemEvent;
	private String systemVersion;
	private String timeZone;

	/**
	 * Numeric and flag fields start at 0 or false, and currVersion starts at "1.0.0"; the rest
	 * start as JallaTixUtility.emptyString.
	 */
	public RequestTrackingMsg() {
		publisherID = JallaTixUtility.emptyString;
		machineUniqueID = JallaTixUtility.emptyString;
		modelType = JallaTixUtility.emptyString;
		systemVersion = JallaTixUtility.emptyString;
		networkState = JallaTixUtility.emptyString;
		networkService = JallaTixUtility.emptyString;
		appVersion = sdkVersion;
		eventID = JallaTixUtility.emptyString;
		eventObject = JallaTixUtility.emptyString;
		screenDisplay = JallaTixUtility.emptyString;
		systemLanguage = JallaTixUtility.emptyString;
		stayTime = 0;
		isOnline = false;
		startTime = JallaTixUtility.emptyString;
		systemEvent = 0;
		currVersion = "1.0.0";
		eventTimeStr = JallaTixUtility.emptyString;
		isBroken = 0;
		timeZone = JallaTixUtility.emptyString;
		sessionID = JallaTixUtility.emptyString;
		channel = JallaTixUtility.emptyString;
	}

	/**
	 * Shallow copy via Object.clone; the fields are Strings, boxed values and ints, which cannot
	 * be changed in place, so a copy and its source do not affect each other. The catch branch
	 * cannot run because the class implements Cloneable.
	 */
	@Override
	public final Object clone()
	{
		Object o = null;
		try
		{
			o = super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			System.out.println("RequestTrackingMsg can't clone");
		}
		return o;
	}

	public final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public final void setChannel(String channel) {
		this.channel = channel;
	}

	public final void setCurrVersion(String currVersion) {
		this.currVersion = currVersion;
	}

	public final void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public final void setEventObject(String eventObject) {
		this.eventObject = eventObject;
	}

	public final void setEventTimeStr(String eventTimeStr) {
		this.eventTimeStr = eventTimeStr;
	}

	public final void setIsBroken(byte isBroken) {
		this.isBroken = isBroken;
	}

	public final void setIsOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public final void setNetworkService(String networkService) {
		this.networkService = networkService;
	}

	public final void setNetworkState(String networkState) {
		this.networkState = networkState;
	}

	public final void setPublisherID(String publisherID) {
		this.publisherID = publisherID;
	}

	public final void setScreenDisplay(String screenDisplay) {
		this.screenDisplay = screenDisplay;
	}

	public final void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public final void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public final void setStayTime(int stayTime) {
		this.stayTime = stayTime;
	}

	public final void setSystemEvent(int systemEvent) {
		this.systemEvent = systemEvent;
	}

	public final void setSystemLanguage(String systemLanguage) {
		this.systemLanguage = systemLanguage;
	}

	public final void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public final void setmachineUniqueID(String machineUniqueID) {
		this.machineUniqueID = machineUniqueID;
	}

	public final void setmodelType(String modelType) {
		this.modelType = modelType;
	}

	public final void setsystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	/**
	 * Key mapping worth noting: startTime goes under et, eventTimeStr under tm, and eventObject
	 * under eB.
	 */
	@Override
	public final String toString() {
		StringBuilder string = new StringBuilder();
		try {
			string.append("md=");
			string.append(URLEncoder.encode(modelType, "UTF-8"));
			string.append("&pid=");
			string.append(URLEncoder.encode(publisherID, "UTF-8"));
			string.append("&muid=");
			string.append(URLEncoder.encode(machineUniqueID, "UTF-8"));
			string.append("&nS=");
			// The empty string is written back into the field, so later renders see it too.
			if(networkState == null)
				networkState = JallaTixUtility.emptyString;
			string.append(URLEncoder.encode(networkState, "UTF-8"));
			string.append("&nSr=");
			if(networkService == null)
				networkService = JallaTixUtility.emptyString;
			string.append(URLEncoder.encode(networkService, "UTF-8"));
			string.append("&aV=");
			string.append(URLEncoder.encode(appVersion, "UTF-8"));
			string.append("&eID=");
			string.append(URLEncoder.encode(eventID, "UTF-8"));
			string.append("&eB=");
			string.append(URLEncoder.encode(eventObject, "UTF-8"));
			string.append("&sE=");
			// Example: systemEvent 3 gives "&sE=3".
			string.append(URLEncoder.encode(Integer.valueOf(systemEvent).toString(), "UTF-8"));
			string.append("&st=");
			string.append(URLEncoder.encode(Integer.toString(stayTime), "UTF-8"));
			string.append("&et=");
			string.append(URLEncoder.encode(startTime, "UTF-8"));
			string.append("&scr=");
			string.append(URLEncoder.encode(screenDisplay, "UTF-8"));
			string.append("&OL=");
			// The flag goes out as 1 or 0, not as true or false.
			int isOnlineValue = isOnline?1:0;
			string.append(URLEncoder.encode(Integer.toString(isOnlineValue), "UTF-8"));
			string.append("&sV=");
			string.append(URLEncoder.encode(systemVersion, "UTF-8"));
			string.append("&sL=");
			string.append(URLEncoder.encode(systemLanguage, "UTF-8"));
			string.append("&cv=");
			string.append(URLEncoder.encode(currVersion, "UTF-8"));
			string.append("&ib=");
			// Written as a decimal number, e.g. 1 gives "1".
			String isBrokenVal = Byte.toString(isBroken);
			string.append(URLEncoder.encode(isBrokenVal, "UTF-8"));
			string.append("&tm=");
			string.append(URLEncoder.encode(eventTimeStr, "UTF-8"));
		} catch (Exception e) {
			// Any exception stops appending, and the URL is still returned with the fields written
			// so far.
			System.out.print(e.toString());
		}
		// The query string is appended after '?' to a fixed tracking-endpoint path.
		return "http://trc.tracker.example/trc/M4/x.gif?" + string.toString();
	}

}
