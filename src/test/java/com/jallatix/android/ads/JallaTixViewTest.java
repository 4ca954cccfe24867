/*
 * Drives a JallaTixView inside a Robolectric activity against the local AdServer, checking ad
 * loading, refresh timing, click handling by action type, APK download, event tracking and the
 * SQLite record store. Before each test the server is reset and the activity gets phone-state
 * permission, a device ID and an active Wi-Fi network. Most tests then go through load, which
 * serves a binary ad, attaches a new view, waits for its check report and drains the main looper.
 * The view field is shared with tearDown, which stops the view's requests after each test. Waits
 * on the server use real sleeps, because the server answers on its own threads.
 */
package com.jallatix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.jallatix.android.ads.msg.SYSTEM_EVENT_ENUM;

import adserver.AdServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class JallaTixViewTest {
	private Activity activity;
	private JallaTixView view;

	@BeforeClass
	public static void startServer() throws Exception {
		// AdServer.start creates the server only when none is stored in the system properties yet,
		// so every test class can call it from its own @BeforeClass.
		AdServer.start();
	}

	@Before
	public void setUp() {
		// Clearing recorded requests, answers and failing or delayed hosts keeps reports still
		// arriving from an earlier test from satisfying this test's awaits.
		AdServer.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is written straight into the framework field, because newInstance takes no
		// name argument.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
	}

	@After
	public void tearDown() {
		if (view != null) {
			view.stopRequest();
		}
	}

	/**
	 * The answer is registered before the view exists so that its first POST already gets the ad.
	 * The awaited check GET carries "check" + adId from the served bytes, which shows the view
	 * parsed the answer; for load(101, ...) the prefix is "GET
	 * trc.adserver.example/trc/M1/1-check101-101-pub1-".
	 */
	private void load(int adId, int actionType, String clickUrl, int trackType, int trackTimeType) throws Exception {
		AdServer.serveJallaTixAd(adId, actionType, clickUrl, trackType, trackTimeType);
		view = new JallaTixView(activity, "pub1");
		activity.setContentView(view);
		assertNotNull(AdServer.await("GET trc.adserver.example/trc/M1/1-check" + adId + "-" + adId + "-pub1-", 5000));
		// Work posted back to the main thread, such as the drawables checked by the tests, only
		// runs when the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsAdAndReportsShow() throws Exception {
		load(101, 1, "http://example.org/page", 0, 0);
		assertTrue(AdServer.requests().contains("POST api.adserver.example/webproxy/default.aspx"));
		assertNotNull(view.clickView.getDrawable());
		assertNotNull(view.logoView.getDrawable());
		// trackTimeType is 0 here, so no load-time report is expected, unlike in
		// trackTimeTypeOneSendsLoadTime.
		assertNull(AdServer.await("GET api.adserver.example/tracktime/", 100));
	}

	@Test
	public void viewWithoutAdAsksAgainEachIntervalWhileAllowed() throws Exception {
		String request = "POST api.adserver.example/webproxy/default.aspx";
		AdServer.serveJallaTixAd(110, 1, "http://example.org/page", 0, 0);
		// The first answer comes after the 1 s timeout, so the view has no ad.
		AdServer.delay("api.adserver.example", 3000);
		view = new JallaTixView(activity, "pub1");
		view.setInterval(10000);
		activity.setContentView(view);
		assertNotNull(AdServer.await(request, 5000));
		// The second ad must come one interval after the first POST; 9500 ms leaves slack below
		// the 10 s interval.
		long first = System.currentTimeMillis();
		// With no ad loaded, a click starts no activity.
		view.clickView.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		AdServer.delay("api.adserver.example", 0);
		// The timer may have started before setInterval, with the default 15 s.
		assertNotNull(AdServer.await("GET trc.adserver.example/trc/M1/1-check110-110-pub1-", 17000));
		assertTrue(System.currentTimeMillis() - first >= 9500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(view.clickView.getDrawable());
		// After stopRequest and a reset, 11 s, which is longer than one 10 s interval, pass with
		// no POST; resumeRequest brings the next one within the same wait.
		view.stopRequest();
		AdServer.reset();
		assertNull(AdServer.await(request, 11000));
		view.resumeRequest();
		assertNotNull(AdServer.await(request, 11000));
	}

	@Test
	public void clickViewsUrlOnceWithinFiveSeconds() throws Exception {
		load(102, 1, "http://example.org/hotel", 0, 0);
		// The first click opens the URL and sends the "2-check" report, where the shown ad sent
		// "1-check".
		view.clickView.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/hotel", intent.getDataString());
		assertNotNull(AdServer.await("GET trc.adserver.example/trc/M1/2-check102-102-pub1-", 5000));
		// A second click at once is ignored; only after the Robolectric clock moves 5 s does a
		// click start an activity again, so the gate follows SystemClock, not real time.
		view.clickView.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		view.clickView.performClick();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * The previous view is stopped first so that only the newest view keeps asking the server;
	 * returns the intent started by one click, or null.
	 */
	private Intent click(int adId, int actionType, String clickUrl) throws Exception {
		if (view != null) {
			view.stopRequest();
		}
		load(adId, actionType, clickUrl, 0, 0);
		view.clickView.performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void clickDialsOrViewsByActionType() throws Exception {
		Intent intent = click(103, 3, "tel://5550100");
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:5550100", intent.getDataString());
		intent = click(111, 1, "tel://5550101");
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:5550101", intent.getDataString());
		intent = click(112, 2, "http://example.org/hotel.html");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/hotel.html", intent.getDataString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void confirmedApkDownloadsAndStartsInstaller() throws Exception {
		// Over 21 MB, so a percentage in int arithmetic would overflow.
		AdServer.answer("api.adserver.example/files/go.apk", new String(new char[22 << 20]));
		load(104, 2, "http://api.adserver.example/files/go.apk", 0, 0);
		view.clickView.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation dialog is titled with the file name taken from the end of the URL.
		assertEquals("go.apk", shadowOf(dialog).getTitle().toString());
		// The click report is sent before the download is confirmed.
		assertNotNull(AdServer.await("GET trc.adserver.example/trc/M1/2-check104-", 5000));
		ShadowStatFs.registerStats(System.getProperty("java.io.tmpdir"), 100000, 100000, 100000);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Intent intent = null;
		// Polls up to 200 × 50 ms = 10 s, idling the looper each round because the download
		// finishes on another thread and starts the installer from a main-thread post.
		for (int i = 0; i < 200 && intent == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue(new File(intent.getData().getPath()).getName().startsWith("go"));
		// The 22 << 20 NUL characters encode to 23,068,672 bytes, and progress must end at exactly
		// 100.
		assertEquals(100, progress.getProgress());
	}

	@Test
	public void latestRecordHasTheHighestId() {
		JallaTixSqliteManager manager = new JallaTixSqliteManager(activity);
		// Ids are inserted out of order: queryRecord returns the row with the highest id, [3, c],
		// not the last inserted, [2, b].
		manager.insertRecord(1, "a");
		manager.insertRecord(3, "c");
		manager.insertRecord(2, "b");
		assertEquals("[3, c]", Arrays.toString(manager.queryRecord()));
	}

	/**
	 * Polls up to 250 × 20 ms (about 5 s) for a tracking GET whose query contains part;
	 * AdServer.await only matches prefixes, and the part sits inside the query.
	 */
	private String awaitTracking(String part) throws Exception {
		for (int i = 0; i < 250; i++) {
			for (String request : AdServer.requests()) {
				if (request.startsWith("GET trc.tracker.example/trc/M4/x.gif?") && request.contains(part)) {
					return request;
				}
			}
			Thread.sleep(20);
		}
		return null;
	}

	private int records() throws Exception {
		// The pause gives the background send and delete time to finish before the stored rows are
		// counted.
		Thread.sleep(200);
		return view.sqliteManager.GetAllRecord().size();
	}

	@Test
	public void tracksEventsAndDeletesSentRecords() throws Exception {
		load(105, 1, "http://example.org/page", 0, 0);
		view.trackCustomerEvent("buy", "cart");
		// A customer event is sent with sE=1 and st=0.
		assertNotNull(awaitTracking("eID=buy&eB=cart&sE=1&st=0&"));
		view.trackSystemEvent(SYSTEM_EVENT_ENUM.AppLaunchingEvent, "main");
		// Launch and terminate 90,500 ms apart are reported as eID=out with st=90, whole seconds.
		ShadowSystemClock.advanceBy(Duration.ofMillis(90500));
		view.trackSystemEvent(SYSTEM_EVENT_ENUM.AppTeminatingEvent, "main");
		assertNotNull(awaitTracking("eID=out&eB=main&sE=3&st=90&"));
		view.trackSystemEvent(SYSTEM_EVENT_ENUM.BackgroundEvent, "other");
		// A background event is sent under its enum name with sE=6.
		assertNotNull(awaitTracking("eID=BackgroundEvent&eB=other&sE=6&st=0&"));
		// Every record that was sent is deleted.
		assertEquals(0, records());
	}

	@Test
	public void failedTrackingIsKeptAndResentAtNextStart() throws Exception {
		load(106, 1, "http://example.org/page", 0, 0);
		// The tracker answers 500, so the attempted event stays stored as one record.
		AdServer.fail("trc.tracker.example");
		view.trackCustomerEvent("kept", "x");
		assertNotNull(awaitTracking("eID=kept"));
		assertEquals(1, records());
		AdServer.reset();
		view.stopRequest();
		// A new view started after a reset resends the kept record and deletes it once it
		// succeeds.
		load(107, 1, "http://example.org/page", 0, 0);
		assertNotNull(awaitTracking("eID=kept"));
		assertEquals(0, records());
	}

	@Test
	public void trackTypeOneStoresNothing() throws Exception {
		// With trackType 1 an event is neither stored nor sent.
		load(108, 1, "http://example.org/page", 1, 0);
		view.trackCustomerEvent("none", "x");
		assertEquals(0, records());
		assertNull(awaitTracking("eID=none"));
	}

	@Test
	public void trackTimeTypeOneSendsLoadTime() throws Exception {
		load(109, 1, "http://example.org/page", 0, 1);
		// trackTimeType 1 makes the view send a load-time GET with TimeType=3.
		assertNotNull(AdServer.await("GET api.adserver.example/tracktime/Default.aspx?TimeType=3&TimeSpace=", 5000));
	}
}
