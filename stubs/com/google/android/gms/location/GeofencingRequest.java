// Plain stand-in for Google Play services' GeofencingRequest (Play services are served by no registry): holds the fences and the initial trigger.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * As in Play services, build() refuses a request without any fence.
 */
public class GeofencingRequest {
	public static final int INITIAL_TRIGGER_ENTER = 1;
	public static final int INITIAL_TRIGGER_EXIT = 2;
	public static final int INITIAL_TRIGGER_DWELL = 4;

	private final List<Geofence> geofences;
	private final int initialTrigger;

	GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
		this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
		this.initialTrigger = initialTrigger;
	}

	public List<Geofence> getGeofences() {
		return geofences;
	}

	public int getInitialTrigger() {
		return initialTrigger;
	}

	public static final class Builder {
		private final List<Geofence> geofences = new ArrayList<>();
		private int initialTrigger = INITIAL_TRIGGER_ENTER | INITIAL_TRIGGER_DWELL;

		public Builder setInitialTrigger(int initialTrigger) {
			this.initialTrigger = initialTrigger;
			return this;
		}

		/**
		 * Unlike Play services, there is no addGeofence for a single fence.
		 */
		public Builder addGeofences(List<Geofence> geofences) {
			if (geofences != null) {
				for (Geofence geofence : geofences) {
					if (geofence != null) {
						this.geofences.add(geofence);
					}
				}
			}
			return this;
		}

		public GeofencingRequest build() {
			if (geofences.isEmpty()) {
				throw new IllegalArgumentException("No geofence has been added to this request.");
			}
			return new GeofencingRequest(geofences, initialTrigger);
		}
	}
}
