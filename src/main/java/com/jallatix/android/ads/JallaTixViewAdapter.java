/*
 * Drives one ad view: it builds ad requests from device and view data and handles each response. A
 * good response swaps in the banner, stores the ad id and check code, reports a show and
 * reschedules a refresh task on one static Timer shared by all adapters. OnClickBanner ignores
 * repeat clicks on the same ad within 5 s, then opens a URL, dials a number or offers an APK
 * download by action type, and reports the click on its own thread. Tracking URLs are posted to
 * the message thread's handler or sent at once with short timeouts, and the result marks the
 * record deletable in the view.
 */
package com.jallatix.android.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.jallatix.android.ads.msg.ConfirmAdMsg;
import com.jallatix.android.ads.msg.EventType;
import com.jallatix.android.ads.msg.IResAdMsg;
import com.jallatix.android.ads.msg.JallaTixUtility;
import com.jallatix.android.ads.msg.RequestAdMsg;
import com.jallatix.android.ads.msg.RequestTrackingTimeMsg;
import com.jallatix.android.ads.msg.ResponseAdMsg;
import com.jallatix.android.ads.net.RequesetHelper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

@SuppressWarnings("deprecation")
public final class JallaTixViewAdapter{
	/**
	 * Values for msg.what in dialogHandler; only UPDATE and COMPLETE trigger any work there.
	 */
	public final static int DOWNLOAD_DIALOG_UPDATE = 1;
	public final static int DOWNLOAD_DIALOG_CLOSE = 2;
	public final static int DOWNLOAD_NOT_ENOUGH_DIRSPACE = 3;
	public final static int DOWNLOAD_CANCEL = 4;
	public final static int DOWNLOAD_COMPLETE = 5;
	public final static int DOWNLOAD_DISCONNECT = 6;
	/**
	 * Static, so the count is shared by every adapter instance.
	 */
	static int times = 0; //轮播次数, 用于轮播计数
	int trackType; //跟踪广告模式类型
	int trackTimeType; //跟踪展示时间模式类型
	/**
	 * One Timer for all adapters, created lazily by getTimer.
	 */
	static private Timer timer = null;
	RequestTrackingTimeMsg showTrackingMsg = new RequestTrackingTimeMsg();
	RequestTrackingTimeMsg clickTrackingMsg = new RequestTrackingTimeMsg();
	/**
	 * Stays null until a response with status 1 and a non-zero ad id arrives; OnClickBanner
	 * ignores clicks until then.
	 */
	ResponseAdMsg adResponse = null;
	private boolean clickable = true;

	RequesetHelper reqHelper;
	TimerTask refreshTask;
	String checkCode = "";
	private int adID = 0;
	IJallaTixView view;
	private boolean networkAvailable = true;
	/**
	 * Static with lastClickAdID, so the click debounce is shared across all adapters.
	 */
	static Time lastClickTime = null;
	static int lastClickAdID = 0;
	/**
	 * Read and written only through the synchronized accessors below, so threads see each other's
	 * updates.
	 */
	private boolean canReqAD = true;
	MessageThread messageThread = null;

	/**
	 * Starts the message thread at once but does not schedule refreshTask; that happens in
	 * StartRequeset or after a good ad response.
	 */
	public JallaTixViewAdapter(IJallaTixView view) {
		this.view = view;
		modelType = android.os.Build.MODEL;
		telephonyManager = (TelephonyManager) this.view.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		refreshTask = new RefreshTimerTask(this);
		reqHelper = new RequesetHelper();
		messageThread = new MessageThread(this);
		messageThread.start();
	}

	// 发送追踪URL, 并根据结果标记该记录是否可删除
	static void sendRecord(JallaTixViewAdapter adapter, int recordIndex, String url) {
		// Without a network name no request is made and the record stays marked not deletable.
		if (adapter.view.getNetWorkName() == null) {
			adapter.view.setDeleteIndex(recordIndex, false);
		} else {
			BasicHttpParams params = new BasicHttpParams();
			// Connect and read timeouts of 800 ms each.
			HttpConnectionParams.setConnectionTimeout(params, 800);
			HttpConnectionParams.setSoTimeout(params, 800);
			JallaTixUtility.DebugLog("Sendmsg before", url);
			HttpClient httpClient = new DefaultHttpClient(params);
			try {
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				int rescode = httpResponse.getStatusLine().getStatusCode();
				// Only HTTP 200 marks the record deletable; any other status, or an IOException
				// below, leaves it marked not deletable.
				if (rescode != 200) {
					JallaTixUtility.DebugLog("GET", "Bad Request!");
					JallaTixUtility.DebugLog("Bing", url);
					adapter.view.setDeleteIndex(recordIndex, false);
				} else {
					JallaTixUtility.DebugLog("SendM4", url);
					adapter.view.setDeleteIndex(recordIndex, true);
				}
			} catch (IOException ex) {
				JallaTixUtility.DebugLog("send msg Fail:", ex.toString());
				adapter.view.setDeleteIndex(recordIndex, false);
			}
		}
	}

