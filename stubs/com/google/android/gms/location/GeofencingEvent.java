// Plain stand-in for Google Play services' GeofencingEvent (Play services are served by no registry): reads a transition event from an Intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's Intent form of an event, which whatever stands for Location Services puts in the
 * Intent it sends:
 *   "gms_error_code"  int       error code; absent or -1 means no error
 *   "gms_transition"  int       Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL; absent gives -1
 *   "gms_fence_ids"   String[]  request ids of the triggering fences; absent gives an empty list
 * A triggering fence carries only its request id, as the event names fences by id.
 */
public class GeofencingEvent {
	private static final String EXTRA_ERROR_CODE = "gms_error_code";
	private static final String EXTRA_TRANSITION = "gms_transition";
	private static final String EXTRA_FENCE_IDS = "gms_fence_ids";

	private final int errorCode;
	private final int geofenceTransition;
	private final List<Geofence> triggeringGeofences;

	private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
		this.errorCode = errorCode;
		this.geofenceTransition = geofenceTransition;
		this.triggeringGeofences = triggeringGeofences;
	}

	/**
	 * Returns null for a null intent, as Play services does.
	 */
	public static GeofencingEvent fromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		List<Geofence> fences = new ArrayList<>();
		String[] ids = intent.getStringArrayExtra(EXTRA_FENCE_IDS);
		if (ids != null) {
			for (String id : ids) {
				fences.add(new Geofence(id, 0, 0, 0, Geofence.NEVER_EXPIRE, 0));
			}
		}
		return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
				intent.getIntExtra(EXTRA_TRANSITION, -1), fences);
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return geofenceTransition;
	}

	/**
	 * Play services also has getTriggeringLocation(); this stub keeps no location.
	 */
	public List<Geofence> getTriggeringGeofences() {
		return triggeringGeofences;
	}
}
