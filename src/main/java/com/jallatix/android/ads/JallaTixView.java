/*
 * Shows an ad banner with a logo overlay and records usage events for tracking. The constructor
 * lays out a clickable banner image with a logo aligned to its corner. It fills one shared
 * tracking message with device, screen, locale and app-version details, loads stored records from
 * the sqlite manager, and starts a loader thread and an event-tracker thread. refreshBanner
 * fetches banner and logo images and posts message 3 to the UI handler. The track methods
 * serialize the shared message and pass it to the event thread's handler as message 1, and
 * setDeleteIndex sends message 2 to the same handler. Visibility and window focus changes switch
 * ad requesting on and off through the adapter.
 */
package com.jallatix.android.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jallatix.android.ads.msg.JallaTixUtility;
import com.jallatix.android.ads.msg.RequestTrackingMsg;
import com.jallatix.android.ads.msg.RequestTrackingTimeMsg;
import com.jallatix.android.ads.msg.SYSTEM_EVENT_ENUM;
import com.jallatix.android.ads.net.RequesetHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements IJallaTixView, which exposes the publisher ID, size, interval, keyword and testing
 * flag through its getters.
 */
public final class JallaTixView extends RelativeLayout implements IJallaTixView {
	private String publisherId = "";
	private String keyword;
	private boolean testing = false;
	/**
	 * Stays at this default unless setViewSize receives a size other than Size_NA.
	 */
	private AdOfSize viewSize=AdOfSize.Size_480X40;
	/**
	 * Defaults to 15000; setInterval accepts only values from 10000 to 60000 inclusive.
	 */
	private int interval = 15000;
	private RequesetHelper requestHelper = new RequesetHelper();

	JallaTixViewAdapter adapter = null;
	Bitmap prevLogoBitmap;
	Bitmap logoBitmap;
	public static File logoImageFile = null;
	/**
	 * Set to true by stopRequest and to false by resumeRequest, and read and written only through
	 * the synchronized accessors.
	 */
	private boolean userStopped;
	ImageView logoView = null;
	ImageView clickView = null;
	/**
	 * Used as the id of clickView, so the logo's layout rules can refer to the banner by this id.
	 */
	private final int baseId = 10;
	
	// for sqlite use
	CopyOnWriteArrayList recordList = null;
	/**
	 * Field initializers run after super(context), so getContext() already returns the
	 * constructor's context here.
	 */
	JallaTixSqliteManager sqliteManager = new JallaTixSqliteManager(getContext());	
	/**
	 * One message object shared by every track call; the constructor fills in the device fields
	 * once, and each event overwrites the event fields.
	 */
	private RequestTrackingMsg requestTrackingMsg = new RequestTrackingMsg();
	RequestTrackingTimeMsg startTimeMsg = new RequestTrackingTimeMsg();
	private RequestTrackingTimeMsg bannerTimeMsg = new RequestTrackingTimeMsg();
	/**
	 * Maps an entity name to the Time of its launch, object-entry or foreground event; later end
	 * events read it to compute a stay time in seconds.
	 */
	private HashMap eventTimes = new HashMap();
	private boolean started = false;
	
	// 定义一个HANDLER，处理回来的消息。
	private Handler messageHandler = new UiHandler(this);
	 
