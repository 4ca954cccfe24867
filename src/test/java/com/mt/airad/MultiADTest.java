/*
 * Runs the MultiAD activity in Robolectric with an intent holding adID and, optionally, adURL. The
 * tests drive its web view through the shadow's clients and check two things: the message codes
 * that reach the handler given to AirAD, and the reports that reach the local AdServer. Each setUp
 * builds a new AirAD with a main-looper handler that appends every msg.what to messages, so a test
 * compares the whole sequence as one string.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import adserver.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MultiADTest {
	private static final String PAGE = "http://api.airad.example/page/42.html";
	/**
	 * JUnit makes a new instance per test, so the list starts empty each time.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();

	@BeforeClass
	public static void startServer() throws Exception {
		AdServer.start();
	}

	@Before
	public void setUp() {
		AdServer.reset();
		// Only the handler matters here; the AirAD instance is not kept.
		new AirAD(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
	}

	/**
	 * A null adURL leaves the extra out entirely; idling after setup lets the first message
	 * arrive.
	 */
	private ActivityController<MultiAD> start(String adURL) {
		Intent intent = new Intent().putExtra("adID", "42");
		if (adURL != null) {
			intent.putExtra("adURL", adURL);
		}
		ActivityController<MultiAD> controller = Robolectric.buildActivity(MultiAD.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void loadsPageAndReportsShownWhenFinished() throws Exception {
		MultiAD activity = start(PAGE).get();
		ShadowWebView web = shadowOf(activity.webView);
		assertEquals(PAGE, web.getLastLoadedUrl());
		// Code 9 arrives at start, and 11 only after onPageFinished and an idle.
		assertEquals("[9]", messages.toString());
		web.getWebViewClient().onPageStarted(activity.webView, PAGE, null);
		assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
		web.getWebChromeClient().onProgressChanged(activity.webView, 60);
		assertEquals(60, activity.progressBar.getProgress());
		web.getWebViewClient().onPageFinished(activity.webView, PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[9, 11]", messages.toString());
		assertTrue(activity.loaded);
		// The show report uses the adID extra, 42.
		assertNotNull(AdServer.await("GET api.airad.example/show?id=42", 5000));
	}

	@Test
	public void closeButtonAfterSlideInClosesAndReleasesManager() throws Exception {
		ActivityController<MultiAD> controller = start(PAGE);
		MultiAD activity = controller.get();
		// The close button becomes visible, with an image, only after 1 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, activity.closeAd.getVisibility());
		assertNotNull(activity.closeAd.getDrawable());
		activity.closeAd.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[9, 12]", messages.toString());
		assertTrue(activity.isFinishing());
		AdManager manager = activity.adManager;
		// After the activity is destroyed, getInstance returns a different manager object than the
		// one it held.
		controller.pause().stop().destroy();
		assertNotSame(manager, AdManager.getInstance());
	}

	@Test
	public void backClosesThePage() throws Exception {
		MultiAD activity = start(PAGE).get();
		// onKeyDown returns true for back, and the result matches the close button: code 12 and a
		// finishing activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[9, 12]", messages.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadLinkViewsUrlAndReportsInstall() throws Exception {
		MultiAD activity = start(PAGE).get();
		// A download opens the URL with ACTION_VIEW and sends the install report for ad 42.
		shadowOf(activity.webView).getDownloadListener().onDownloadStart("http://example.org/app.apk", "agent",
				"", "application/vnd.android.package-archive", 100);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/app.apk", intent.getDataString());
		assertNotNull(AdServer.await("GET api.airad.example/install?id=42", 5000));
	}

	@Test
	public void missingUrlFinishesAtOnce() throws Exception {
		// Without adURL the activity finishes during setup, sends no message and makes no request
		// within 300 ms.
		MultiAD activity = start(null).get();
		assertTrue(activity.isFinishing());
		assertEquals("[]", messages.toString());
		assertNull(AdServer.await("GET api.airad.example/", 300));
	}
}
