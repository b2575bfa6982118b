package com.obvotix.incontrol.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obvotix.AppTestRunner;
import com.obvotix.StandInRun;
import com.obvotix.ha.HaDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HomeController;
import standin.HomeControllerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityTest extends StandInRun {

	@Test
	public void startConnectsAndLoadsTheHome() throws Exception {
		MainActivity main = startMain().get();
		HaDeviceManager dm = HaDeviceManager.getDeviceManager();
		assertTrue(waitFor(() -> dm.devices.size() == 12 && dm.scenes.size() == 3, 5000));
		assertEquals(4, dm.rooms.size());
		assertTrue(toasts().contains("Connected to server"));
		assertEquals("Living Room Lamp", dm.getDevice("102").getNodeName());
	}

	@Test
	public void noSetupShowsTheWelcomeDialogLeadingToSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void badHostWrongPasswordAndOldServerGiveTheirDialogs() throws Exception {
		setDirectConnect("bad host", PASSWORD);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("The server host is invalid. Check the host name in Settings.", latestMessage());
		resetApp();
		ShadowAlertDialog.reset();

		setDirectConnect("127.0.0.1", "wrong");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(latestMessage().startsWith("The password is wrong"));
		assertEquals(0, HaDeviceManager.getDeviceManager().devices.size());
		resetApp();
		ShadowAlertDialog.reset();

		server.stop(1000);
		String oldServer = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/home.json")), "UTF-8")
				.replace("\"serverVersion\": \"3.1.0\"", "\"serverVersion\": \"1.9.5\"");
		server = new HomeControllerServer(port, new HomeController(oldServer, PASSWORD));
		server.start();
		setDirectConnect("127.0.0.1", PASSWORD);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(latestMessage().contains("version 2.0.0 or later, but the server reports version 1.9.5"));
	}

	@Test
	public void lostConnectionShowsTheProblemDialog() throws Exception {
		startMain();
		server.stop(1000);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertEquals("Connection problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static String latestMessage() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
