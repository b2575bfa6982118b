package com.obvotix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obvotix.AppTestRunner;
import com.obvotix.OutsideStartRun;
import com.obvotix.incontrol.ui.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class NotificationSceneLaunchReceiverTest extends OutsideStartRun {

	@Test
	public void eachButtonActivatesItsOwnSceneAndClearsTheNotification() throws Exception {
		setDirectConnect("127.0.0.1", PASSWORD);
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		MessageReceivingService.postNotification(new Intent(context, MainActivity.class), context, "Front door opened", "Front Door Lock",
				false, "107", false, new JSONArray().put("Good Morning|1").put("Leaving Home|3"));
		Notification.Action[] buttons = shadowOf(manager).getAllNotifications().get(0).actions;
		assertEquals("Good Morning", buttons[0].title);
		buttons[0].actionIntent.send();
		assertEquals("1", runWidgetService().getStringExtra("sceneId"));
		assertEquals(0, shadowOf(manager).size());
		assertTrue(heard("activateScene {\"sceneId\":\"1\"}"));
		buttons[1].actionIntent.send();
		assertEquals("3", runWidgetService().getStringExtra("sceneId"));
		assertTrue(heard("activateScene {\"sceneId\":\"3\"}"));
	}
}
