package com.ixtavia.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewTest {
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
		view = new AdView(activity);
		view.setAdListener(new AdListener() {
			public void onReceiveAd(AdView adView) { events.add("receive"); }
			public void onFailedToReceiveAd(AdView adView) { events.add("fail"); }
		});
		activity.setContentView(view);
		awaitEvents(1);
	}

	/** Runs the main looper until the listener has heard count events, the requests being real. */
	private void awaitEvents(int count) throws Exception {
		for (int i = 0; i < 250 && events.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, events.size());
	}

	private long adRequests() {
		return AdServer.requests().stream().filter(r -> r.startsWith(AD)).count();
	}

	private String adText() {
		return ((AdPayload) view.currentAd).getText().toString();
	}

	@Test
	public void newViewAppliesConfigAndShowsFirstAd() throws Exception {
		place();
		assertTrue(AdServer.requests().contains("GET api.ixtavia.example/config?app=com.example.adsdks"));
		assertTrue(view.ready);
		assertTrue(view.hasAd());
		assertEquals("[receive]", events.toString());
		assertEquals("Ad one", adText());
		assertEquals(View.VISIBLE, view.currentAd.getVisibility());
		assertEquals(view, view.currentAd.getParent());
	}

	@Test
	public void failingServerIsReported() throws Exception {
		AdServer.fail("api.ixtavia.example");
		place();
		assertEquals("[fail]", events.toString());
		assertFalse(view.hasAd());
	}

	@Test
	public void serverIntervalRefreshesAndFlipsWhileVisible() throws Exception {
		AdServer.answer("api.ixtavia.example/config", "{\"refresh\":20,\"override\":1}");
		place();
		assertEquals(20, view.getRequestInterval());
		AdServer.answer("api.ixtavia.example/ad", "{\"text\":\"Ad two\",\"url\":\"http://example.org/two\"}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		awaitEvents(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Ad two", adText());
		assertEquals(1, view.getChildCount());
		view.setVisibility(View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, adRequests());
	}

	@Test
	public void detachedViewStopsRefreshing() throws Exception {
		AdServer.answer("api.ixtavia.example/config", "{\"refresh\":20,\"override\":1}");
		place();
		activity.setContentView(new View(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(AdServer.requests().toString(), 1, adRequests());
	}

	@Test
	public void requestFreshAdFollowsItsRules() throws Exception {
		view = new AdView(activity);
		view.requestFreshAd();
		assertFalse(view.requesting);
		activity.setContentView(view);
		events.clear();
		view.setAdListener(new AdListener() {
			public void onReceiveAd(AdView adView) { events.add("receive"); }
			public void onFailedToReceiveAd(AdView adView) { events.add("fail"); }
		});
		awaitEvents(1);
		assertEquals(1, adRequests());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		view.requestFreshAd();
		assertFalse(view.requesting);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		view.setRequestInterval(30);
		view.requestFreshAd();
		assertFalse(view.requesting);
		view.setRequestInterval(0);
		view.requestFreshAd();
		awaitEvents(2);
		assertEquals(2, adRequests());
	}

	@Test
	public void loadFalseAsksForTestAds() throws Exception {
		place();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		view.load(false);
		awaitEvents(2);
		assertTrue(AdServer.requests().contains(AD + "1"));
	}

	private int barColor() {
		return ((BitmapDrawable) view.currentAd.getBackground()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void colorsDrawTheAd() throws Exception {
		place();
		assertEquals(Color.WHITE, ((AdPayload) view.currentAd).getCurrentTextColor());
		assertEquals(Color.BLACK, barColor());
		view.setTextColor(Color.RED);
		view.setBackgroundColor(Color.BLUE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		view.requestFreshAd();
		awaitEvents(2);
		assertEquals(Color.RED, ((AdPayload) view.currentAd).getCurrentTextColor());
		assertEquals(Color.BLUE, barColor());
	}

	@Test
	public void serverOverridesColors() throws Exception {
		AdServer.answer("api.ixtavia.example/config", "{\"textColor\":\"00ff00\",\"backgroundColor\":\"112233\",\"override\":1}");
		place();
		assertEquals(Color.GREEN, ((AdPayload) view.currentAd).getCurrentTextColor());
		assertEquals(0xff112233, barColor());
	}
}