	private EventTrackerThread eventThread=null;
	 
	
	public JallaTixView(Context context,String publisherid) {
		super(context);
		publisherId = publisherid;
		clickView=new ImageView(getContext());
        logoView=new ImageView(getContext());
        
        clickView.setOnClickListener(new LogoClickListener(this));
        // The id must be set before the logo's layout rules use baseId, or the logo could not
        // anchor to the banner.
        clickView.setId(baseId);
		
		LayoutParams clvlayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		clvlayoutParams.addRule(ALIGN_PARENT_TOP);
		clvlayoutParams.addRule(CENTER_HORIZONTAL);
		
		LayoutParams logovlayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning the right and bottom edges to the click view places the logo over the banner's
		// bottom-right corner.
		logovlayoutParams.addRule(ALIGN_RIGHT,baseId);
		logovlayoutParams.addRule(ALIGN_BOTTOM,baseId);
		
		clickView.setFocusable(true);
		clickView.setFocusableInTouchMode(true);
		
		addView(clickView,clvlayoutParams);
		addView(logoView, logovlayoutParams);
		
		WebView tracker = new WebView(getContext());
		adapter = new JallaTixViewAdapter( this);

		// loaderThread is a field initializer, so it already exists when the constructor body
		// starts it.
		loaderThread.start();
		TelephonyManager tm = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		requestTrackingMsg.setmodelType(Build.MODEL);
		requestTrackingMsg.setsystemVersion(Build.VERSION.RELEASE);
		requestTrackingMsg.setPublisherID(publisherId);
		requestTrackingMsg.setmachineUniqueID(tm.getDeviceId());
		requestTrackingMsg.setNetworkService(tm.getNetworkOperatorName());
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Swaps the values so width is always the shorter side. For example, both 800x480
		// (landscape) and 480x800 (portrait) are reported as "800x480", whatever the orientation.
		if(width>=height){
			int x =width;
			width = height;
			height = x;
		}
		requestTrackingMsg.setScreenDisplay(Integer.toString(height) + "x"
				+ Integer.toString(width));
		requestTrackingMsg.setSystemLanguage(getContext().getResources().getConfiguration().locale.getDisplayName());
		// If the package lookup fails, only a debug line is logged and the current version is left
		// unset.
		try {
			PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			requestTrackingMsg.setCurrVersion(info.versionName);
			JallaTixUtility.DebugLog("versioncode", info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			JallaTixUtility.DebugLog("has exception with","can't get the version of the application");
		}
		
		Time t = new Time("Asia/Chongqing");
		t.setToNow();
		startTimeMsg.setStartTime(t);
		// Stored records are loaded before the event thread starts, so they are already in
		// recordList when that thread runs.
		recordList = sqliteManager.GetAllRecord();
		eventThread=new EventTrackerThread(this);
		eventThread.start();
	}

	Bitmap bannerBitmap;
	Bitmap prevBannerBitmap;

	Thread loaderThread = new Thread(new LoaderTask( this));

	Handler workHandler = new Handler();

	/**
	 * Uses the last path segment as the cache file name, so "img/ad/logo.png" becomes "logo.png".
	 * If that file already exists, nothing is downloaded and logoBitmap is left unchanged. Returns
	 * true for any non-null path handled without an exception, and false for a null path or any
	 * failure.
	 */
	private boolean downloadLogo(String logoImgPath) {
		boolean flag = false;
		try{
			if (logoImgPath != null) {
				File cacheDir = getContext().getCacheDir();
				String logoFileName = logoImgPath.substring(logoImgPath.lastIndexOf("/") + 1);
				final File file = new File(cacheDir, logoFileName);
	
				if (!file.exists()) {
					byte[] data = requestHelper.getResourceStream(logoImgPath);
					// Keeps the old bitmap so that getLogoImage can recycle it after the
					// replacement is shown.
					prevLogoBitmap = logoBitmap;
					logoBitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
					// The bytes are decoded before they are written. If the write fails, the
					// exception propagates to the outer catch and the method returns false, but
					// logoBitmap already holds the new image.
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(data);
					} catch (IOException e) {
						file.delete(); // a half-written file would pass for a cached logo
						throw e;
					}
				}
				flag = true;
				JallaTixUtility.DebugLog("downlogo", file.toString());
			}
		}catch(Exception e){
			JallaTixUtility.DebugLog("downlogo", e.getMessage());
			flag = false;
		}
		return flag;
	}	
	/**
	 * Loads a cached logo into logoBitmap without any network access. A missing file returns
	 * false, and a zero-length file is deleted and returns false. An undecodable file makes
	 * decodeFile return null, so the toString call throws, and that exception is caught and
	 * returns false.
	 */
	public boolean getLogoFile(String logoImgPath) {
		boolean flag = false;
		if (logoImgPath != null) {
			File cacheDir = getContext().getCacheDir();
			String logoFileName = logoImgPath.substring(logoImgPath.lastIndexOf("/") + 1);
			final File file = new File(cacheDir, logoFileName);
			if (file.exists()) {
				if(file.length()==0){
					file.delete();
					flag = false;
				}else{
					try {
						logoBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						JallaTixUtility.DebugLog("logoCurrImage", logoBitmap.toString());
						flag = true;
					} catch (Exception e) {
						JallaTixUtility.DebugLog("Exception", e.toString());
						flag = false;
					}
				}

			}
		}
		return flag;

	}

