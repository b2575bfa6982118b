/*
 * Home-screen widget that shows one saved device's name, icon and status, and turns a tap into a
 * toggle request. Each widget's values are read from Settings by widget id. onUpdate rebuilds the
 * view for every id, and tapping the view broadcasts ACTIVATE_DEVICE back to this provider.
 * onReceive then starts WidgetService with that widget id and a toggle flag.
 */
package com.obvotix.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.obvotix.ha.HaDevice;
import com.obvotix.incontrol.ha.library.R;

public class DeviceWidgetProvider extends AppWidgetProvider {

    /**
     * Action and extra key are shared by the tap intent built in getRemoteView and the check in
     * onReceive.
     */
    public static final String ACTIVATE_DEVICE = "ad";
    public static final String EXTRA_WIDGET_ID = "ewid";

    public DeviceWidgetProvider() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.i("InControlWidget", "Updating!");
        int count = appWidgetIds.length;
        for (int i = 0; i < count; i++) {
            int widgetId = appWidgetIds[i];
            RemoteViews view = getRemoteView(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, view);
        }
    }

    /**
     * Static, so the view can be rebuilt from stored settings with only a context and widget id.
     */
    public static   RemoteViews getRemoteView(Context context, int widgetId) {
        String deviceName = Settings.getDeviceWidgetName(context, widgetId);
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_device);
        view.setTextViewText(R.id.sdDeviceName, deviceName);
        HaDevice device = new HaDevice();
        // The stored type is an index into DeviceType. An out-of-range index or a failing setLevel
        // is ignored, so the device's default type or level drives the icon and status.
        try {
            device.deviceType = HaDevice.DeviceType.values()[Settings.getDeviceWidgetType(context, widgetId)];
            device.setLevel(Settings.getDeviceWidgetLevel(context, widgetId));
        }
        catch (Exception e) {

        }

        view.setImageViewResource(R.id.sdIcon, device.getImageResource());
        view.setTextViewText(R.id.sdDeviceStatus, device.getStatus());
        Intent intent;
        PendingIntent pendingIntent;

        intent = new Intent(context, DeviceWidgetProvider.class);
        intent.setAction(ACTIVATE_DEVICE);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        // Unique data per widget so the pending intents are not merged
        Uri data = Uri.parse("http://blah/" + widgetId);
        intent.setData(data);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent; the per-widget Uri
        // keeps each widget's intent separate.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.swMain, pendingIntent);

        return view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.i("InControlWidget", "onReceive!");
        String action = intent.getAction();
        Bundle parms = intent.getExtras();
        if (parms != null) {
            int widgetId = parms.getInt(EXTRA_WIDGET_ID);
            // getInt returns 0 when the extra is absent, so only ids above zero trigger a toggle.
            if (widgetId > 0) {
                if (action.equals(ACTIVATE_DEVICE)) {
                    Log.i("InControl", "Device Activation: starting intent to toggle device");
                    Intent deviceActivate = new Intent(context, WidgetService.class);
                    deviceActivate.putExtra("widgetId", widgetId);
                    deviceActivate.putExtra("dtoggle", true);
                    context.startService(deviceActivate);
                }
            }
        }
    }
}