	// 处理广告请求的应答: 刷新广告并重新安排刷新定时器
	static void handleAdResponse(JallaTixViewAdapter adapter, IResAdMsg msg) {
		ResponseAdMsg resmsg = (ResponseAdMsg) msg;
		adapter.trackTimeType = resmsg.getTrackTimeType();
		adapter.trackType = resmsg.getTrackType();
		// For a status other than 1, a non-zero ad id still gets a show report, but adID, the
		// banner, the check code and the timer are left unchanged.
		if (msg.getStatusID() != 1) {
			if (resmsg.getAdID() != 0) {
				adapter.reportShow();
			}
		} else {
			// setAdID also turns clickable back on, even when the new id is 0.
			adapter.setAdID(resmsg.getAdID());
			if (resmsg.getAdID() != 0) {
				adapter.adResponse = resmsg;
				((JallaTixView) adapter.view).refreshBanner(resmsg.getDefaultHTML(), resmsg.getAdID(), resmsg.getLogoURL());
				// Set before reportShow so the show confirmation carries the new ad's check code.
				adapter.checkCode = resmsg.getCheckCode();
				adapter.reportShow();
				JallaTixUtility.DebugLog("JallaTixSDK ", "you get a new ad");
				// A scheduled TimerTask cannot be scheduled again, so the old one is cancelled and
				// a fresh one is created.
				adapter.refreshTask.cancel();
				adapter.refreshTask = new RefreshTimerTask(adapter);
				JallaTixUtility.DebugLog("refresh interval", adapter.view.getInterval() + "s");
				// getInterval() is passed to Timer as both the delay and the period, which Timer
				// takes in milliseconds; the next refresh runs one interval from now.
				getTimer().schedule(adapter.refreshTask, adapter.view.getInterval(), adapter.view.getInterval());
			}
		}
	}

	/**
	 * Network byte is 1 for Wi-Fi and 2 for any other connection, for no connection, or when the
	 * lookup throws.
	 */
	final RequestAdMsg buildRequestMsg() {
		byte nwType;
		try {
			ConnectivityManager conn = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mnet = conn.getActiveNetworkInfo();
			if (mnet != null) {
				networkAvailable = true;
				if (mnet.getType() == ConnectivityManager.TYPE_WIFI) {
					nwType = 1;
				} else {
					nwType = 2;
				}
			} else {
				nwType = 2;
				networkAvailable = false;
			}
		} catch (Exception ex) {
			// On an exception networkAvailable keeps its previous value.
			nwType = 2;
		}

		RequestAdMsg reqmsg = new RequestAdMsg();
		// Sends the currently stored ad id, which is 0 before the first good response.
		reqmsg.setAdID(adID);
		reqmsg.setAdOfSize(view.getViewSize());
		reqmsg.setKeyWord(view.getKeyWord());
		reqmsg.setMachineUniqueID(telephonyManager.getDeviceId());
		reqmsg.setModelType(modelType);
		reqmsg.setNetworkState(nwType);
		reqmsg.setPublisherID(view.getPublisherID());
    	reqmsg.setSystemVersion(Build.VERSION.RELEASE);

		return reqmsg;
	}
	/**
	 * Unlike reportConfirm, starts no thread; the send runs on the caller's thread.
	 */
	final void reportShow(){
		ConfirmAdMsg reqmsg = buildConfirmMsg();
		reqmsg.setEventType(EventType.SHOW);
		reqHelper.sendConfirm(reqmsg);
	}
	private String modelType;
	private TelephonyManager telephonyManager;

