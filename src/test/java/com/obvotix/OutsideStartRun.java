package com.obvotix;

import android.content.Intent;
import android.os.Looper;

import com.obvotix.util.WidgetService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the app's starts from outside its screens share (widgets, NFC tags,
 * notification buttons, the Tasker plug-in): they all end in WidgetService. Two seconds after
 * activating a scene over a connection it opened, WidgetService ends the process with
 * System.exit, so these waits never move the main looper's clock: they only run what is due.
 */
public abstract class OutsideStartRun extends StandInRun {

	/** Runs the WidgetService start the app asked for, as the phone would; null if it asked none. */
	protected Intent runWidgetService() {
		// Runs what is already due on the main looper without moving its clock, so start requests
		// the app queued are recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Other services are taken off the list and dropped. Only the first WidgetService start
		// runs.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(WidgetService.class.getName())) {
				// Flags 0, start id 1.
				Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
				return intent;
			}
		return null;
	}

	/** Waits in real time, without moving the main looper's clock, until the condition holds. */
	protected static boolean until(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds of real time; a timeout returns false rather than failing.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Waits (as until does) until the stand-in got a command that starts with the given text. */
	protected boolean heard(String command) throws InterruptedException {
		return until(() -> controller.received().stream().anyMatch(c -> c.startsWith(command)));
	}
}
