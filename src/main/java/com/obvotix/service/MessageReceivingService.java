/*
 * Turns push messages into Android notifications and home-screen widget updates, and registers the
 * device for cloud messaging. sendToApp is the entry point that receivers call with a push's
 * extras: a message goes to postNotification, which can attach scene buttons whose taps reach
 * NotificationSceneLaunchReceiver, and a level goes to updateWidget. When the service is created
 * it opens the preference store held in the static savedValues and starts registration on a
 * background task, which stores the resulting id through Settings.
 */
package com.obvotix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.util.AmazonSnsRegistration;
import com.obvotix.util.DeviceWidgetProvider;
import com.obvotix.util.Settings;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;

/**
 * Handles incoming notifications or messages.
 */
public class MessageReceivingService extends Service {

    private GoogleCloudMessaging gcm;
    /**
     * Static, and assigned in onCreate, where it is opened and then reopened depending on the
     * platform version.
     */
    public static SharedPreferences savedValues;

    /**
     * A push (its extras are strings): "message" posts a notification, "deviceId" with "level"
     * updates that device's widget.
     */
    public static void sendToApp(Bundle extras, Context context)
    {
        String message = extras.getString("message");
        if (message != null) {
            JSONArray buttons = null;
            try {
                // A missing "buttons" extra defaults to an empty array; if the value is not valid
                // JSON the exception is swallowed and buttons stays null, so the notification gets
                // no action buttons.
                buttons = new JSONArray(extras.getString("buttons", "[]"));
            } catch (Exception ex) {
            }
            // Boolean.parseBoolean is true only for "true" in any letter case, so an absent
            // "sticky" or "playSound" extra means false; a sticky notification needs a non-null
            // deviceId because postNotification hashes it.
            postNotification(new Intent(context, MainActivity.class), context, message, extras.getString("subText"),
                    Boolean.parseBoolean(extras.getString("sticky")), extras.getString("deviceId"),
                    Boolean.parseBoolean(extras.getString("playSound")), buttons);
        }
        String level = extras.getString("level");
        // parseInt runs outside updateWidget's try block, so a level that is not a decimal integer
        // throws out of sendToApp.
        if (level != null)
            updateWidget(extras.getString("deviceId"), Integer.parseInt(level), context);
    }

    protected static void saveToLog(Bundle extras, Context context) {
    }

