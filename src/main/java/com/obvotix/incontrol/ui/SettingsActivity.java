/*
 * Keeps itself registered as a preference listener only while resumed. A change to cloud_user or
 * cloud_password reads both values back through Settings, and once both are non-empty it signs in
 * on a background thread, then shows the result as a toast on the UI thread.
 */
package com.obvotix.incontrol.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.obvotix.incontrol.ha.library.R;
import com.obvotix.service.CloudConnectService;
import com.obvotix.util.Settings;

/**
 * Connection settings over the default shared preferences. Once the cloud user and password are
 * both set, the cloud sign-in runs and the user is told whether it worked.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Other keys, such as server_password, never trigger a sign-in.
		if (!key.equals("cloud_user") && !key.equals("cloud_password"))
			return;
		final String user = Settings.getCloudUserName(this);
		final String password = Settings.getCloudPassword(this);
		// Setting the user first gives one ignored change; the sign-in runs when the second value
		// arrives.
		if (user.equals("") || password.equals(""))
			return;
		// The sign-in blocks, so it runs off the UI thread; toasts must be shown back on that
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean signedIn = CloudConnectService.authenticateCloudUser(SettingsActivity.this, user, password);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SettingsActivity.this, signedIn ? R.string.cloud_sign_in_ok : R.string.cloud_sign_in_failed, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
