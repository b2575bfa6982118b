package com.obvotix;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.GeofencingClient;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.ha.library.BaseActivity;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.service.CloudConnectService;
import com.obvotix.service.ConnectionFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.HomeController;
import standin.HomeControllerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start command and the tests share: the home controller stand-in on a free loopback
 * port, the app's direct-connect settings pointing at it, and a clean slate of the app's static
 * state (which Robolectric keeps between tests) before and after each run.
 */
public abstract class StandInRun {

	public static final String PASSWORD = "secret";
	protected HomeController controller;
	protected HomeControllerServer server;
	protected int port;

	@Before
	public void startStandIn() throws Exception {
		// State is cleared before the run as well as after it, so a test starts clean even if an
		// earlier one did not.
		resetApp();
		controller = new HomeController(new String(Files.readAllBytes(Paths.get("stubs/home.json")), "UTF-8"), PASSWORD);
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new HomeControllerServer(port, controller);
		server.start();
	}

	@After
	public void stopStandIn() throws Exception {
		// The manager exists only if the test connected.
		if (ConnectionFactory.manager != null)
			ConnectionFactory.manager.disconnect();
		server.stop(1000);
		resetApp();
	}

	protected static void resetApp() {
		ConnectionFactory.destroy();
		// Nulling each cached singleton makes its next getter build a fresh one. Robolectric keeps
		// these static fields from one test to the next.
		ReflectionHelpers.setStaticField(HaDeviceManager.class, "_deviceManager", null);
		ReflectionHelpers.setStaticField(BaseActivity.class, "client", null);
		ReflectionHelpers.setStaticField(BaseActivity.class, "dm", null);
		ReflectionHelpers.setStaticField(BaseActivity.class, "screenCount", 0);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		CloudConnectService.lastConnectAttempt = 0;
		GeofencingClient.fences.clear();
	}

	/** Points the app's direct connection at the stand-in. */
	protected void setDirectConnect(String host, String password) {
		// The port is stored as a string. commit() writes synchronously, so the activity started
		// next reads these values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_host", host).putString("server_port", "" + port)
				.putString("server_password", password).putBoolean("is_direct_connect_enabled", true).commit();
	}

	/** Launches the app connected to the stand-in, with its devices, scenes and rooms loaded. */
	protected ActivityController<MainActivity> startMain() throws InterruptedException {
		setDirectConnect("127.0.0.1", PASSWORD);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		HaDeviceManager dm = HaDeviceManager.getDeviceManager();
		// Loading counts as done only once rooms, scenes and devices are all non-empty, within 15
		// seconds.
		waitFor(() -> dm.rooms.size() > 0 && dm.scenes.size() > 0 && dm.devices.size() > 0, 15000);
		return main;
	}

	/** Runs the main looper and waits in real time until the condition holds or time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		// One last check after time is up, so a condition met during the final sleep still counts.
		return condition.getAsBoolean();
	}

	/** Waits until the stand-in has received a command that starts with the given text. */
	protected boolean received(String command) throws InterruptedException {
		// This is a prefix match, so the text need only be the start of the command.
		return waitFor(() -> controller.received().stream().anyMatch(c -> c.startsWith(command)), 10000);
	}

	public static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			texts.add((String) ReflectionHelpers.getField(shadowOf(toast), "text"));
		return texts;
	}

	/** The texts a view and its children show. */
	public static List<String> texts(View view, List<String> texts) {
		// Hidden views and empty texts are skipped. Children are visited depth-first in child
		// order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
		return texts;
	}
}
