/*
 * Checks the PACKAGE_ADDED receiver that the manifest registers. When the new package is linked to
 * an ad in AdView.adMap, the receiver launches that package's launcher activity in a new task and
 * removes the map entry. While AdView.installTracking is on, it also reports the install to
 * AdServer. setUp gives the package manager a launcher activity for org.example.game and resets
 * the static map and flag, since their values would otherwise carry over between tests.
 */
package com.solretix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import adserver.AdServer;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ReciveInstallPackageTest {
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		AdServer.start();
	}

	@Before
	public void setUp() {
		AdServer.reset();
		app = RuntimeEnvironment.getApplication();
		// The MAIN/LAUNCHER filter is what lets the receiver resolve the package's launch
		// activity.
		ComponentName main = new ComponentName("org.example.game", "org.example.game.Main");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		AdView.adMap.clear();
		AdView.installTracking = true;
	}

	/** Delivers PACKAGE_ADDED to the receiver that the manifest registers for it. */
	private void deliverPackageAdded(String packageName) {
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
		// Exactly one receiver must match, which also checks the manifest registration.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app, intent);
	}

	/**
	 * Polls up to 100 × 20 ms, since the activity may be started off the test thread; returns null
	 * if none starts.
	 */
	private Intent awaitStartedActivity() throws Exception {
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(20);
			started = shadowOf(app).getNextStartedActivity();
		}
		return started;
	}

	@Test
	public void adInstallOpensAppAndReports() throws Exception {
		AdView.adMap.put("org.example.game", "ad-7");
		deliverPackageAdded("org.example.game");
		Intent started = awaitStartedActivity();
		assertEquals("org.example.game.Main", started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(AdView.adMap.containsKey("org.example.game"));
		// The report names the installed package in pkg.
		assertNotNull(AdServer.await("GET api.solretix.example/install?pkg=org.example.game&app=com.example.adsdks", 5000));
	}

	@Test
	public void installWithoutTrackingIsNotReported() throws Exception {
		AdView.installTracking = false;
		AdView.adMap.put("org.example.game", "ad-7");
		deliverPackageAdded("org.example.game");
		assertNotNull(awaitStartedActivity());
		// The app is still opened, but nothing reaches the server within 300 ms.
		assertNull(AdServer.await("GET api.solretix.example/", 300));
	}

	@Test
	public void otherInstallIsIgnored() throws Exception {
		// A package that is not in adMap starts nothing and reports nothing; awaitStartedActivity
		// waits its full 2 s here.
		deliverPackageAdded("org.example.game");
		assertNull(awaitStartedActivity());
		assertNull(AdServer.await("GET api.solretix.example/", 300));
	}
}
