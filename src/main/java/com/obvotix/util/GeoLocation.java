/*
 * Holds one saved place: its id, name, coordinates, and the size used as the fence radius.
 */
package com.obvotix.util;

import java.util.UUID;

public class GeoLocation {
    public UUID locationId;
    public String locationName;
    public double latitude;
    public double longitude;
    public int size;
}
