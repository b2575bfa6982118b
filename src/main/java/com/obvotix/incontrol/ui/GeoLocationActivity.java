package com.obvotix.incontrol.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.location.LocationServices;
import com.obvotix.incontrol.ha.library.BaseActivity;
import com.obvotix.incontrol.ha.library.GeoLocationListAdapter;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.service.GeofenceTransitionsIntentService;
import com.obvotix.util.GeoLocations;

import java.util.Arrays;
import java.util.UUID;

/**
 * Saved places. "Add this place" saves the typed name at the phone's last known location; a long
 * press on a place removes it. After each change the places are sent to the server (when
 * connected) and their fences are handed to Location Services, which reports transitions to
 * GeofenceTransitionsIntentService.
 */
public class GeoLocationActivity extends BaseActivity {

	// Radius of a saved place's fence, in metres.
	static final int PLACE_SIZE = 100;

	GeoLocations places;
	GeoLocationListAdapter adapter;
	EditText etPlaceName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geo_location);

		places = new GeoLocations(this);
		adapter = new GeoLocationListAdapter(this, places);
		ListView lvPlaces = (ListView) findViewById(R.id.lvPlaces);
		lvPlaces.setAdapter(adapter);
		etPlaceName = (EditText) findViewById(R.id.etPlaceName);

		findViewById(R.id.btAddPlace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The place is the GPS provider's last known fix, not a fresh reading.
				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				Location here = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				places.saveLocation(null, etPlaceName.getText().toString(), PLACE_SIZE, here.getLatitude(), here.getLongitude());
				placesChanged();
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so every fence
				// reports to the same service intent.
				PendingIntent pi = PendingIntent.getService(GeoLocationActivity.this, 0,
						new Intent(GeoLocationActivity.this, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
				// Fences are handed over after the place is saved and the server is told.
				LocationServices.getGeofencingClient(GeoLocationActivity.this).addGeofences(places.startMonitoringFences(), pi);
			}
		});

		lvPlaces.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				UUID locationId = adapter.getItem(position).locationId;
				places.removeLocation(locationId);
				placesChanged();
				// Removal is by request id, so a place's fence must have been registered under its
				// locationId string.
				LocationServices.getGeofencingClient(GeoLocationActivity.this).removeGeofences(Arrays.asList(locationId.toString()));
				// true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * Refreshes the list, then sends the places only while connected. Changes made offline are not
	 * queued here.
	 */
	private void placesChanged() {
		adapter.setGeoLocations(places);
		adapter.notifyDataSetChanged();
		if (client != null && client.isConnected())
			client.sendGeoLocations();
	}
}
