/*
 * Ten system event kinds; None is first, so its ordinal is 0.
 */
package com.jallatix.android.ads.msg;

public enum SYSTEM_EVENT_ENUM {
	None, CustomerEvent, AppLaunchingEvent, AppTeminatingEvent, ObjEntryingEvent, ObjLeaveingEvent,
	BackgroundEvent, AppExceptionEvent, TrackDataFailingEvent, ForegroundEvent
}
