package com.obvotix.incontrol.ui;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.service.ConnectionFactory;
import com.obvotix.service.GeofenceTransitionsIntentService;
import com.obvotix.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class GeoLocationActivityTest extends StandInRun {

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void placesReachTheControllerAndTheFencesAndAnExitIsReported() throws Exception {
		ActivityController<MainActivity> main = startMain();
		main.get().findViewById(R.id.spSettings).performClick();
		main.pause();
		// The settings screen is built from the intent main started; pausing and stopping main
		// around it mimics the switch between screens.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		main.stop();
		ListView prefs = settings.get().getListView();
		// Clicks the Places preference by finding the row's position in the list.
		prefs.performItemClick(null, prefs.getPositionForView(Screens.row(prefs, "Places")), 0);
		settings.pause();
		GeoLocationActivity places = Robolectric.buildActivity(GeoLocationActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		settings.stop();
		// Places are sent to the controller, so the test waits for the connection before adding
		// any.
		assertTrue(waitFor(() -> ConnectionFactory.manager.isConnected(), 15000));
		ListView list = (ListView) places.findViewById(R.id.lvPlaces);

		addPlace(places, "Home", 47.61, -122.33);
		sentPlaces(1, "[Home]");
		addPlace(places, "Office", 47.62, -122.35);
		List<String> ids = sentPlaces(2, "[Home, Office]");
		assertEquals(Arrays.asList("Home", "Office"), Screens.rows(list));
		// The registered fence ids match the location ids sent to the controller.
		assertEquals(ids, new ArrayList<String>(GeofencingClient.fences.keySet()));
		// The Office fence carries its coordinates and a radius of 100.0.
		assertTrue(GeofencingClient.fences.get(ids.get(1)).toString().contains("47.62,-122.35 r=100.0"));

		// A long press deletes the place straight away, with no dialog.
		Screens.row(list, "Home").performLongClick();
		assertEquals(Arrays.asList("Office"), Screens.rows(list));
		// The third send lists only Office, which keeps its id.
		assertEquals(ids.subList(1, 2), sentPlaces(3, "[Office]"));
		assertEquals(ids.subList(1, 2), new ArrayList<String>(GeofencingClient.fences.keySet()));

		fire(Geofence.GEOFENCE_TRANSITION_DWELL, ids.get(1));
		// Dwell comes first, then exit, on the same fence.
		fire(Geofence.GEOFENCE_TRANSITION_EXIT, ids.get(1));
		assertTrue(waitFor(() -> sent("geoEvent").size() > 0, 10000));
		// The extra half second lets a second event arrive if one were sent, so the single entry
		// below shows that the dwell sent nothing.
		waitFor(() -> false, 500);
		// The expected event holds the Office id, didEnter false for the exit, and the phone's id.
		JSONObject event = new JSONObject().put("locationId", ids.get(1)).put("didEnter", false).put("deviceId", Settings.getUniquePhoneId(app));
		assertEquals(Arrays.asList(event.toString()), sent("geoEvent"));
	}

	/** Sets the phone's location, types the name and adds the place. */
	private void addPlace(GeoLocationActivity places, String name, double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// This simulated fix is the location the added place takes, as the fence coordinates
		// checked above show.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
		((EditText) places.findViewById(R.id.etPlaceName)).setText(name);
		places.findViewById(R.id.btAddPlace).performClick();
	}

	/** Waits for the count-th recordGeofences, checks the names it carries and returns its ids. */
	private List<String> sentPlaces(int count, String names) throws Exception {
		// Waits until exactly count sends have arrived, then reads the locations of the last one;
		// names compare as a list's text, such as "[Home, Office]".
		assertTrue(waitFor(() -> sent("recordGeofences").size() == count, 10000));
		JSONArray sent = new JSONObject(sent("recordGeofences").get(count - 1)).getJSONArray("locations");
		List<String> ids = new ArrayList<String>(), sentNames = new ArrayList<String>();
		for (int i = 0; i < sent.length(); i++) {
			ids.add(sent.getJSONObject(i).getString("locationId"));
			sentNames.add(sent.getJSONObject(i).getString("locationName"));
		}
		assertEquals(names, sentNames.toString());
		return ids;
	}

	/** The phone's part: fires the registered PendingIntent with a transition and runs the service it starts. */
	private void fire(int transition, String id) throws Exception {
		// The list is cleared first so that the next started service is the one this send starts.
		shadowOf(app).clearStartedServices();
		GeofencingClient.pendingIntent.send(app, 0, new Intent().putExtra("gms_transition", transition).putExtra("gms_fence_ids", new String[] { id }));
		// The send only starts the service; building it from that intent and calling handleIntent
		// runs it here.
		Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent().destroy();
	}

	/** What the stand-in received with a command, in order. */
	private List<String> sent(String command) {
		List<String> sent = new ArrayList<String>();
		for (String c : controller.received())
			if (c.startsWith(command + " "))
				sent.add(c.substring(command.length() + 1));
		return sent;
	}
}