	/**
	 * strImg is a file name inside the cache directory, not a remote path. If the file is missing,
	 * the last loaded logoBitmap is returned unchanged.
	 */
	public Bitmap getLogoImage(String strImg) {
		Bitmap bm = null;
		try {
			JallaTixUtility.DebugLog("logoImgPath", strImg);
			
			File file = new File(getContext().getCacheDir(), strImg);
			if (file.exists()) {
				logoBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
			if (prevLogoBitmap != null) {
				prevLogoBitmap.recycle();
			}
			bm = logoBitmap;
		} catch (Exception e) {
			JallaTixUtility.DebugLog("LogoImageWrong", e.getMessage());
		}
		return bm;
	}

	@Override
	public boolean isTesting() {
		return testing;
	}

	public void setTesting(boolean test) {
		this.testing = test;
	}

	@Override
	public String getPublisherID() {
		return publisherId;
	}

	public void setViewSize(AdOfSize size) {
		// Size_NA is ignored, so the previous size is kept.
		if(!size.equals(AdOfSize.Size_NA)){
			viewSize=size;
		}
		
	}

	public void setKeyword(String KeyWord) {
		this.keyword=KeyWord;
		
	}

	@Override
	public AdOfSize getViewSize() {
		return this.viewSize;
	}

	@Override
	public int getInterval() {
		return interval;
	}

	/**
	 * Returns true only when the value changes and falls within range. With the current value at
	 * 15000, passing 15000 returns false, 30000 returns true, and 5000 returns false.
	 */
	public synchronized boolean setInterval(int Interval) {
		if(this.interval!=Interval){
			if (Interval >= 10000 && Interval <= 60000) {
				this.interval=Interval;
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
		
	}

	@Override
	public String getKeyWord() {
		return this.keyword;
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// VISIBLE resumes requests, and both INVISIBLE and GONE stop them.
		if(visibility==VISIBLE){
			this.resumeRequest();
		}else if(visibility==INVISIBLE){
			this.stopRequest();
		}else if(visibility==GONE){
			this.stopRequest();
		}
	}
	/**
	 * Unlike resumeRequest, this also calls StartRequeset on the adapter, so it begins requesting
	 * instead of only allowing requests.
	 */
	public final void startRequest(){
		adapter.setCanReqAD(true);
		adapter.StartRequeset();
	}
	
	public final void stopRequest(){
		setUserStopped(true);
		adapter.setCanReqAD(false);
	}
	
	public final void resumeRequest(){
		setUserStopped(false);
		adapter.setCanReqAD(true);
	}
	
	@Override
	public void dispatchWindowFocusChanged(boolean hasFocus) {
		super.dispatchWindowFocusChanged(hasFocus);
		// Losing window focus stops requests in the same way as the view becoming hidden.
		if (hasFocus) {
			this.resumeRequest();
		}else{
			this.stopRequest();
		}
	}
	public final synchronized boolean isUserStopped() {
		return userStopped;
	}
	public final synchronized void setUserStopped(boolean userStopped) {
		this.userStopped = userStopped;
	}
	/**
	 * The start time is taken after the banner bytes arrive. The measured span therefore covers
	 * decoding, the logo download and posting message 3, but not the banner fetch or the display.
	 * Any exception is swallowed, and then no message is posted and no time report is sent.
	 */
	public void refreshBanner(String bannerImgPath,int showTime, String logoImgPath) {
		try{
			bannerTimeMsg.setTimeType(RequestTrackingTimeMsg.evrytimeCaputread);
			byte[] data = requestHelper.getResourceStream(bannerImgPath);
			Time t = new Time("Asia/Chongqing");
			t.setToNow();
			bannerTimeMsg.setStartTime(t);
			prevBannerBitmap = bannerBitmap;
			bannerBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			downloadLogo(logoImgPath);
			
			Message message = messageHandler.obtainMessage();
			// Message 3 carries the logo path to the UI handler.
			message.what = 3;
			message.obj=logoImgPath;
			messageHandler.sendMessage(message);
			
			Time t2 = new Time("Asia/Chongqing");
			t2.setToNow();
			bannerTimeMsg.setEndTime(t2);
			bannerTimeMsg.calulateStaytime();
			int type = adapter.getTrackTimeType();
			// The timing report is sent only when the adapter's track-time type is 1.
			if(type==1){
				adapter.sendTrakMsg(bannerTimeMsg.toString());				
			}

		}catch(Exception e){
		}
	}
	// Maps each event's ordinal to its switch case number, built once and cached.
	private static int[] getEventOrdinalMap() {
		int[] map = eventOrdinals;
		if (map == null) {
			// Any ordinal without an entry stays 0, and so reaches the switch's default branch.
			// Each NoSuchFieldError catch leaves a slot at 0 if that constant is missing from the
			// enum at run time.
			int[] caseNumbers = new int[SYSTEM_EVENT_ENUM.values().length];
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.AppExceptionEvent.ordinal()] = 7;
			} catch (NoSuchFieldError ignored) {
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.AppLaunchingEvent.ordinal()] = 2;
			} catch (NoSuchFieldError ignored) {
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.AppTeminatingEvent.ordinal()] = 3;
			} catch (NoSuchFieldError ignored) {
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.BackgroundEvent.ordinal()] = 6;
			} catch (NoSuchFieldError ignored) {
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.CustomerEvent.ordinal()] = 1;
			} catch (NoSuchFieldError ignored) {
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.ForegroundEvent.ordinal()] = 9;
			} catch (NoSuchFieldError ignored) {
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.None.ordinal()] = 10;
			} catch (NoSuchFieldError ignored) {
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.ObjEntryingEvent.ordinal()] = 4;
			} catch (NoSuchFieldError ignored) {
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.ObjLeaveingEvent.ordinal()] = 5;
			} catch (NoSuchFieldError ignored){
				
			}
			try {
				caseNumbers[SYSTEM_EVENT_ENUM.TrackDataFailingEvent.ordinal()] = 8;
			} catch (NoSuchFieldError ignored) {
				
			}
			map = caseNumbers;
			// This is not synchronized, so concurrent first calls may each build an array, but
			// every array holds the same numbers.
			eventOrdinals = caseNumbers;
		}
		return map;
	}
	private static int[] eventOrdinals; 
	@Override
	public void setDeleteIndex(int Index, boolean deleteFlag) {
		// Message 2 tells the event thread the send result for a stored record, using the keys
		// "SendResult" and "RECORDINDEX".
		Message msg=this.eventThread.handler.obtainMessage();
		msg.what=2;
		Bundle bundle=new Bundle();
		bundle.putBoolean("SendResult", deleteFlag);
		bundle.putInt("RECORDINDEX", Index);
		msg.setData(bundle);
		this.eventThread.handler.sendMessage(msg);
	}
	@Override
	public String getNetWorkName() {
		// Returns null when there is no active network or the lookup throws; callers treat null as
		// offline.
		String netConName = null;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nwi = connectivityManager.getActiveNetworkInfo();
			if (nwi != null) {
				netConName = nwi.getTypeName();
			}
		} catch (Exception e) {
		}
		return netConName;
	}
	 
	/**
	 * Sets the event to CustomerEvent with a stay time of 0. Date and time strings are formatted
	 * in the device's default time zone.
	 */
	public void trackCustomerEvent(String EventID,String EventObj){
		requestTrackingMsg.setSystemEvent(SYSTEM_EVENT_ENUM.CustomerEvent
				.ordinal());
		requestTrackingMsg.setStayTime(0);
		requestTrackingMsg.setEventID(EventID);
		requestTrackingMsg.setEventObject(EventObj);
		String netname = getNetWorkName();
		
		if (netname == null) {
			requestTrackingMsg.setIsOnline(false);
		} else {
			requestTrackingMsg.setIsOnline(true);
		}

		requestTrackingMsg.setNetworkState(netname);
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat ("HH:mm:ss");
		Date curDate = new Date();
		requestTrackingMsg.setStartTime(formatter.format(curDate));
		requestTrackingMsg.setEventTimeStr(timeFormat.format(curDate));
		
		String requestTrackingString = requestTrackingMsg.toString();
		int type =adapter.getTrackType();
		// When the track type is 1, the method returns before queuing, so nothing is stored. The
		// shared message still keeps the fields set above.
		if(type==1){
			return;
		}
		
		Message msg=eventThread.handler.obtainMessage();
		msg.what=1;
		Bundle bundle=new Bundle();
		bundle.putString("INSERTVALUE", requestTrackingString);
		msg.setData(bundle);
		eventThread.handler.sendMessage(msg);
	}
	/**
	 * Launch, object-entry and foreground events store the current time under EntityName.
	 * Terminate, object-leave and background events compute seconds from that stored time. For
	 * example, a launch at 10:00:00 followed by a terminate at 10:02:05 reports a stay time of
	 * 125. Exception, track-failure, customer and None events store and compute nothing.
	 */
	public  void trackSystemEvent(SYSTEM_EVENT_ENUM SystemEvent,String EntityName) {
			this.requestTrackingMsg.setSystemEvent(SystemEvent .ordinal());
			this.requestTrackingMsg.setStayTime(0);
			this.requestTrackingMsg.setEventObject(EntityName);
			// Switches on the mapped case number instead of the raw ordinal, so the cases do not
			// depend on the order of the enum constants.
			switch (getEventOrdinalMap()[SystemEvent.ordinal()]) {
			case 2:
				this.requestTrackingMsg.setEventID("in");
				break;
			case 3:
				this.requestTrackingMsg.setEventID("out");
				break;
			case 4:
				this.requestTrackingMsg.setEventID("objin");
				break;
			case 5:
				this.requestTrackingMsg.setEventID("objout");
				break;
			default:
				// Events other than these four use the enum constant's name as their event ID.
				this.requestTrackingMsg.setEventID(SystemEvent.toString());
			}
			String netname = this.getNetWorkName();
			if (netname == null)
				this.requestTrackingMsg.setIsOnline(false);
			else {
				this.requestTrackingMsg.setIsOnline(true);
			}
			this.requestTrackingMsg.setNetworkState(netname);
			Time t = new Time("Asia/Chongqing");
			t.setToNow();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			Date curDate = new Date();
			this.requestTrackingMsg.setStartTime(formatter.format(curDate));
			this.requestTrackingMsg.setEventTimeStr(timeFormat.format(curDate));
			switch (getEventOrdinalMap() [SystemEvent.ordinal()]) {
			case 2:
				// A later launch for the same entity overwrites the earlier start time; the shown
				// code never removes entries.
				if (this.eventTimes != null)
					this.eventTimes.put(EntityName, t);
				break;
			case 3:
				if ((this.eventTimes != null)
						&& (this.eventTimes.containsKey(EntityName))) {
					Time startTime = (Time) this.eventTimes.get(EntityName);
					t = new Time("Asia/Chongqing");
					t.setToNow();

					// Both times come from the same fixed zone, so the difference is plain elapsed
					// milliseconds, truncated to whole seconds by the division.
					long elapsedMs = t.toMillis(true) - startTime.toMillis(true);
					this.requestTrackingMsg.setStayTime((int) (elapsedMs / 1000L));
				}
				break;
			case 4:
				if (this.eventTimes != null)
					this.eventTimes.put(EntityName, t);

				break;
			case 5:
				if (this.eventTimes.containsKey(EntityName)) {
					Time startTime = (Time) this.eventTimes.get(EntityName);

					t = new Time("Asia/Chongqing");
					t.setToNow();

					long elapsedMs = t.toMillis(true) - startTime.toMillis(true);

					this.requestTrackingMsg.setStayTime((int) (elapsedMs / 1000L));
				}
				break;
			case 6:
				// A background event measures from whichever start time was last stored under this
				// name, whether it came from a launch, an object entry or a foreground event.
				if (this.eventTimes.containsKey(EntityName)) {
					Time startTime = (Time) this.eventTimes.get(EntityName);
					t = new Time("Asia/Chongqing");
					t.setToNow();
					long elapsedMs = t.toMillis(true) - startTime.toMillis(true);
					this.requestTrackingMsg.setStayTime((int) (elapsedMs / 1000));
				}
				break;
			case 7:
			case 8:
			default:
				break;
			case 9:
				// A foreground event restarts the timer, so a later background event measures only
				// from this moment.
				if (this.eventTimes != null)
					this.eventTimes.put(EntityName, t);		
			}
			// requestTrackingMsg is one shared object that is reused for every event. The stay time
			// starts at 0 for each event; any other field not set above keeps the value left by
			// the previous event.
			String requestTrackingString = this.requestTrackingMsg.toString();		
			int type =adapter.getTrackType();
			if(type==1){
				return;
			}
			// Message 1 asks the event thread to insert the serialized event, passed under the key
			// "INSERTVALUE".
			Message msg = eventThread.handler.obtainMessage();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("INSERTVALUE", requestTrackingString);
			msg.setData(bundle);
			eventThread.handler.sendMessage(msg);
	}
}