	/**
	 * Caller sets the event type; the default from ConfirmAdMsg is SHOW.
	 */
	private ConfirmAdMsg buildConfirmMsg() {
		ConfirmAdMsg reqmsg = new ConfirmAdMsg();
		reqmsg.setAdID(getAdID());
		reqmsg.setCheckCode(checkCode);
		reqmsg.setMachineUniqueID(telephonyManager.getDeviceId());
		reqmsg.setPublisherID(view.getPublisherID());
		return reqmsg;
	}

	/**
	 * Lazy creation is not synchronized.
	 */
	final public static Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	/**
	 * Does nothing until an ad has been received, then applies the debounce and dispatches on the
	 * action type.
	 */
	public final void OnClickBanner() {
		Time now = new Time("Asia/Chongqing");
		now.setToNow();
		if (adResponse == null) {
			return; // 尚未收到广告
		}
		// Example: ad 7 clicked at t, again at t+3 s, which is ignored and leaves lastClickTime at
		// t, then at t+6 s, which is handled and resets the time. Clicking a different ad handles
		// the click and resets both.
		if(lastClickAdID == getAdID() && lastClickTime != null){
			long msInterval = now.toMillis(true) - lastClickTime.toMillis(true); //点击间隔过短不再响应
			if(msInterval < 5000){
				return;
			}else{
				lastClickTime = new Time(now);
			}
		}else{
			lastClickAdID = getAdID();
			lastClickTime = new Time(now);
		}
		JallaTixUtility.DebugLog("IN", now.toString());

		// Type 1 opens or dials the click URL. Type 2 also offers an APK download. Type 3 dials a
		// number. Any other type does nothing.
		switch (adResponse.getActionType().getValue()) {
		case 1:
			try {
				Uri uri = Uri.parse(adResponse.getClickHTML());
				JallaTixUtility.DebugLog("url_test",adResponse.getClickHTML());
				String str = URLDecoder.decode(uri.toString(), "US-ASCII");
				Intent it;
				if (str.startsWith("tel:")) {
					StringBuilder string = new StringBuilder(str);
					int index = string.toString().indexOf('/');
					if(index != -1){
						string.delete(index, index+2);
					}
					uri = Uri.parse(string.toString());
					it = new Intent(Intent.ACTION_DIAL, uri);
				} else {
					it = new Intent(Intent.ACTION_VIEW, uri);
				}
				view.getContext().startActivity(it);
				// The click is reported only if startActivity did not throw.
				reportConfirm();
			}  catch (Exception ex) {
				JallaTixUtility.DebugLog("Goto URL Error", adResponse.getClickHTML(), ex);
			}
			break;
		case 2:
			try {
				Uri uri = Uri.parse(adResponse.getClickHTML());
				JallaTixUtility.DebugLog("url_test",adResponse.getClickHTML());
				String str = URLDecoder.decode(uri.toString(), "US-ASCII");
				boolean isApk = false;
				// Text after the last '.', e.g. "…/app.apk" gives "apk"; with no '.', the whole
				// string is compared.
				String type = str.substring(str.lastIndexOf(".") + 1);
				if ("apk".equals(type)) {
					isApk = true;
				}
				if (isApk) {
					// Dialog title is the text after the last '/'.
					final String filename = str.substring(str.lastIndexOf("/")+1);
					AlertDialog.Builder builder = new AlertDialog.Builder(this.view.getContext());
					builder.setTitle(filename).setCancelable(true).setMessage("是否要下载该应用程序？").setPositiveButton("确定", new DownloadConfirmListener(this,str)).setNegativeButton("取消", new CancelDownloadListener(this)).show();
					// The click is reported once the dialog is shown, before the user chooses.
					reportConfirm();
				}else{
					Intent it;
					if (str.startsWith("tel:")) {
						StringBuilder string = new StringBuilder(str);
						int index = string.toString().indexOf('/');
						if(index != -1){
							string.delete(index, index+2);
						}
						uri = Uri.parse(string.toString());
						it = new Intent(Intent.ACTION_DIAL, uri);
					} else {
						it = new Intent(Intent.ACTION_VIEW, uri);
					}
					view.getContext().startActivity(it);
					reportConfirm();
				}
				// Cleared only on the type 2 path that did not throw; type 1 leaves clickable
				// unchanged.
				clickable = false;
			}  catch (Exception ex) {
				JallaTixUtility.DebugLog("Goto URL Error", adResponse.getClickHTML(), ex);
			}
			break;
		case 3:
			String phone = adResponse.getClickHTML();
			// Checks for "tel" anywhere in the raw click text, with no URL decoding; otherwise the
			// click does nothing.
			if (phone.contains("tel")) {
				StringBuilder string = new StringBuilder(adResponse.getClickHTML());
				int index = string.toString().indexOf('/');
				if(index != -1){
					string.delete(index, index+2);
				}
				Uri uri = Uri.parse(string.toString());
				Intent it = new Intent(Intent.ACTION_DIAL, uri);
				view.getContext().startActivity(it);
				reportConfirm();
				clickable = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same replacement as in handleAdResponse, but the first request runs immediately (delay 0).
	 */
	public final void StartRequeset() {
		refreshTask.cancel();
		refreshTask = new RefreshTimerTask(this);
		getTimer().schedule(refreshTask, 0, view.getInterval());
	}

	final public int getAdID() {
		return adID;
	}

	/**
	 * Uses external storage when it is mounted, otherwise the system root directory.
	 */
	final public String getFilePath() {
		String sDir;
		String sStatus = Environment.getExternalStorageState();

		if (sStatus.equals(Environment.MEDIA_MOUNTED)) {
			sDir = Environment.getExternalStorageDirectory().toString();
		} else {
			sDir = Environment.getRootDirectory().toString();
		}

		return sDir;
	}

	public final RequesetHelper getReqHelper() {
		return reqHelper;
	}

	//跟踪广告模式类型
	public final int getTrackType() {
		return trackType;
	}

	//跟踪展示时间模式
	public final int getTrackTimeType() {
		return trackTimeType;
	}

	public final int getTimes() {
		return times;
	}

	public final void reportConfirm(){
		ConfirmAdMsg reqmsg = buildConfirmMsg();
		reqmsg.setEventType(EventType.CLICK);
		// Sent on a new ConfirmSendThread so the click handler does not wait on the network.
		new ConfirmSendThread(this,reqmsg).start();
	}

	//追踪URL串加入handler处理
	public final void sendTrackMsg(int mType, String msg){
		// The message is queued with what = 1; mType travels under the RECORDINDEX key and the URL
		// under RECORDVAVLUE.
		Message message =  this.messageThread.handler.obtainMessage();
		message.what = 1;
		Bundle bundle = new Bundle();
		bundle.putInt("RECORDINDEX", mType);
		bundle.putString("RECORDVAVLUE", msg);
		message.setData(bundle);
		this.messageThread.handler.sendMessage(message);
	}

	/**
	 * Like sendRecord, but with 500 ms timeouts, and it returns whether HTTP 200 came back instead
	 * of marking a record; with no network name it returns false.
	 */
	public final Boolean sendTrakMsg(String msg) {
		boolean ret = false;
		if (view.getNetWorkName() == null) {
			ret = false;
		} else {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 500);
			HttpConnectionParams.setSoTimeout(params, 500);
			JallaTixUtility.DebugLog("Sendmsg before", msg);
			HttpClient httpClient = new DefaultHttpClient(params);
			try {
				HttpGet httpGet = new HttpGet(msg);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				int rescode = httpResponse.getStatusLine().getStatusCode();
				if (rescode == 200) {
					ret = true;
					JallaTixUtility.DebugLog("SendmsgSuccess", msg);
				}
			} catch (IOException ex) {
				JallaTixUtility.DebugLog("send msg Fail:", ex.toString());
			}
		}
		return ret;
	}

	public final void setAdID(int adID) {
		this.adID = adID;
		// A new ad id always re-enables clicking.
		clickable = true;
	}

	public final synchronized void setCanReqAD(boolean canReqAD) {
		this.canReqAD = canReqAD;
	}

	public final synchronized boolean isCanReqAD() {
		return canReqAD;
	}

	/**
	 * The no-argument Handler constructor binds this static handler to the Looper of the thread
	 * that first loads the class.
	 */
	public static Handler dialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_DIALOG_UPDATE:
				// msg.obj must be an Integer here and a java.io.File for DOWNLOAD_COMPLETE, or the
				// casts throw.
				DownloadUtils.setDialogProgress((Integer) msg.obj);
				break;
			case DOWNLOAD_DIALOG_CLOSE:
				break;
			case DOWNLOAD_NOT_ENOUGH_DIRSPACE:
				break;
			case DOWNLOAD_CANCEL:
				break;
			case DOWNLOAD_COMPLETE:
				DownloadUtils.openFile((java.io.File) msg.obj);
				break;
			case DOWNLOAD_DISCONNECT:
				break;
			}
		}
	};
}
