// Plain stand-in for Google Play services' location API (Play services are served by no registry): LocationServices hands out the geofencing client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

	public static GeofencingClient getGeofencingClient(Context context) {
		return new GeofencingClient();
	}
}
