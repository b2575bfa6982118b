// Plain stand-in for Google Play services' Geofence (Play services are served by no registry): a value object built by Geofence.Builder.
package com.google.android.gms.location;

/**
 * Holds what the Builder was given: request id, circular region, expiration and transition types.
 * As in Play services, build() refuses a fence without request id, region, transition types or
 * expiration.
 */
public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final int GEOFENCE_TRANSITION_DWELL = 4;
	public static final long NEVER_EXPIRE = -1L;

	private final String requestId;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final long expirationDuration;
	private final int transitionTypes;

	Geofence(String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expirationDuration = expirationDuration;
		this.transitionTypes = transitionTypes;
	}

	public String getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
				+ " expires=" + expirationDuration + " transitions=" + transitionTypes + "]";
	}

	public static final class Builder {
		private String requestId;
		private boolean hasRegion;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration;
		private boolean hasExpiration;
		private int transitionTypes;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			hasRegion = true;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			expirationDuration = durationMillis;
			hasExpiration = true;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Geofence build() {
			if (requestId == null) {
				throw new IllegalArgumentException("Request ID not set.");
			}
			if (!hasRegion) {
				throw new IllegalArgumentException("Geofence region not set.");
			}
			// Unlike Play services, this stub does not demand a loitering delay when
			// GEOFENCE_TRANSITION_DWELL is among the transition types; it has no setter for one.
			if (transitionTypes == 0) {
				throw new IllegalArgumentException("Transitions types not set.");
			}
			if (!hasExpiration) {
				throw new IllegalArgumentException("Expiration not set.");
			}
			return new Geofence(requestId, latitude, longitude, radius, expirationDuration, transitionTypes);
		}
	}
}
