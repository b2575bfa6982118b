/*
 * Checks that the push service registers an endpoint with the SNS service that CloudStandIn
 * exposes, keeps the stored ARN on later starts, and updates the endpoint's token in place once
 * the registration id changes. Each start goes through startMainAndItsService. Progress is
 * measured by the growing list of SNS actions, because the service works in the background and
 * waitFor polls for each new count.
 */
package com.obvotix.service;

import android.content.Context;
import android.content.Intent;

import com.obvotix.AppTestRunner;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.util.Settings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;
import standin.SnsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MessageReceivingServiceTest extends StandInRun {

	@Test
	public void startRegistersForPushThenKeepsTheStoredEndpoint() throws Exception {
		CloudStandIn cloud = CloudStandIn.start(controller, "user", "pass", "channel-1");
		try {
			SnsService sns = cloud.sns();
			Context app = RuntimeEnvironment.getApplication();
			startMainAndItsService();
			// The first start makes two calls, a CreatePlatformEndpoint and an attribute read, as
			// the final list shows.
			assertTrue(waitFor(() -> sns.actions().size() == 2, 20000));
			String arn = Settings.getAmazonArn(app);
			assertEquals(Collections.singleton(arn), sns.endpoints().keySet());
			// The stored unique id is the token sent with the endpoint.
			assertTrue(Settings.getUniqueId(app).startsWith("123456789012:"));
			assertEquals(Settings.getUniqueId(app), sns.endpoints().get(arn).get("Token"));

			startMainAndItsService();
			// A second start with the same registration only reads the endpoint's attributes,
			// adding one action for three in all.
			assertTrue(waitFor(() -> sns.actions().size() == 3, 20000));
			// A new registration id from GCM: the endpoint's token is updated in place.
			app.getSharedPreferences("gms_gcm_standin", Context.MODE_PRIVATE).edit().clear().commit();
			startMainAndItsService();
			// After the registration is cleared, the attribute read is followed by
			// SetEndpointAttributes, bringing the count to five.
			assertTrue(waitFor(() -> sns.actions().size() == 5, 20000));
			assertEquals(Arrays.asList("CreatePlatformEndpoint", "GetEndpointAttributes", "GetEndpointAttributes",
					"GetEndpointAttributes", "SetEndpointAttributes"), sns.actions());
			// No second CreatePlatformEndpoint was made, so the ARN is the one stored on the first
			// start.
			assertEquals(arn, Settings.getAmazonArn(app));
			assertEquals(Settings.getUniqueId(app), sns.endpoints().get(arn).get("Token"));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the cloud server
			// running into later tests.
			cloud.stop();
		}
	}

	/** Launches MainActivity and runs the service it started, as the phone would. */
	private void startMainAndItsService() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// MainActivity must have started MessageReceivingService; buildService gets that same
		// intent, so the service sees the extras the activity gave it.
		assertEquals(MessageReceivingService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MessageReceivingService.class, started).create();
	}
}
