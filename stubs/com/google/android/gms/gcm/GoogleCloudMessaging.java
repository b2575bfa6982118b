// Plain stand-in for Google Play services' GoogleCloudMessaging (Play services are served by no registry): hands out registration ids kept on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * register() makes an id from the sender ids and a random part and keeps it in the private
 * preferences file "gms_gcm_standin", so later calls for the same sender ids return the same id
 * for as long as the app's data lives. Calls are serialised across instances.
 */
public class GoogleCloudMessaging {
	private static final String PREFS = "gms_gcm_standin";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/**
	 * All state lives in the preferences file, so each call may hand out a fresh object.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		return new GoogleCloudMessaging(appContext != null ? appContext : context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String senders = TextUtils.join(",", senderIds);
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String registrationId = prefs.getString("registration_id", null);
			if (registrationId == null || !senders.equals(prefs.getString("sender_ids", null))) {
				// Play services registers with Google's servers; this stub makes the id locally
				// and never throws IOException.
				registrationId = senders + ":" + UUID.randomUUID().toString();
				prefs.edit()
						.putString("sender_ids", senders)
						.putString("registration_id", registrationId)
						.commit();
			}
			return registrationId;
		}
	}
}
