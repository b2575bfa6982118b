/*
 * Checks GeoLocations against its stored places: saving under an unknown id makes a new id, while
 * saving under a known id updates that place. Entries that cannot be read are dropped, and with no
 * saved place no fence request is built.
 */
package com.obvotix.util;

import android.content.Context;

import com.obvotix.AppTestRunner;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class GeoLocationsTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void anUnknownIdGetsAFreshOneAndAKnownIdIsUpdatedInPlace() {
		GeoLocations places = new GeoLocations(context);
		UUID unknown = UUID.randomUUID();
		// saveLocation returns the id the place is stored under; a random id it has never seen is
		// replaced by a new one.
		UUID home = places.saveLocation(unknown, "Home", 100, 47.6, -122.3);
		assertNotEquals(unknown, home);
		assertEquals(home, places.saveLocation(home, "House", 150, 47.5, -122.2));

		// A fresh GeoLocations reads the place back, so the update must have been written to
		// storage and not only held in memory.
		GeoLocation house = new GeoLocations(context).getGeoLocation(home);
		assertEquals("House 150 47.5 -122.2", house.locationName + " " + house.size + " " + house.latitude + " " + house.longitude);
		assertEquals(1, places.getList().size());
		assertNull(places.getGeoLocation(unknown));
	}

	@Test
	public void malformedStoredPlacesAreLeftOut() {
		UUID id = UUID.randomUUID();
		// The second entry's id is not a UUID and the third has no size, so only the first entry
		// may survive.
		Settings.saveLocation(context, "[{'locationId':'" + id + "','locationName':'Home','latitude':1.5,'longitude':2.5,'size':80},"
				+ "{'locationId':'not-a-uuid','locationName':'Bad','latitude':1,'longitude':2,'size':3},"
				+ "{'locationId':'" + UUID.randomUUID() + "','locationName':'No size','latitude':1,'longitude':2}]");
		List<GeoLocation> list = new GeoLocations(context).getList();
		assertEquals(1, list.size());
		assertEquals(id, list.get(0).locationId);
		// Text that is not a readable list gives an empty list rather than an exception.
		Settings.saveLocation(context, "{broken");
		assertTrue(new GeoLocations(context).getList().isEmpty());
	}

	@Test
	public void noSavedPlaceGivesNoFenceRequest() {
		assertNull(new GeoLocations(context).startMonitoringFences());
	}
}
