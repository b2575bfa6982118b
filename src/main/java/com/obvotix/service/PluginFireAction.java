/*
 * Turns a plug-in host's fire broadcast into one WidgetService start, where the stored bundle
 * either names a scene to activate or a device with a level and a power state.
 */
package com.obvotix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvotix.util.BundleScrubber;
import com.obvotix.util.PluginBundleManager;
import com.obvotix.util.WidgetService;

/**
 * Receiver for the Locale/Tasker FIRE_SETTING broadcast: it hands the saved scene or device
 * setting to WidgetService.
 */
public class PluginFireAction extends BroadcastReceiver{

    /**
     * The intent and its bundle are scrubbed first; an invalid bundle is dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        BundleScrubber.scrub(intent);
        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(bundle);
        // Scrubbing runs before validation, and validation before any key is read, so a missing or
        // invalid bundle ends the broadcast without starting the service.
        if (!PluginBundleManager.isBundleValid(bundle))
            return;
        Intent serviceIntent = new Intent(context, WidgetService.class);
        // The scene-activator flag picks the branch: a scene id alone, or a device id with its
        // level and power state, where a missing level or power key reads as 0 or false.
        if (bundle.getBoolean(PluginBundleManager.BUNDLE_EXTRA_BOOL_SCENEACTIVATOR)) {
            serviceIntent.putExtra(WidgetService.EXTRA_SCENE_ID, bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_SCENEID));
        } else {
            serviceIntent.putExtra(WidgetService.EXTRA_DEVICE_ID, bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_DEVICEID));
            serviceIntent.putExtra(WidgetService.EXTRA_DEVICE_LEVEL, bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_DEVICELEVEL));
            serviceIntent.putExtra(WidgetService.EXTRA_DEVICE_POWERED, bundle.getBoolean(PluginBundleManager.BUNDLE_EXTRA_BOOL_DEVICEPOWERED));
        }
        context.startService(serviceIntent);
    }
}
