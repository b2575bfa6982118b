/*
 * Configures a scene widget by picking from its configure dialog, checks the scene name the widget
 * shows, and follows a click through the widget service to the activate command, expecting the
 * app's connection to stay open. A second test checks that unreadable saved scenes finish the
 * configure activity at once.
 */
package com.obvotix.util;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.OutsideStartRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.SceneWidgetActivityConfig;
import com.obvotix.service.ConnectionFactory;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SceneWidgetProviderTest extends OutsideStartRun {

	@Test
	public void configuredWidgetShowsAndActivatesItsScene() throws Exception {
		startMain(); // the app saves the scene list it loads
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = widgets.createWidget(SceneWidgetProvider.class, R.layout.widget_scene);
		ActivityController<SceneWidgetActivityConfig> config = Robolectric.buildActivity(SceneWidgetActivityConfig.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		// Position 1 of the scene list is expected to be Movie Night, whose activate command below
		// carries scene id 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
		View widget = widgets.getViewFor(id);
		assertEquals("Movie Night", ((TextView) widget.findViewById(R.id.swSceneName)).getText().toString());
		widget.performClick();
		// The service intent must carry the id of the widget that was clicked, 0 meaning the extra
		// is absent.
		assertEquals(id, runWidgetService().getIntExtra(WidgetService.EXTRA_WIDGET_ID, 0));
		assertTrue(heard("activateScene {\"sceneId\":\"2\"}"));
		// The app was connected already, so WidgetService leaves its connection and process alone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// The main looper idle does not run background threads, so the real sleep gives them time
		// before the connection is checked.
		Thread.sleep(500);
		assertTrue(ConnectionFactory.manager.isConnected());
	}

	@Test
	public void unreadableSavedScenesCloseTheConfigureScreen() throws Exception {
		Settings.setSceneJson(RuntimeEnvironment.getApplication(), "");
		// Empty scene JSON cannot be read as a list, so the screen must be finishing right after
		// setup rather than showing a dialog.
		assertTrue(Robolectric.buildActivity(SceneWidgetActivityConfig.class, new Intent()).setup().get().isFinishing());
	}
}
