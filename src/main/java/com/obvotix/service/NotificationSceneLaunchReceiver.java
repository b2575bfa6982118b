/*
 * Handles a tap on a notification's scene button: it closes the notification that carried the
 * button and asks WidgetService to activate the chosen scene.
 */
package com.obvotix.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvotix.util.WidgetService;

public class NotificationSceneLaunchReceiver extends BroadcastReceiver {
    private static final String TAG = "MyBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        String testvalue = "";
        // Without extras nothing is cancelled and no scene is started.
        if (extras != null) {
            String sceneId = extras.getString("sceneId");
            testvalue = extras.getString("testvalue");

            // Clear the notification
            int notificationid = extras.getInt("notificationId");

            // getInt gives 0 when "notificationId" is absent, so the cancel then targets id 0.
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
            {
                manager.cancel(notificationid);
            }

            sendSceneActivation(context, sceneId);
        }
    }

    private void sendSceneActivation(Context context, String sceneId) {

        Intent serviceIntent = new Intent( context, WidgetService.class );
        serviceIntent.putExtra("sceneId", sceneId);
        // Scene launches from this receiver always pass dtoggle as false.
        serviceIntent.putExtra("dtoggle", false);
        context.startService(serviceIntent);

    }
}
