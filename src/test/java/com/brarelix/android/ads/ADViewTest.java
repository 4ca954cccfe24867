/*
 * Robolectric tests of ADView against a local AdServer, with real requests running on other
 * threads while the test idles the main looper. setUp answers a two-ad list, sets publish id P7
 * and a refresh interval of 1, and records listener callbacks and state codes, as "state" plus
 * what, in one ordered list. Each test shows the view in a visible window and then polls that list
 * or the server's request log; tearDown hides a window that is still shown.
 */
package com.brarelix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
public class ADViewTest {
	/**
	 * Callback names in arrival order; tests check order, the last entry, or how many times a name
	 * occurs.
	 */
	private final List<String> events = new ArrayList<String>();
	private ActivityController<Activity> controller;
	private ADView view;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves the whole class; setUp resets it before each test and answers again.
		AdServer.start();
	}

	@Before
	public void setUp() {
		AdServer.reset();
		// Default list: two ads, each with an image, a click link and a report URL that the click
		// test waits for.
		AdServer.answer("api.brarelix.example/ads", "{\"ads\":["
				+ "{\"image\":\"http://api.brarelix.example/banner.png\",\"link\":\"http://example.org/a\",\"report\":\"http://api.brarelix.example/report?ad=a\"},"
				+ "{\"image\":\"http://api.brarelix.example/logo.png\",\"link\":\"http://example.org/b\",\"report\":\"http://api.brarelix.example/report?ad=b\"}]}");
		ADView.setPublishId("P7");
		controller = Robolectric.buildActivity(Activity.class);
		view = new ADView(controller.get());
		view.setFreshInterval(1);
		view.setAdStatusListener(new AdStatusListener() {
			public void onRefreshAd() { events.add("refresh"); }
			public void onFail() { events.add("fail"); }
			public void onClick() { events.add("click"); }
			public void onReceiveAd() { events.add("receive"); }
		});
		// Bound to the main looper, so state codes are recorded only when a test idles it.
		view.setStateHander(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) { events.add("state" + msg.what); }
		});
	}

	/** The activity goes away: its window is hidden, which stops the view's refreshes. */
	@After
	public void tearDown() {
		if (view.getWindowVisibility() == View.VISIBLE) {
			setWindowVisible(false);
		}
	}

	private void place() {
		// setup() runs the activity lifecycle first; the view is then made content and the window
		// shown, which is where fetching is expected to begin.
		controller.setup().get().setContentView(view);
		setWindowVisible(true);
	}

	/** The window manager shows or hides the activity's window. */
	private void setWindowVisible(boolean visible) {
		// Delivers the visibility change through the view root as the window manager would; idling
		// then runs whatever that posts.
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(String event, int count) throws Exception {
		// Up to 250 rounds of 20 ms, about 5 s, idling the looper so callbacks posted from worker
		// threads run; a timeout prints the list.
		for (int i = 0; i < 250 && events.stream().filter(event::equals).count() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(events.toString(), events.stream().filter(event::equals).count() >= count);
	}

	/**
	 * Lets the framework's ViewAnimator run: Robolectric's own shadow keeps a child index that
	 * removeAllViews doesn't reset, so it reports another child than a device shows.
	 */
	@Implements(ViewAnimator.class)
	public static class FrameworkViewAnimator extends ShadowViewGroup {
	}

	/** The one banner that the animator shows, as a device draws it: its only visible child. */
	private ImageView visibleAd() {
		// Null while nothing is visible; the assertNull inside fails as soon as a second visible
		// child is found.
		ImageView shown = null;
		for (int i = 0; i < view.viewAnimator.getChildCount(); i++) {
			View child = view.viewAnimator.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				assertNull(shown);
				shown = (ImageView) child;
			}
		}
		return shown;
	}

	@Test
	@Config(shadows = FrameworkViewAnimator.class)
	public void rotatesBannersWhileWindowIsVisible() throws Exception {
		AdServer.answer("api.brarelix.example/ads", "{\"ads\":["
				+ "{\"image\":\"http://api.brarelix.example/banner.png\",\"link\":\"http://example.org/a\"},"
				+ "{\"image\":\"http://api.brarelix.example/logo.png\",\"link\":\"http://example.org/b\"},"
				+ "{\"image\":\"http://api.brarelix.example/square.png\",\"link\":\"http://example.org/c\"}]}");
		view.setFreshInterval(2);
		place();
		// Each ad on show: its image's width, and how often the list had been fetched by then.
		List<String> shown = new ArrayList<String>();
		ImageView last = null;
		// Up to 1000 rounds of 20 ms, about 20 seconds, stopping at seven entries; an ad counts
		// only when a different ImageView object becomes visible.
		for (int i = 0; i < 1000 && shown.size() < 7; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			ImageView now = visibleAd();
			if (now != null && now != last) {
				shown.add(((BitmapDrawable) now.getDrawable()).getBitmap().getWidth() + "/" + AdServer.requests()
						.stream().filter("GET api.brarelix.example/ads?pid=P7"::equals).count());
				last = now;
			}
		}
		// Widths 320, 16 and 48 follow the three images in list order; after the third, the list
		// is fetched again, so 320/2 is the first ad shown after the second fetch.
		assertEquals("[320/1, 16/1, 48/1, 320/2, 16/2, 48/2, 320/3]", shown.toString());
		assertNull(view.getError());
		setWindowVisible(false);
		// Showing the window gives state1 first, and hiding it gives state0 last.
		assertEquals("state1", events.get(0));
		assertEquals("state0", events.get(events.size() - 1));
	}

	@Test
	public void failedFetchCallsOnFail() throws Exception {
		AdServer.fail("api.brarelix.example");
		place();
		await("fail", 1);
		// getError is expected to mention 500 from the failed response.
		assertTrue(view.getError().contains("500"));
		assertFalse(events.contains("receive"));
	}

	@Test
	public void clickOpensLinkAndReports() throws Exception {
		place();
		await("receive", 1);
		// Either ad may be current when receive arrives, so the checks below accept any
		// example.org link and any report?ad= request.
		View current = view.viewAnimator.getCurrentView();
		current.performClick();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("http://example.org/"));
		assertEquals("[click]", events.subList(events.size() - 1, events.size()).toString());
		// Reporting runs apart from the click, so the test waits up to 5000 ms for it.
		assertNotNull(AdServer.await("GET api.brarelix.example/report?ad=", 5000));
	}

	@Test
	public void fullScreenAdShowsOverActivityUntilClosed() throws Exception {
		AdServer.answer("api.brarelix.example/fullscreen", "{\"url\":\"http://api.brarelix.example/banner.png\","
				+ "\"reporturl\":\"http://api.brarelix.example/shown?pid=P7\",\"showtime\":\"6\",\"width\":200,\"height\":100}");
		final List<Boolean> closes = new ArrayList<Boolean>();
		view.setFullScreenAdCloseListener(closes::add);
		view.setShowCloseButton(true);
		place();
		ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
		int children = decor.getChildCount();
		view.showFullScreenAd();
		// The ad is added as one more child of the decor view, and the window gets the full-screen
		// flag.
		assertEquals(children + 1, decor.getChildCount());
		assertNotNull(view.fullScreenView);
		assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// By the time showFullScreenAd returns, the close listener has been called once, with
		// true.
		assertEquals("[true]", closes.toString());
		assertNotNull(AdServer.await("GET api.brarelix.example/shown?pid=P7", 5000));
		((ViewGroup) view.fullScreenView).getChildAt(1).performClick();
		// Child 1, clicked just above, is expected to close the ad once the looper idles: the
		// decor child goes, fullScreenView is cleared and the full-screen flag is removed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(children, decor.getChildCount());
		assertNull(view.fullScreenView);
		assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * fullScreenShowing allows one full-screen ad a process: instrumenting the package gives this
	 * test a Robolectric sandbox of its own, as a new app process would be.
	 */
	@Test
	@Config(instrumentedPackages = "com.brarelix.android.ads")
	public void fullScreenAdClosesAfterAtLeastFiveSeconds() throws Exception {
		// Sets showtime 2 and an empty report URL; the test expects the ad to stay past 4.8 s and
		// go before 6.5 s, so a showtime below five is held to about five seconds.
		AdServer.answer("api.brarelix.example/fullscreen", "{\"url\":\"http://api.brarelix.example/banner.png\","
				+ "\"reporturl\":\"\",\"showtime\":\"2\",\"width\":200,\"height\":100}");
		place();
		ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
		int children = decor.getChildCount();
		long start = System.currentTimeMillis();
		view.showFullScreenAd();
		assertEquals(children + 1, decor.getChildCount());
		assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Sleeps until 4.8 s after the start, minus time already spent; Math.max keeps the sleep
		// from going negative.
		Thread.sleep(Math.max(0, 4800 - (System.currentTimeMillis() - start)));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(view.fullScreenView);
		while (view.fullScreenView != null && System.currentTimeMillis() - start < 7000) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(view.fullScreenView);
		assertTrue(System.currentTimeMillis() - start < 6500);
		assertEquals(children, decor.getChildCount());
		assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void xmlAttributesConfigureView() throws Exception {
		Activity activity = controller.get();
		int layout = activity.getResources().getIdentifier("brarelix_adview", "layout", activity.getPackageName());
		ADView configured = (ADView) LayoutInflater.from(activity).inflate(layout, null);
		// The layout's attributes give an opaque green background, fading off, an interval of 30
		// and the close button on.
		assertEquals(0xff00ff00, ((ColorDrawable) configured.getBackground()).getColor());
		assertFalse(configured.getFadeImage());
		assertEquals(30, configured.getFreshInterval());
		assertTrue(configured.getShowCloseButton());
	}
}
