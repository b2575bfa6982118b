/*
 * Keeps the user's saved places as a JSON array stored through Settings, and turns them into
 * geofence requests. The constructor loads the array once. saveLocation and removeLocation change
 * the in-memory copy and then write the whole array back, while the getters and fence methods only
 * read it. Entries are matched by comparing their locationId string with UUID.toString().
 */
package com.obvotix.util;

import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoLocations {

    /**
     * In-memory copy of the stored array; it is never null once the constructor returns.
     */
    JSONArray knownLocations;
    Context context;

    public GeoLocations(Context context) {
        this.context = context;
        loadLocations();

    }
    /**
     * Updates the entry that matches locationId, or appends a new one, then saves. When nothing
     * matches, including a null id (its toString throws inside getLocation and that entry is
     * skipped), a fresh random UUID replaces the given id. Returns the id actually stored, or null
     * if building or saving failed.
     */
    public UUID saveLocation(UUID locationId, String locationName, int size, double latitude, double longitude) {

        JSONObject loc = getLocation(locationId);
        if (loc == null) {
            try {
                loc = new JSONObject();
                locationId = UUID.randomUUID();
                // The UUID becomes its toString form when the array is serialized, which is the
                // form that lookups compare against.
                loc.put("locationId", locationId);
                knownLocations.put(loc);
            }
            catch (Exception ex) {
                return null;
            }
        }

        try {
            loc.put("locationName", locationName);
            loc.put("latitude", latitude );
            loc.put("longitude",longitude);
            loc.put("size",size);
            // The whole array is written, so a new entry appended above is saved together with the
            // edited fields.
            Settings.saveLocation(context, knownLocations.toString());
        }
        catch (Exception ex) {
            return  null;
        }

        return locationId;
    }

    /**
     * Linear scan that returns the live object, so saveLocation's edits change knownLocations
     * directly. Unreadable entries are skipped.
     */
    private JSONObject getLocation(UUID locationId) {
        for (int i = 0; i < knownLocations.length(); i++) {
            try {
                JSONObject jsonObject = knownLocations.getJSONObject(i);
                String locId = jsonObject.getString("locationId");
                if (locId.equals(locationId.toString())) {
                    return jsonObject;
                }
            }
            catch (Exception ex) {

            }
        }
        return null;
    }

    /**
     * A matching entry with a missing or malformed field is skipped as if it did not match, giving
     * null.
     */
    public GeoLocation getGeoLocation(UUID locationId) {
        GeoLocation newLoc = new GeoLocation();
        for (int i = 0; i < knownLocations.length(); i++) {
            try {
                JSONObject l = knownLocations.getJSONObject(i);
                if (l.getString("locationId").equals(locationId.toString())) {
                    newLoc.locationId = UUID.fromString(l.getString("locationId"));
                    newLoc.locationName = l.getString("locationName");
                    newLoc.latitude = l.getDouble("latitude");
                    newLoc.longitude = l.getDouble("longitude");
                    newLoc.size = l.getInt("size");
                    return newLoc;
                }
            }
            catch (Exception ex) {

            }
        }
        return null;
    }
    /**
     * Entries with any missing field or an unparsable id are left out, so the fence methods skip
     * them too.
     */
    public ArrayList<GeoLocation> getList() {
        ArrayList<GeoLocation> locs = new ArrayList<>();
        for (int i = 0; i < knownLocations.length(); i++) {
            try {
                JSONObject l = knownLocations.getJSONObject(i);
                GeoLocation newLoc = new GeoLocation();
                newLoc.locationId = UUID.fromString(l.getString("locationId"));
                newLoc.locationName = l.getString("locationName");
                newLoc.latitude = l.getDouble("latitude");
                newLoc.longitude = l.getDouble("longitude");
                newLoc.size = l.getInt("size");
                locs.add(newLoc);
            }
            catch (Exception ex) {

            }
        }
        return locs;
    }

    /**
     * Missing or unparsable text leaves knownLocations null, and it is then replaced with an empty
     * array.
     */
    private void loadLocations() {
        String locText = Settings.getLocations(context);
        try {
            knownLocations = new JSONArray(locText);
        }
        catch (Exception e) {

        }
        if (knownLocations == null)
            knownLocations = new JSONArray();
    }

    /**
     * Rebuilds the array from the readable entries whose id differs, then saves it; unreadable
     * entries are dropped from storage as well.
     */
    public void removeLocation(UUID locationId) {
        JSONArray newKnownLocations = new JSONArray();
        for (int i = 0; i < knownLocations.length(); i++) {
            try {
                JSONObject l = knownLocations.getJSONObject(i);
                if (!l.getString("locationId").equals(locationId.toString())) {
                    newKnownLocations.put(l);
                }
            }
            catch (Exception ex)
            {

            }
        }
        knownLocations = newKnownLocations;
        Settings.saveLocation(context, knownLocations.toString());
    }
    /**
     * Builds one never-expiring fence per saved place that fires on both enter and exit. Request
     * ids are the location UUID strings, so events map back through getGeoLocation. Null when no
     * place is saved, as a request needs at least one fence.
     */
    public GeofencingRequest startMonitoringFences() {
        ArrayList<GeoLocation> locations = getList(); // main list
        ArrayList<Geofence> fences = new ArrayList<>();
        for (GeoLocation l : locations) {
            fences.add(new Geofence.Builder()
                    .setRequestId(l.locationId.toString())
                    .setCircularRegion(l.latitude, l.longitude, l.size)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        if (fences.isEmpty())
            return null;

        // Build the geofence request
         GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // Fences the device is already inside when monitoring starts report an enter event at
        // once.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        builder.addGeofences(fences);

        return builder.build();
    }

    /**
     * Returns the same strings that startMonitoringFences uses as request ids.
     */
    public List<String> getGeoFenceIds() {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<GeoLocation> locations = getList(); // main list
        for (GeoLocation l : locations) {
            ids.add(l.locationId.toString());
        }
        return ids;
    }

}
