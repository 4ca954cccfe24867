/*
 * Holds one tracked time interval and turns it into a reporting URL. Callers set the type, start
 * and end times, then call calulateStaytime to store the whole-second difference, and toString
 * builds the query string from the type and that interval.
 */
package com.jallatix.android.ads.msg;

import android.text.format.Time;

import java.net.URLEncoder;

public final class RequestTrackingTimeMsg implements Cloneable{
	public static final int firstDe = 1;
	public static final int averageDe = 2;
	public static final int evrytimeCaputread = 3;
	public static final int firstexpressingad = 4;
	public static final int clickwebtoloading = 5;
	
	//跟踪时间的类型
	private int timeType;
	
	//时间间隔，单位：秒
	private int timeSpace=0;
	
	private Time startTime;
	
	private Time endTime;
	
	//计算时差
	public void calulateStaytime()
	{
		// Both times must be set first, or this throws NullPointerException. Integer division
		// truncates: an end 5,900 ms after the start gives 5.
		timeSpace=(int)((endTime.toMillis(true)-startTime.toMillis(true))/1000);
	}
	
	@Override
	public Object clone()
	{
		Object o = null;
		try
		{
			// The class implements Cloneable, so Object.clone does not throw here; the copy is
			// shallow, so the clone shares the same startTime and endTime objects.
			o = super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			System.out.println("RequestTrackingTimeMsg can't clone");
		}
		return o;
	}

	public int getTimeSpace() {
		return timeSpace;
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public void setTimeSpace(int timeSpace) {
		this.timeSpace = timeSpace;
	}

	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		try {
			sb.append("TimeType=");
			// URL-encoding a decimal integer leaves it unchanged, so type 3 and span 12 give the
			// query "TimeType=3&TimeSpace=12".
			sb.append(URLEncoder.encode(Integer.toString(this.timeType),"UTF-8"));
			sb.append("&TimeSpace=");
			sb.append(URLEncoder.encode(Integer.toString(this.timeSpace),"UTF-8"));
		} catch (Exception e) {
		}
		return "http://api.adserver.example/tracktime/Default.aspx?"+sb.toString();
	}

}
