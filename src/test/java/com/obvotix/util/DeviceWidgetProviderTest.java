/*
 * Drives the device widget through Robolectric: a widget is created in the shadow
 * AppWidgetManager, its configure activity is started with that widget id, and the widget's view
 * is then checked and clicked. The first test cancels one configuration and completes another by
 * picking a device, then follows the click through the widget service to the command sent and the
 * toast. The second test checks that unreadable saved devices finish the configure activity at
 * once. configure and choose are public static helpers that take a widget id and a device label.
 */
package com.obvotix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.OutsideStartRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.DeviceWidgetActivityConfig;
import com.obvotix.service.ConnectionFactory;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class DeviceWidgetProviderTest extends OutsideStartRun {

	/** The launcher's APPWIDGET_CONFIGURE for a new device widget; its device list dialog is the latest. */
	public static Activity configure(int id) {
		return Robolectric.buildActivity(DeviceWidgetActivityConfig.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
	}

	/** Picks the device in the configure screen's list. */
	public static void choose(String device) {
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The row is found by its label rather than a fixed position, so the test does not depend
		// on the order of the device list.
		shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf(device));
	}

	@Test
	public void placedWidgetShowsAndTogglesItsDeviceAndLeavesTheAppConnected() throws Exception {
		startMain(); // the app saves the device list it loads
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int unset = widgets.createWidget(DeviceWidgetProvider.class, R.layout.widget_device);
		Activity config = configure(unset);
		// Cancelling without a pick must give RESULT_CANCELED and leave the widget with no device,
		// which Settings reports as an empty string.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
		assertEquals("", Settings.getDeviceWidgetDeviceId(config, unset));

		// A second widget gets its own id, so the cancelled widget's settings play no part in the
		// checks below.
		int id = widgets.createWidget(DeviceWidgetProvider.class, R.layout.widget_device);
		config = configure(id);
		choose("Kitchen Lights");
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		View widget = widgets.getViewFor(id);
		assertEquals("Kitchen Lights", ((TextView) widget.findViewById(R.id.sdDeviceName)).getText().toString());
		assertEquals("off", ((TextView) widget.findViewById(R.id.sdDeviceStatus)).getText().toString());
		// The icon is compared by the resource id its drawable was created from; a new widget is
		// expected to show the device as off.
		assertEquals(R.drawable.icon_list_dimmer_off, shadowOf(((ImageView) widget.findViewById(R.id.sdIcon)).getDrawable()).getCreatedFromResId());

		widget.performClick();
		// The extra marks the click as a device toggle, and the command that follows names device
		// 112 for Kitchen Lights.
		assertTrue(runWidgetService().getBooleanExtra(WidgetService.EXTRA_IS_DEVICE_TOGGLE_ID, false));
		assertTrue(heard("togglePower {\"deviceId\":\"112\"}"));
		assertTrue(until(() -> toasts().contains("Device toggled")));
		// WidgetService did not open the app's connection, so it leaves it open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// Idling the main looper does not run background threads, so the real sleep gives them
		// time to act before the connection is checked.
		Thread.sleep(500);
		assertTrue(ConnectionFactory.manager.isConnected());
	}

	@Test
	public void unreadableSavedDevicesCloseTheConfigureScreen() throws Exception {
		Settings.setDeviceJson(RuntimeEnvironment.getApplication(), "");
		// Empty device JSON cannot be read as a list, so the activity must be finishing right
		// after setup, even with a plain Intent that has no widget id.
		assertTrue(Robolectric.buildActivity(DeviceWidgetActivityConfig.class, new Intent()).setup().get().isFinishing());
	}
}
