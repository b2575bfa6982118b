// Plain stand-in for Google Play services' location API (Play services are served by no registry): GeofencingClient keeps the fences and the PendingIntent it was given.
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fences live in Location Services, not in a client, so they are kept across clients: by request
 * id, a fence added again under a known id replacing the old one, with the last PendingIntent
 * given. A run that stands for the phone fires that PendingIntent with an event in
 * GeofencingEvent's Intent form. The Task results of Play services are not modelled.
 */
public class GeofencingClient {
	public static final Map<String, Geofence> fences = new LinkedHashMap<>();
	public static PendingIntent pendingIntent;

	GeofencingClient() {
	}

	/**
	 * Play services caps fences at 100 per app; there is no cap here.
	 */
	public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
		for (Geofence fence : request.getGeofences()) {
			fences.put(fence.getRequestId(), fence);
		}
		GeofencingClient.pendingIntent = pendingIntent;
	}

	public void removeGeofences(List<String> requestIds) {
		fences.keySet().removeAll(requestIds);
	}
}
