/*
 * Robolectric tests of AdView against a local AdServer, with native graphics so drawn bitmaps can
 * be read pixel by pixel. setUp answers the ad path with "Ad one", turns test mode off and builds
 * a resumed activity; place attaches a view with a listener and waits for its first event. Tests
 * advance the main looper's clock with idleFor to pass refresh intervals, and count ad requests in
 * the server's log.
 */
package com.ixtavia.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewTest {
	/**
	 * Prefix of every ad request, whatever the test value; loadFalseAsksForTestAds expects it
	 * followed by 1.
	 */
	private static final String AD = "GET api.ixtavia.example/ad?app=com.example.adsdks&test=";
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private AdView view;

	@BeforeClass
	public static void startServer() throws Exception {
		AdServer.start();
	}

	@Before
	public void setUp() {
		AdServer.reset();
		AdServer.answer("api.ixtavia.example/ad", "{\"text\":\"Ad one\",\"url\":\"http://example.org/one\"}");
		AdManager.setTest(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void place() throws Exception {
		place(new AdView(activity));
	}

	private void place(AdView adView) throws Exception {
		view = adView;
		view.setAdListener(new AdListener() {
			public void onReceiveAd(AdView adView) { events.add("receive"); }
			public void onFailedToReceiveAd(AdView adView) { events.add("fail"); }
		});
		activity.setContentView(view);
		// Each place call expects exactly one event, receive or fail, from the first fetch.
		awaitEvents(1);
	}

	/** Runs the main looper until the listener has heard count events, the requests being real. */
	private void awaitEvents(int count) throws Exception {
		for (int i = 0; i < 250 && events.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Equality, not at least, so an extra event fails too.
		assertEquals(count, events.size());
	}

	private long adRequests() {
		return AdServer.requests().stream().filter(r -> r.startsWith(AD)).count();
	}

	/** Runs the main looper a minute on, then waits for a refresh request that may still be on its way. */
	private void assertNoRequestWithinAMinute(long requests) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Thread.sleep(1000);
		// The whole request log is the failure message.
		assertEquals(AdServer.requests().toString(), requests, adRequests());
	}

	private String adText() {
		return ((AdPayload) view.currentAd).getText().toString();
	}

	@Test
	public void newViewAppliesConfigAndShowsFirstAd() throws Exception {
		place();
		// The config request is expected to have been made by the first event.
		assertTrue(AdServer.requests().contains("GET api.ixtavia.example/config?app=com.example.adsdks"));
		assertTrue(view.ready);
		assertTrue(view.hasAd());
		assertEquals("[receive]", events.toString());
		assertEquals("Ad one", adText());
		assertEquals(View.VISIBLE, view.currentAd.getVisibility());
		assertEquals(view, view.currentAd.getParent());
		view.currentAd.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/one", intent.getDataString());
	}

	@Test
	public void failingServerIsReported() throws Exception {
		AdServer.fail("api.ixtavia.example");
		place();
		assertEquals("[fail]", events.toString());
		assertFalse(view.hasAd());
	}

	@Test
	public void xmlIntervalRefreshesAndFlipsWhileVisible() throws Exception {
		AdServer.answer("api.ixtavia.example/config", "{\"refresh\":40}");
		int layout = activity.getResources().getIdentifier("ixtavia_adview", "layout", activity.getPackageName());
		place((AdView) LayoutInflater.from(activity).inflate(layout, null));
		// Expects 20 though the server's config said 40 without an override flag.
		assertEquals(20, view.getRequestInterval());
		AdServer.answer("api.ixtavia.example/ad", "{\"text\":\"Ad two\",\"url\":\"http://example.org/two\"}");
		// Advancing 20 s reaches the refresh, which fetches Ad two; 2 more seconds let the swap
		// settle to a single child.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		awaitEvents(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Ad two", adText());
		assertEquals(1, view.getChildCount());
		view.setVisibility(View.GONE);
		// Once GONE, a further minute brings no request beyond the two.
		assertNoRequestWithinAMinute(2);
	}

	@Test
	public void detachedViewStopsRefreshing() throws Exception {
		AdServer.answer("api.ixtavia.example/config", "{\"refresh\":20,\"override\":1}");
		place();
		assertEquals(20, view.getRequestInterval());
		activity.setContentView(new View(activity));
		// Robolectric draws no frames, and the replaced view, faded in, stays a disappearing child
		// until a frame draws it. A frame, drawn as a device draws it, ends its fade and detaches it.
		View decor = activity.getWindow().getDecorView();
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		assertFalse(view.isAttachedToWindow());
		// Detached, the view stays at its one first request.
		assertNoRequestWithinAMinute(1);
	}

	@Test
	public void requestFreshAdFollowsItsRules() throws Exception {
		view = new AdView(activity);
		view.setRequestInterval(30);
		// Before the view is attached, the request doesn't start.
		view.requestFreshAd();
		assertFalse(view.requesting);
		place(view);
		assertEquals(1, adRequests());
		// Interval 30: a manual request 16 s after the first is refused. Interval 0: the same call
		// goes out and is the second fetch. 5 s later a request is refused again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		view.requestFreshAd();
		assertFalse(view.requesting);
		view.setRequestInterval(0);
		view.requestFreshAd();
		awaitEvents(2);
		assertEquals(2, adRequests());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		view.requestFreshAd();
		assertFalse(view.requesting);
	}

	@Test
	public void loadFalseAsksForTestAds() throws Exception {
		place();
		// Advances 16 s first, as colorsDrawTheAd does, so the manual load comes well after the
		// first fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		view.load(false);
		awaitEvents(2);
		assertTrue(AdServer.requests().contains(AD + "1"));
	}

	private int barColor() {
		// Pixel (0, 0) of the background bitmap is taken as the bar color.
		return ((BitmapDrawable) view.currentAd.getBackground()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void colorsDrawTheAd() throws Exception {
		place();
		assertEquals(Color.WHITE, ((AdPayload) view.currentAd).getCurrentTextColor());
		// Defaults: white text on a black bar.
		assertEquals(Color.BLACK, barColor());
		view.setTextColor(Color.RED);
		view.setBackgroundColor(Color.BLUE);
		// The new colors are checked on the next ad fetched, 16 s on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		view.requestFreshAd();
		awaitEvents(2);
		assertEquals(Color.RED, ((AdPayload) view.currentAd).getCurrentTextColor());
		assertEquals(Color.BLUE, barColor());
	}

	@Test
	public void serverOverridesColors() throws Exception {
		// override 1 makes the server's colors apply; six-digit hex carries no alpha, so 112233 is
		// read as opaque 0xff112233.
		AdServer.answer("api.ixtavia.example/config", "{\"textColor\":\"00ff00\",\"backgroundColor\":\"112233\",\"override\":1}");
		place();
		assertEquals(Color.GREEN, ((AdPayload) view.currentAd).getCurrentTextColor());
		assertEquals(0xff112233, barColor());
	}
}
