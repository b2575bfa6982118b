/*
 * Runs MainActivity against the server set up by StandInRun and checks what the user sees. It
 * covers the first load of 13 devices, 3 scenes and 4 rooms, and the welcome dialog when nothing
 * is set up. It checks one dialog each for a bad host, a wrong password and an old server version,
 * and the connection-problem dialog after the server stops, including which screen hosts it. It
 * also checks that destroying the connection leaves no uncaught exceptions, and covers panels set
 * through Screens.setPanel and searches. latestMessage waits for the newest alert dialog and reads
 * its message.
 */
package com.obvotix.incontrol.ui;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.devices.ThermostatFragment;
import com.obvotix.service.ConnectionFactory;
import com.obvotix.util.PanelShortCut;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HomeController;
import standin.HomeControllerServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityTest extends StandInRun {

	@Test
	public void startConnectsAndLoadsTheHome() throws Exception {
		MainActivity main = startMain().get();
		HaDeviceManager dm = HaDeviceManager.getDeviceManager();
		// Devices and scenes arrive asynchronously; rooms are read only once both counts are
		// reached.
		assertTrue(waitFor(() -> dm.devices.size() == 13 && dm.scenes.size() == 3, 5000));
		assertEquals(4, dm.rooms.size());
		assertTrue(toasts().contains("Connected to server"));
		assertEquals("Living Room Lamp", dm.getDevice("102").getNodeName());
	}

	@Test
	public void noSetupShowsTheWelcomeDialogLeadingToSettings() throws Exception {
		// Built without startMain, so no connection is set up and the Welcome dialog comes up.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the started intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void badHostWrongPasswordAndOldServerGiveTheirDialogs() throws Exception {
		setDirectConnect("bad host", PASSWORD);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("The server host is invalid. Check the host name in Settings.", latestMessage());
		// resetApp and ShadowAlertDialog.reset clear the previous case, so latestMessage can't
		// return the previous case's dialog.
		resetApp();
		ShadowAlertDialog.reset();

		setDirectConnect("127.0.0.1", "wrong");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(latestMessage().startsWith("The password is wrong"));
		assertEquals(0, HaDeviceManager.getDeviceManager().devices.size());
		resetApp();
		ShadowAlertDialog.reset();

		server.stop(1000);
		// The server restarts on the same port with home.json's serverVersion 3.1.0 replaced by
		// 1.9.5; the app needs 2.0.0 or later.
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

	@Test
	public void destroyingTheConnectionAfterALossStopsItsRetries() throws Exception {
		startMain();
		server.stop(1000);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		ArrayList<Throwable> thrown = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// For the next six seconds, exceptions thrown on any thread without a handler land in
		// thrown instead of ending the run; the previous handler is restored before the assert.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		ConnectionFactory.destroy();
		Thread.sleep(6000);
		Thread.setDefaultUncaughtExceptionHandler(was);
		// An empty list prints as [], so any exception shows in the failure message.
		assertEquals("[]", thrown.toString());
	}

	@Test
	public void aLostConnectionReachesTheScreenLeftVisibleWhenTheFirstFinished() throws Exception {
		ActivityController<MainActivity> main = startMain();
		// A second screen is opened before the first one finishes, so the dialog after the server
		// stops must attach to it.
		ShortCutSetupActivity setup = Robolectric.buildActivity(ShortCutSetupActivity.class).setup().get();
		main.get().finish();
		main.pause().stop().destroy();
		server.stop(1000);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		// The dialog's context wraps the activity that shows it, so getBaseContext gives that
		// screen.
		assertSame(setup, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
	}

	private static String latestMessage() throws InterruptedException {
		// The wait's result is ignored; if no dialog appeared, the read below fails instead.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void panelsRunADeviceASceneAndARoom() throws Exception {
		// Panel 1 is device 104, panel 2 scene 2 and panel 3 room 2; panel 4 stays empty, so it
		// shows Tap to set up.
		Screens.setPanel(R.id.panel1, PanelShortCut.TYPE_DEVICE_SHORTCUT, "Hallway Thermostat", "104");
		Screens.setPanel(R.id.panel2, PanelShortCut.TYPE_SCENE, "Movie Night", "2");
		Screens.setPanel(R.id.panel3, PanelShortCut.TYPE_ROOM, "Kitchen", "2");
		MainActivity main = startMain().get();
		assertEquals(Arrays.asList("Hallway Thermostat", "Movie Night", "Kitchen", "Tap to set up"),
				texts(Screens.content(main), new ArrayList<String>()).subList(0, 4));
		// A device panel hides its spImage.
		assertEquals(View.GONE, main.findViewById(R.id.panel1).findViewById(R.id.spImage).getVisibility());

		main.findViewById(R.id.panel1).performClick();
		Screens.layOut(main);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ThermostatFragment);

		main.findViewById(R.id.panel2).performClick();
		// A scene panel sends activateScene with its id as soon as it is tapped.
		assertTrue(received("activateScene {\"sceneId\":\"2\"}"));
		assertTrue(waitFor(() -> toasts().contains("Scene activated"), 1000));

		main.findViewById(R.id.panel3).performClick();
		// A room panel lists that room's devices, each row giving state, name and last change as
		// Screens.rows joins them.
		assertEquals(Arrays.asList("off | COFFEE MAKER | turned off just now", "closed | BACK DOOR SENSOR | closed just now",
				"off | KITCHEN LIGHTS | turned off just now"), Screens.rows(Screens.list(main)));
		assertEquals("Kitchen", ((TextView) main.findViewById(R.id.list_header)).getText().toString());
	}

	@Test
	public void aSearchListsOnlyTheMatchingDevices() throws Exception {
		ActivityController<MainActivity> main = startMain();
		// newIntent delivers the search to the running activity, which then lists only the
		// matching devices.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "LIGHT"));
		assertEquals(Arrays.asList("off | PORCH LIGHT | turned off just now", "off | KITCHEN LIGHTS | turned off just now"),
				Screens.rows(Screens.list(main.get())));
		assertEquals("Search results", ((TextView) main.get().findViewById(R.id.list_header)).getText().toString());

		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "garden"));
		// A query with no matches empties the list but keeps the Search results header.
		assertEquals(0, Screens.list(main.get()).getCount());
		assertEquals("Search results", ((TextView) main.get().findViewById(R.id.list_header)).getText().toString());
	}
}
