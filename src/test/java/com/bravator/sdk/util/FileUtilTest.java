/*
 * Robolectric tests of FileUtil's offline ad storage, each repeating its steps with external
 * storage mounted and then removed. saveTwoAds writes ad A1 with two images and ad B2 with one.
 * The tests check that ads load back in order with their images, that saving an empty offline
 * config leaves the earlier one loadable, and that deleting an ad leaves it listed but without
 * images.
 */
package com.bravator.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.bravator.sdk.model.AdvertisementProperties;
import com.bravator.sdk.model.CacheOfflineADs;
import com.bravator.sdk.model.OfflineADs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	private static final String[] STATES = { Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED };
	private final Context context = RuntimeEnvironment.getApplication();

	private static AdvertisementProperties ad(String id, byte[]... images) {
		AdvertisementProperties ad = new AdvertisementProperties(id);
		// The copy into an ArrayList makes the image list resizable, unlike the fixed-size
		// Arrays.asList.
		ad.setImageList(new ArrayList<byte[]>(Arrays.asList(images)));
		return ad;
	}

	private static Set<String> images(AdvertisementProperties ad) {
		// A sorted set of Arrays.toString texts compares images by content and ignores their
		// order; {1,2} and {3} give [1, 2] and [3].
		Set<String> images = new TreeSet<String>();
		for (byte[] image : ad.getImageList()) {
			images.add(Arrays.toString(image));
		}
		return images;
	}

	private void saveTwoAds() {
		CacheOfflineADs ads = new CacheOfflineADs();
		ads.getOfflineADs().add(ad("A1", new byte[] { 1, 2 }, new byte[] { 3 }));
		ads.getOfflineADs().add(ad("B2", new byte[] { 4 }));
		FileUtil.SaveCacheADs(context, ads);
	}

	@Test
	public void savedAdsLoadWithTheirImages() {
		for (String state : STATES) {
			ShadowEnvironment.setExternalStorageState(state);
			saveTwoAds();
			List<AdvertisementProperties> loaded = FileUtil.LoadCacheADs(context).getOfflineADs();
			assertEquals(2, loaded.size());
			assertEquals("A1", loaded.get(0).getAdID());
			assertEquals(new TreeSet<String>(Arrays.asList("[1, 2]", "[3]")), images(loaded.get(0)));
			assertEquals("B2", loaded.get(1).getAdID());
			assertEquals(new TreeSet<String>(Arrays.asList("[4]")), images(loaded.get(1)));
		}
		// After both passes a file named A10.cache exists both in the bravator folder on external
		// storage and in internal file storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "bravator/A10.cache").exists());
		assertTrue(context.getFileStreamPath("A10.cache").exists());
	}

	@Test
	public void offlineConfigRoundTripsAndEmptyConfigKeepsFile() {
		for (String state : STATES) {
			ShadowEnvironment.setExternalStorageState(state);
			OfflineADs config = new OfflineADs();
			config.setAD(new AdvertisementProperties[] { ad("C3"), ad("D4") });
			FileUtil.SaveOfflineConfig(context, config);
			// The empty config saved second must not replace the two ads saved first.
			FileUtil.SaveOfflineConfig(context, new OfflineADs());
			AdvertisementProperties[] loaded = FileUtil.LoadOfflineConfig(context).getAD();
			assertEquals(2, loaded.length);
			assertEquals("C3", loaded[0].getAdID());
			assertEquals("D4", loaded[1].getAdID());
		}
	}

	@Test
	public void deletedAdHasNoImagesOnLoad() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Nothing saved yet, so the card has no cache folder to search.
		FileUtil.DelOfflineAd("A1", context);
		for (String state : STATES) {
			ShadowEnvironment.setExternalStorageState(state);
			saveTwoAds();
			FileUtil.DelOfflineAd("A1", context);
			List<AdvertisementProperties> loaded = FileUtil.LoadCacheADs(context).getOfflineADs();
			// A deleted ad still loads, in first place, but with no images; B2 keeps its one
			// image.
			assertTrue(loaded.get(0).getImageList().isEmpty());
			assertEquals(1, loaded.get(1).getImageList().size());
		}
	}
}
