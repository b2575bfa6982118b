/*
 * Checks round trips through Settings: favourite flags kept by device id, scene widget ids, panel
 * shortcuts that count as unset without a type, and unique ids that are made on first use and then
 * kept.
 */
package com.obvotix.util;

import android.content.Context;

import com.obvotix.AppTestRunner;
import com.obvotix.ha.HaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class SettingsTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void favoritesStoreOnlyFavoriteDevices() {
		HaDevice device = new HaDevice();
		device.setDeviceId("7");
		// The flag is stored by device id, not on the object, so a second HaDevice with id 7 reads
		// it back.
		device.setIsFavorite(context, true);
		HaDevice again = new HaDevice();
		again.setDeviceId("7");
		assertTrue(again.isFavorite(context));
		Settings.setFavoriteDevice(context, "7", false);
		assertFalse(Settings.getIsFavorite(context, "7"));
		// Clearing a favourite removes the "7fav" key from APP_PREFS rather than storing false.
		assertFalse(context.getSharedPreferences(Settings.APP_PREFS, Context.MODE_PRIVATE).contains("7fav"));
	}

	@Test
	public void sceneWidgetIdsRoundTrip() {
		// With nothing saved the result is an empty array, not null.
		assertArrayEquals(new int[0], Settings.getSceneAppWidgetIds(context));
		Settings.saveSceneAppWidgetIds(context, new int[] {3, 17, 250});
		assertArrayEquals(new int[] {3, 17, 250}, Settings.getSceneAppWidgetIds(context));
		// Saving an empty array must replace the earlier ids, not leave them behind.
		Settings.saveSceneAppWidgetIds(context, new int[0]);
		assertArrayEquals(new int[0], Settings.getSceneAppWidgetIds(context));
	}

	@Test
	public void shortCutWithoutTypeIsUnset() {
		assertNull(Settings.getShortCut(context, 5));
		// An empty type leaves slot 5 unset even though a title and id are given.
		Settings.setShortCut(context, 5, "", "Lamp", "101");
		assertNull(Settings.getShortCut(context, 5));
		Settings.setShortCut(context, 5, PanelShortCut.TYPE_DEVICE_SHORTCUT, "Lamp", "101");
		PanelShortCut shortCut = Settings.getShortCut(context, 5);
		assertEquals("device Lamp 101", shortCut.shortCutType + " " + shortCut.shortCutTitle + " " + shortCut.shortCutId);
	}

	@Test
	public void uniqueIdsAreMadeOnceAndKept() {
		String phoneId = Settings.getUniquePhoneId(context);
		String uniqueId = Settings.getUniqueId(context);
		// 36 characters is the length of a UUID in its standard text form.
		assertEquals(36, phoneId.length());
		assertNotEquals(phoneId, uniqueId);
		// Later calls return the stored ids rather than making new ones.
		assertEquals(phoneId, Settings.getUniquePhoneId(context));
		assertEquals(uniqueId, Settings.getUniqueId(context));
	}
}
