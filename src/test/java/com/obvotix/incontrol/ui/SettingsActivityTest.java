/*
 * Covers SettingsActivity. Entering direct server settings and then returning to MainActivity
 * connects it. A cloud sign-in stores the realtime channel, and a relaunch joins that channel
 * through the relay. A password with characters outside Latin-1 signs in, and a wrong cloud
 * password clears the channel, marks the password incorrect and brings back the welcome dialog.
 * type sets an EditTextPreference's text directly.
 */
package com.obvotix.incontrol.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.obvotix.AppTestRunner;
import com.obvotix.StandInRun;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest extends StandInRun {

	/** Types a value into a text preference, as its dialog's OK does. */
	static void type(ActivityController<SettingsActivity> settings, String key, String value) {
		((EditTextPreference) settings.get().findPreference(key)).setText(value);
	}

	@Test
	public void settingTheServerThenReturningConnects() throws Exception {
		// Nothing is set up yet, so the first dialog is Welcome, and its positive button starts
		// SettingsActivity.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		// The lifecycle follows Android's order when one activity covers another: pause the first,
		// create the second, then stop the first.
		main.pause();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
		main.stop();
		type(settings, "server_host", "127.0.0.1");
		type(settings, "server_port", "" + port);
		type(settings, "server_password", PASSWORD);
		((CheckBoxPreference) settings.get().findPreference("is_direct_connect_enabled")).setChecked(true);
		settings.pause();
		// MainActivity restarts and resumes before settings stops and is destroyed, the order of
		// leaving settings; the connection is expected from this return.
		main.restart().resume();
		settings.stop().destroy();
		// Fifteen seconds allow for the connect and the load, and four rooms mark the load as
		// done.
		assertTrue(waitFor(() -> HaDeviceManager.getDeviceManager().rooms.size() == 4, 15000));
		assertTrue(toasts().contains("Connected to server"));
	}

	@Test
	public void cloudSignInStoresTheChannelAndARelaunchConnectsThroughTheRelay() throws Exception {
		// The call takes the controller, the one user and password it accepts, and the channel it
		// hands out.
		CloudStandIn cloud = CloudStandIn.start(controller, "homeowner", "cloudpass", "channel-1");
		try {
			ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
			// The server password is set along with the cloud credentials, and the relaunch below
			// loads the devices through the relay.
			type(settings, "server_password", PASSWORD);
			type(settings, "cloud_user", "homeowner");
			type(settings, "cloud_password", "cloudpass");
			assertTrue(waitFor(() -> toasts().contains("Signed in to the cloud"), 15000));
			assertEquals("channel-1", Settings.getRealtimeChannel(settings.get()));
			settings.pause().stop().destroy();
			Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(waitFor(() -> HaDeviceManager.getDeviceManager().devices.size() == 13, 15000));
			// The relay log shows the app joined channel-1 and then sent getDevices inside a
			// message.
			assertTrue(cloud.relay().log().contains("join channel-1"));
			assertTrue(cloud.relay().log().stream().anyMatch(line -> line.startsWith("message") && line.contains("getDevices")));
		} finally {
			cloud.stop();
		}
	}

	@Test
	public void cloudSignInTakesAPasswordBeyondLatin1() throws Exception {
		// The euro sign and the l with stroke are outside Latin-1, so sign-in succeeds only if
		// they reach the sign-in unchanged.
		CloudStandIn cloud = CloudStandIn.start(controller, "homeowner", "\u20ac-pass\u0142", "channel-1");
		try {
			ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
			type(settings, "cloud_user", "homeowner");
			type(settings, "cloud_password", "\u20ac-pass\u0142");
			assertTrue(waitFor(() -> toasts().contains("Signed in to the cloud"), 15000));
			assertEquals("channel-1", Settings.getRealtimeChannel(settings.get()));
		} finally {
			cloud.stop();
		}
	}

	@Test
	public void aWrongCloudPasswordLeavesNoChannelAndTheWelcomeDialog() throws Exception {
		CloudStandIn cloud = CloudStandIn.start(controller, "homeowner", "cloudpass", "channel-1");
		try {
			ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
			Settings.setRealtimeChannel(settings.get(), "channel-1"); // from an earlier sign-in
			type(settings, "cloud_user", "homeowner");
			type(settings, "cloud_password", "wrong");
			assertTrue(waitFor(() -> toasts().contains("Cloud sign-in failed"), 15000));
			// Exactly one refused attempt for homeowner is logged.
			assertEquals("[homeowner refused]", cloud.signIn().log().toString());
			// The stored channel is reset to an empty string instead of keeping the earlier one.
			assertEquals("", Settings.getRealtimeChannel(settings.get()));
			assertTrue(Settings.getRealTimePasswordIncorrect(settings.get()));
			settings.pause().stop().destroy();
			// With no channel stored, the relaunch shows the Welcome dialog again.
			Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
			assertEquals("Welcome", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		} finally {
			cloud.stop();
		}
	}
}
