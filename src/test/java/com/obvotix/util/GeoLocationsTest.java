package com.obvotix.util;

import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.obvotix.AppTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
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
	public void placesAreSavedUpdatedAndRemoved() {
		GeoLocations places = new GeoLocations(context);
		assertTrue(places.getList().isEmpty());
		UUID unknown = UUID.randomUUID();
		UUID home = places.saveLocation(unknown, "Home", 100, 47.6, -122.3);
		assertNotEquals(unknown, home);
		UUID work = places.saveLocation(null, "Work", 250, 47.7, -122.1);
		assertEquals(home, places.saveLocation(home, "House", 150, 47.5, -122.2));

		GeoLocation house = new GeoLocations(context).getGeoLocation(home);
		assertEquals("House 150 47.5 -122.2", house.locationName + " " + house.size + " " + house.latitude + " " + house.longitude);
		assertNull(places.getGeoLocation(unknown));
		List<String> fenceIds = new ArrayList<String>();
		for (Geofence fence : places.startMonitoringFences().getGeofences())
			fenceIds.add(fence.getRequestId());
		assertEquals(Arrays.asList(home.toString(), work.toString()), fenceIds);
		assertEquals(fenceIds, places.getGeoFenceIds());

		places.removeLocation(home);
		assertEquals(Arrays.asList(work.toString()), new GeoLocations(context).getGeoFenceIds());
	}

	@Test
	public void malformedStoredPlacesAreLeftOut() {
		UUID id = UUID.randomUUID();
		Settings.saveLocation(context, "[{'locationId':'" + id + "','locationName':'Home','latitude':1.5,'longitude':2.5,'size':80},"
				+ "{'locationId':'not-a-uuid','locationName':'Bad','latitude':1,'longitude':2,'size':3},"
				+ "{'locationId':'" + UUID.randomUUID() + "','locationName':'No size','latitude':1,'longitude':2}]");
		List<GeoLocation> list = new GeoLocations(context).getList();
		assertEquals(1, list.size());
		assertEquals(id, list.get(0).locationId);
		Settings.saveLocation(context, "{broken");
		assertTrue(new GeoLocations(context).getList().isEmpty());
	}
}
