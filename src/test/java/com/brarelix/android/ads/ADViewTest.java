package com.brarelix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ADViewTest {
	private final List<String> events = new ArrayList<String>();
	private ActivityController<Activity> controller;
	private ADView view;

	@BeforeClass
	public static void startServer() throws Exception {
		AdServer.start();
	}

	@Before
	public void setUp() {
		AdServer.reset();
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
		view.setStateHander(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) { events.add("state" + msg.what); }
		});
	}

	private void place() {
		controller.setup().get().setContentView(view);
		setWindowVisible(true);
	}

	/** The window manager shows or hides the activity's window. */
	private void setWindowVisible(boolean visible) {
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(String event, int count) throws Exception {
		for (int i = 0; i < 250 && events.stream().filter(event::equals).count() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(events.toString(), events.stream().filter(event::equals).count() >= count);
	}

	@Test
	public void rotatesBannersWhileWindowIsVisible() throws Exception {
		place();
		await("receive", 2);
		await("refresh", 2);
		assertTrue(AdServer.requests().contains("GET api.brarelix.example/ads?pid=P7"));
		assertTrue(view.viewAnimator.getChildCount() >= 2);
		assertTrue(view.viewAnimator.getCurrentView() instanceof AdItem);
		assertNull(view.getError());
		setWindowVisible(false);
		assertEquals("state1", events.get(0));
		assertEquals("state0", events.get(events.size() - 1));
	}

	@Test
	public void failedFetchCallsOnFail() throws Exception {
		AdServer.fail("api.brarelix.example");
		place();
		await("fail", 1);
		assertTrue(view.getError().contains("500"));
		assertFalse(events.contains("receive"));
	}

	@Test
	public void clickOpensLinkAndReports() throws Exception {
		place();
		await("receive", 1);
		View current = view.viewAnimator.getCurrentView();
		current.performClick();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("http://example.org/"));
		assertEquals("[click]", events.subList(events.size() - 1, events.size()).toString());
		assertNotNull(AdServer.await("GET api.brarelix.example/report?ad=", 5000));
	}

	@Test
	public void fullScreenAdShowsOverActivityUntilClosed() throws Exception {
		AdServer.answer("api.brarelix.example/fullscreen", "{\"url\":\"http://api.brarelix.example/banner.png\","
				+ "\"reporturl\":\"http://api.brarelix.example/shown?pid=P7\",\"showtime\":\"6\",\"width\":200,\"height\":100}");
		final List<Boolean> closes = new ArrayList<Boolean>();
		view.setFullScreenAdCloseListener(closes::add);
		place();
		ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
		int children = decor.getChildCount();
		view.showFullScreenAd();
		assertEquals(children + 1, decor.getChildCount());
		assertNotNull(view.fullScreenView);
		assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(Boolean.TRUE, closes.get(0));
		assertNotNull(AdServer.await("GET api.brarelix.example/shown?pid=P7", 5000));
		((ViewGroup) view.fullScreenView).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(children, decor.getChildCount());
		assertNull(view.fullScreenView);
		assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void xmlAttributesConfigureView() throws Exception {
		Activity activity = controller.get();
		int layout = activity.getResources().getIdentifier("brarelix_adview", "layout", activity.getPackageName());
		ADView configured = (ADView) LayoutInflater.from(activity).inflate(layout, null);
		assertEquals(0xff00ff00, ((ColorDrawable) configured.getBackground()).getColor());
		assertFalse(configured.getFadeImage());
		assertEquals(30, configured.getFreshInterval());
		assertTrue(configured.getShowCloseButton());
	}
}
