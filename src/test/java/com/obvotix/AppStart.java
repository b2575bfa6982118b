/*
 * Chooses a setup from the "start" system property. The direct, badhost and badpassword modes set
 * a direct connection, cloud starts CloudStandIn and signs in through SettingsActivity, and none
 * leaves the app unconfigured. It then runs MainActivity through setup and waits until rooms have
 * loaded or a dialog is showing. Finally it prints the toasts, showing alert dialogs, the text in
 * mainContent, the device manager's devices, scenes and rooms, the next activity started and the
 * commands the controller received, then saves a screenshot under target.
 */
package com.obvotix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaRoom;
import com.obvotix.ha.HaScene;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.incontrol.ui.SettingsActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;
import standin.HomeController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: runs the app as a phone would, under Robolectric, against the home
 * controller stand-in, and prints what the screen shows. -Dstart=direct (default), none, badhost,
 * badpassword or cloud picks the setup.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandInRun {

	public static final String CLOUD_USER = "homeowner";
	public static final String CLOUD_PASSWORD = "cloudpass";

	@Test
	public void start() throws Exception {
		String mode = System.getProperty("start", "direct");
		CloudStandIn cloud = null;
		if (mode.equals("badhost") || mode.equals("badpassword") || mode.equals("direct"))
			setDirectConnect(mode.equals("badhost") ? "bad host" : "127.0.0.1", mode.equals("badpassword") ? "wrong" : PASSWORD);
		if (mode.equals("cloud")) {
			cloud = CloudStandIn.start(controller, CLOUD_USER, CLOUD_PASSWORD, "channel-1");
			// setup() runs the activity through onResume, so its preference listener is registered
			// before the writes below.
			ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
			// server_password goes first because it is not a cloud key and is ignored by the
			// listener; writing cloud_user then finds the password empty, and writing
			// cloud_password starts the sign-in.
			PreferenceManager.getDefaultSharedPreferences(settings.get()).edit().putString("server_password", PASSWORD).commit();
			PreferenceManager.getDefaultSharedPreferences(settings.get()).edit().putString("cloud_user", CLOUD_USER).commit();
			PreferenceManager.getDefaultSharedPreferences(settings.get()).edit().putString("cloud_password", CLOUD_PASSWORD).commit();
			// Waits up to 15 seconds for the sign-in toast.
			waitFor(() -> toasts().size() > 0, 15000);
			System.out.println("== Settings: " + toasts());
			// Pausing unregisters the listener before the main screen starts.
			settings.pause().stop();
		}
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Loaded rooms mean the connection worked, and a dialog means it failed; either one ends
		// the wait.
		waitFor(() -> HaDeviceManager.getDeviceManager().rooms.size() > 0 || ShadowDialog.getLatestDialog() != null, 15000);
		// The condition never holds, so this waits the full 1.5 seconds for late replies and
		// toasts.
		waitFor(() -> false, 1500);
		print(main.get(), controller);
		screenshot(main.get(), "target/screenshot-" + mode + ".png");
		if (cloud != null)
			cloud.stop();
	}

	static void print(MainActivity activity, HomeController controller) {
		System.out.println("== Toasts: " + toasts());
		// Only alert dialogs still showing are printed; dismissed ones stay in the shown list.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing())
				System.out.println("== Dialog: " + shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
		}
		System.out.println("== Screen text: " + texts(activity.findViewById(R.id.mainContent), new ArrayList<String>()));
		HaDeviceManager dm = HaDeviceManager.getDeviceManager();
		for (HaDevice device : dm.devices)
			System.out.println("== Device: " + device.getNodeName() + " (" + device.getDeviceType() + "): " + device.getStatus());
		for (HaScene scene : dm.scenes)
			System.out.println("== Scene: " + scene.sceneName);
		for (HaRoom room : dm.rooms)
			System.out.println("== Room: " + room.roomName);
		// Peeking leaves the intent queued.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null)
			System.out.println("== Next screen: " + next.getComponent().getClassName());
		System.out.println("== The home controller received: " + controller.received());
	}

	static void screenshot(MainActivity activity, String file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Measured and laid out at an exact 480 by 800 before drawing, matching the bitmap size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screenshot: " + file);
	}
}
