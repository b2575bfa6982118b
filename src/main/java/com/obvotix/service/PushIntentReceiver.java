package com.obvotix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

public class PushIntentReceiver extends BroadcastReceiver{

    private static final String logTag = "InControlUAPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag, "Received intent: " + intent.toString());
        // The action is read but not used; the push's extras go on to MessageReceivingService.
        String action = intent.getAction();
        MessageReceivingService.sendToApp(intent.getExtras(), context);
    }

    /**
     * Debug logging for Push Notification extras
     *
     * @param intent received intent that contains extras
     */
    private void logPushExtras(Intent intent) {

        // Throws if the intent has no extras; getStringExtra gives null for values that are not
        // strings.
        Set<String> keys = intent.getExtras().keySet();
        for (String key : keys) {
            Log.i(logTag, "Push Notification Extra: [" + key + " : " + intent.getStringExtra(key) + "]");
        }
    }
}
