package com.obvotix.service;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.obvotix.AppTestRunner;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.GeoLocationListAdapter;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.GeoLocations;
import com.obvotix.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class GeofenceTransitionsIntentServiceTest extends StandInRun {

	@Test
	public void savedPlacesReachTheServerAndAnExitIsReportedButADwellIsNot() throws Exception {
		startMain();
		Context app = RuntimeEnvironment.getApplication();
		GeoLocations places = new GeoLocations(app);
		UUID home = places.saveLocation(null, "Home", 100, 47.61, -122.33);
		UUID office = places.saveLocation(null, "Office", 250, 47.62, -122.35);
		places.removeLocation(places.saveLocation(null, "Gym", 50, 47.7, -122.4));

		GeoLocationListAdapter adapter = new GeoLocationListAdapter(app, new GeoLocations(app));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((TextView) adapter.getView(i, null, new ListView(app)).findViewById(R.id.tvLocationName)).getText().toString());
		assertEquals(Arrays.asList("Home", "Office"), names);
		List<String> fenceIds = new ArrayList<String>();
		for (Geofence fence : new GeoLocations(app).startMonitoringFences().getGeofences())
			fenceIds.add(fence.getRequestId());
		assertEquals(Arrays.asList(home.toString(), office.toString()), fenceIds);

		ConnectionFactory.manager.sendGeoLocations();
		assertTrue(received("recordGeofences"));
		JSONArray recorded = new JSONObject(lastReceived("recordGeofences")).getJSONArray("locations");
		assertEquals(2, recorded.length());
		assertEquals("Office", recorded.getJSONObject(1).getString("locationName"));

		transition(Geofence.GEOFENCE_TRANSITION_DWELL, home);
		transition(Geofence.GEOFENCE_TRANSITION_EXIT, office);
		assertTrue(received("geoEvent"));
		waitFor(() -> false, 500);
		assertEquals(1, controller.received().stream().filter(c -> c.startsWith("geoEvent")).count());
		JSONObject event = new JSONObject(lastReceived("geoEvent"));
		assertEquals(office.toString(), event.getString("locationId"));
		assertFalse(event.getBoolean("didEnter"));
		assertEquals(Settings.getUniquePhoneId(app), event.getString("deviceId"));
	}

	/** Location Services' event for one fence, handled by the service. */
	private void transition(int type, UUID fence) {
		Intent event = new Intent().putExtra("gms_transition", type).putExtra("gms_fence_ids", new String[] { fence.toString() });
		Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, event).create().handleIntent().destroy();
	}

	private String lastReceived(String command) {
		String last = null;
		for (String c : controller.received())
			if (c.startsWith(command + " "))
				last = c.substring(command.length() + 1);
		return last;
	}
}
