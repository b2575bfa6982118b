package com.obvotix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that currently ignores every broadcast it gets.
 */
public class PluginFireAction extends BroadcastReceiver{

    /**
     * The broadcast is received and dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
