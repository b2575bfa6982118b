package com.obvotix.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.Settings;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition, and reports each
 * triggered geofence to the server as a "geoEvent" message.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    String TAG = "InControl-Geo";

    public GeofenceTransitionsIntentService() {
        super("InControlGeoServiceIntent");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles incoming intents.
     * @param intent The Intent sent by Location Services. This Intent is provided
     * to Location Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Location Services puts the transition and triggering geofences in the Intent; on error
        // only the error code is logged and nothing is reported.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = "Error: " + geofencingEvent.getErrorCode();
            Log.e(TAG, errorMessage);
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only enter and exit are reported; any other transition type, such as dwell, is logged
        // and dropped.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.e(TAG, getString(R.string.action_gf_add, geofenceTransition));
        }
        else {
            final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Get the transition details as a String.
            getGeofenceTransitionDetails(
                    this,
                    geofenceTransition,
                    triggeringGeofences
            );
            Log.e(TAG, "postNotification");

            // The delegate may run after this method returns, so the one-second sleep below is the
            // only wait shown here, and the service may be stopped before the geoEvent messages go
            // out.
            ConnectionFactory.getManager(this, new ConnectionFactory.ConnectionManagerDelegate() {
                    @Override
                    public void noConnectionSetup() {

                    }
                    @Override
                    public void connected(ConnectionFactory manager, boolean didStartConnection) {
                        // With a null manager nothing is sent, but the disconnect step below still
                        // runs if didStartConnection is true.
                        if (manager != null) {
                            for (Geofence g : triggeringGeofences) {
                                JSONObject jso = new JSONObject();
                                try {
                                    jso.put("locationId", g.getRequestId());
                                    // didEnter is true only for an enter transition; exit gives
                                    // false.
                                    jso.put("didEnter", (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER));
                                    jso.put("deviceId", Settings.getUniquePhoneId(GeofenceTransitionsIntentService.this));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // If a put fails the exception is printed and the message is still
                                // sent, possibly missing fields.
                                manager.sendMessage("geoEvent", jso);

                                Log.e(TAG, "Sent geo event to server");
                            }
                        }

                        // An existing connection is left open; only one started by this call is
                        // torn down after a fixed five-second wait.
                        if (didStartConnection) {
                            // We opened this connection ourselves, so give the messages a few seconds before disconnecting.
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                            }

                            Log.e(TAG, "Disconnecting server since we started it");
                            // We're done sending our command so now may as well disconnect to save on battery/resources
                            manager.disconnect();
                            ConnectionFactory.destroy();
                        }
                    }
                    @Override
                    public void onVersionMismatch(String minimumVersion, String detectedVersion) {

                    }
                    @Override
                    public void onDisplayServerMessage(String message) {

                    }

                    @Override
                    public void onConnectionProblem(String error) {

                    }
                },
            false);

            // Keeps the IntentService worker alive briefly so the connection callback has time to
            // run.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            Log.e(TAG, "Exiting onHandleIntent");
        }
    }

    /**
     * The notification id is the current second, 0 to 59, so non-sticky notifications posted in
     * the same second replace each other; sticky ones use the deviceId hash so each device keeps
     * one notification that is updated in place.
     */
    protected static void postNotification(Intent intentAction, Context context, String message, String subText, boolean sticky, String deviceId) {
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message)
                .setContentText(subText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);


        boolean didSetSound = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {

            // Get the notification sound URI from the default preferences
            String notificationSound = prefs.getString("notification_sound", "");
            // An empty preference still gives a Uri here; the catch only turns sound off if
            // parsing or setting throws.
            Uri soundUri = Uri.parse(notificationSound);
            nBuilder.setSound(soundUri);
        }
        catch (Exception e){
            didSetSound = false;
        }
        Notification notification = nBuilder.getNotification();
        if (didSetSound)
            notification.defaults |= 0x14;
        else
            notification.defaults |= 0x15;

        // Date.getSeconds gives 0 to 59, so a non-sticky id repeats every minute.
        int notificationNumber = new Date().getSeconds();
        if (sticky) {
            // A sticky call throws if deviceId is null.
            notificationNumber = deviceId.hashCode();
        }

        mNotificationManager.notify(notificationNumber, notification);
    }



    /**
     * Gets transition details and returns them as a formatted string.
     * @param geofenceTransitionsIntentService The calling service.
     * @param geofenceTransition    The ID of the geofence transition.
     * @param triggeringGeofences   The geofence(s) triggered.
     * @return The transition details formatted as String.
     */
    private String getGeofenceTransitionDetails(
            GeofenceTransitionsIntentService geofenceTransitionsIntentService,
            int geofenceTransition,
            List triggeringGeofences) {


        // The result depends only on the transition type; the service and geofence list arguments
        // are not read.
        String geofenceTransitionString = new String();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            geofenceTransitionString = "Entered location";
        }
        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            geofenceTransitionString = "Exited location";
        }
        else {
            geofenceTransitionString = "DId something unknown with a location: " + geofenceTransition;
        }

        return geofenceTransitionString;
    }

}