    /**
     * Handle message receiving service creation
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // The private store is opened first; on any platform newer than Gingerbread it is reopened
        // in multi-process mode.
        savedValues = getSharedPreferences("incontrol_prefs", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            savedValues = getSharedPreferences("incontrol_prefs", Context.MODE_MULTI_PROCESS);
        }
        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        register();

        PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = new Bundle();
        // An empty bundle has neither "message" nor "level", so this call posts no notification
        // and updates no widget.
        sendToApp(extras, this);
    }

    private static void updateWidget(String deviceId, int level, Context context)
    {
        try {
            // Widget bound to this device, if any
            int widgetId = Settings.getDeviceWidgetId(context, deviceId);

            // A widget id of zero or less means no widget is bound to the device, so nothing is
            // stored or redrawn.
            if (widgetId > 0) {

                // The level is stored for the widget id, then the widget's RemoteViews are rebuilt
                // and pushed; any exception ends the update silently.
                Settings.setDeviceWidgetLevel(context, widgetId, level);

                AppWidgetManager wManager = AppWidgetManager.getInstance(context);


                RemoteViews views = DeviceWidgetProvider.getRemoteView(context, widgetId);

                wManager.updateAppWidget(widgetId, views);
            }
        }catch(Exception ex)
        {

        }

    }

    protected static void postNotification(Intent intentAction, Context context, String message, String subText, boolean sticky, String deviceId, boolean playSound, JSONArray actionButtons) {
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message)
            .setContentText(subText)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);


        // Non-sticky notifications take the current second as their id, so one posted in the same
        // second as an earlier one replaces it; sticky ones use the device id's hash, so each
        // device keeps one notification that later posts replace.
        int notificationNumber = new Date().getSeconds();
        if (sticky) {
            notificationNumber = deviceId.hashCode();
        }

        if (actionButtons != null) {
            try {
                for(int i=0; i<actionButtons.length(); i++) {
                    String jsButton = actionButtons.optString(i);
                    // Each entry is "label|sceneId" split on a literal pipe, and only entries with
                    // exactly two parts become buttons: "Lights|12" shows Lights and activates
                    // scene 12, while "a|b|c" is skipped. An exception ends the loop but keeps the
                    // buttons already added.
                    String [] buttonOptions = jsButton.split("\\|");
                    if (buttonOptions.length == 2) {
                        PendingIntent pending;
                        // With notification id 37, the button at index 2 gets request code 37 *
                        // 100 + 2 = 3702.
                        Intent activateSceneIntent = new Intent(context, NotificationSceneLaunchReceiver.class);
                        activateSceneIntent.setAction("someaction");
                        activateSceneIntent.putExtra("sceneId", buttonOptions[1]);
                        // NotificationSceneLaunchReceiver cancels this id when the button fires,
                        // so the notification closes on tap.
                        activateSceneIntent.putExtra("notificationId", notificationNumber);

                        // A request code per notification and button, so each button keeps its
                        // own PendingIntent, carrying its own scene, beside other notifications'.
                        pending = PendingIntent.getBroadcast(context, notificationNumber * 100 + i, activateSceneIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        nBuilder.addAction(R.drawable.ic_notification, buttonOptions[0], pending);
                    }
                }
            }
            catch(Exception ex )
            {

            }
        }

        boolean didSetSound = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The sound is read from the "notification_sound" default preference only when playSound
        // is set; didSetSound turns false only if parsing or setting it throws.
        if (playSound) {
            try {

                // Get the notification sound URI from the default preferences
                String notificationSound = prefs.getString("notification_sound", "");
                Uri soundUri = Uri.parse(notificationSound);
                nBuilder.setSound(soundUri);
            } catch (Exception e) {
                didSetSound = false;
            }
        }
        Notification notification = nBuilder.getNotification();
        // One defaults flag set is used when the sound was set or none was requested, the other
        // only when a requested sound failed.
        if (didSetSound || !playSound)
            notification.defaults |= 0x14;
        else
            notification.defaults |= 0x15;

        mNotificationManager.notify(notificationNumber, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    private void register()
    {

        final String projectId = getString(R.string.gcm_project_number);

        new AsyncTask() {

            @Override
            protected Boolean doInBackground(Object... params) {
                Boolean success = true;

                try
                {
                    String registrationId = "";

                    if (getApplicationContext().getPackageName().equals("com.Mls.InControl"))
                    {
                    }

                    // gcm.register is tried up to ten times back to back; an IOException sets the
                    // id to null and the loop tries again, stopping on the first success or after
                    // the tenth attempt.
                    boolean isAttempt = true;
                    int attempts = 0;
                    while (isAttempt) {
                        attempts++;
                        try {

                            registrationId = gcm.register(projectId);
                            isAttempt = false;
                        } catch (IOException e) {
                            registrationId = null;
                        }

                        if (attempts >= 10) {
                            isAttempt = false;
                        }
                    }

                    // We should store the ID
                    Log.i("registrationId", registrationId);
                    // Whatever the last attempt produced is stored through Settings.
                    Settings.setUniqueId(MessageReceivingService.this, registrationId);

                    // SNS registration runs only when the app's package name equals this one.
                    if (getApplicationContext().getPackageName().equals("com.Mls.InControl"))
                    {

                        AmazonSnsRegistration snsRegistration = new AmazonSnsRegistration(MessageReceivingService.this);
                        snsRegistration.registerDevice();
                    }

                    success = true;
                }
                catch(Exception ex)
                {
                    // Any other exception ends registration, and the task returns false.
                    Log.e("Registration Error", ex.getMessage());
                    success = false;
                }

                return success;
            }

        }.execute(null, null, null);
    }
}
