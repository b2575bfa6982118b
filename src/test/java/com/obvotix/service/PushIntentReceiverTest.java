/*
 * Sends GCM receive broadcasts through push and checks what the app's receiver does with them: the
 * notification it posts, its scene buttons, and the device widget it redraws. A notification
 * button is run through runWidgetService from OutsideStartRun, after which heard confirms that the
 * scene command reached the controller.
 */
package com.obvotix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.OutsideStartRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.MainActivity;

import com.obvotix.util.DeviceWidgetProvider;
import com.obvotix.util.DeviceWidgetProviderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PushIntentReceiverTest extends OutsideStartRun {

	@Test
	public void pushShowsItsButtonsAndEachActivatesItsSceneAndClearsTheNotification() throws Exception {
		setDirectConnect("127.0.0.1", PASSWORD);
		// Buttons are given as "name|sceneId" strings; the entry "Lights" has no id.
		push("message", "Front door opened", "subText", "Front Door Lock", "buttons", "[\"Good Morning|1\",\"Lights\",\"Leaving Home|3\"]");
		Notification shown = notifications().getAllNotifications().get(0);
		assertEquals("Front door opened", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Front Door Lock", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		Notification.Action[] buttons = shown.actions;
		// Only the two entries with a scene id become actions, so "Lights" is dropped and Leaving
		// Home is second.
		assertEquals(2, buttons.length);
		assertEquals("Leaving Home", buttons[1].title);
		buttons[1].actionIntent.send();
		assertEquals("3", runWidgetService().getStringExtra("sceneId"));
		// Sending a button also clears the notification.
		assertEquals(0, notifications().size());
		assertTrue(heard("activateScene {\"sceneId\":\"3\"}"));
		buttons[0].actionIntent.send();
		assertEquals("1", runWidgetService().getStringExtra("sceneId"));
		assertTrue(heard("activateScene {\"sceneId\":\"1\"}"));
	}

	@Test
	public void firstNotificationsButtonKeepsItsSceneAfterASecondPush() throws Exception {
		setDirectConnect("127.0.0.1", PASSWORD);
		push("message", "Front door opened", "buttons", "[\"Good Morning|1\"]");
		// Keeps the first notification's button before the second push replaces what is shown.
		Notification.Action first = notifications().getAllNotifications().get(0).actions[0];
		push("message", "Garage open", "sticky", "true", "deviceId", "107", "buttons", "[\"Leaving Home|3\"]");
		first.actionIntent.send();
		// The older intent still carries sceneId 1 although the second push offered scene 3, so
		// the second push did not overwrite the first one's extras.
		assertEquals("1", runWidgetService().getStringExtra("sceneId"));
		// The first notification in the list is now the garage push.
		assertEquals("Garage open", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertTrue(heard("activateScene {\"sceneId\":\"1\"}"));
	}

	@Test
	public void levelPushRedrawsThePlacedDeviceWidget() throws Exception {
		startMain(); // the app saves the device list the widget's configure screen offers
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = widgets.createWidget(DeviceWidgetProvider.class, R.layout.widget_device);
		// Configures the new widget instance for Kitchen Lights, device 112.
		DeviceWidgetProviderTest.configure(id);
		DeviceWidgetProviderTest.choose("Kitchen Lights");
		// A push with only a device id and a level redraws the widget placed for that device: 60
		// shows as status text with the dimmer-on icon.
		push("deviceId", "112", "level", "60");
		View widget = widgets.getViewFor(id);
		assertEquals("60", ((TextView) widget.findViewById(R.id.sdDeviceStatus)).getText().toString());
		assertEquals(R.drawable.icon_list_dimmer_on, shadowOf(((ImageView) widget.findViewById(R.id.sdIcon)).getDrawable()).getCreatedFromResId());
	}

	/** A GCM push, as the phone delivers it to the receiver the manifest declares. */
	private static void push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras are read as key and value pairs; an odd count throws on the last key.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper runs the receiver before the caller looks at notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
