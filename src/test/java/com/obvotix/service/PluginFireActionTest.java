/*
 * Exercises the plugin edit screen PluginEditSetting and the PluginFireAction receiver. edit fills
 * the screen for a scene or a device and returns its result intent. fire broadcasts the saved
 * bundle back to the receiver, and runWidgetService from OutsideStartRun runs the service that the
 * receiver started, so heard can check the command the controller got. The edit screen offers the
 * scenes and devices that an earlier startMain saved, so tests that pick by name call it first.
 */
package com.obvotix.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.obvotix.AppTestRunner;
import com.obvotix.OutsideStartRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.PluginEditSetting;
import com.obvotix.util.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PluginFireActionTest extends OutsideStartRun {

	/**
	 * Extra key under which the edit screen returns the setting's bundle and under which fire
	 * hands it to the receiver.
	 */
	static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

	static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<String>();
		Adapter adapter = spinner.getAdapter();
		// Casts each adapter entry to String, so an adapter holding other types would fail here.
		for (int i = 0; i < adapter.getCount(); i++)
			items.add((String) adapter.getItem(i));
		return items;
	}

	/** Picks a scene (or, with level >= 0, a device powered on or off at that level) and taps OK. */
	static Intent edit(String name, int level, boolean powered) {
		PluginEditSetting edit = Robolectric.buildActivity(PluginEditSetting.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
		// A negative level means a scene setting; zero and above select device activation with
		// that seek bar level.
		if (level >= 0) {
			edit.findViewById(R.id.rdoDeviceActivation).performClick();
			((SeekBar) edit.findViewById(R.id.sbLevel)).setProgress(level);
			edit.findViewById(powered ? R.id.rdoPoweredOn : R.id.rdoPoweredOff).performClick();
		}
		// The same level check picks the device spinner or the scene spinner; indexOf gives -1
		// when the name is not offered.
		Spinner spinner = (Spinner) edit.findViewById(level >= 0 ? R.id.spDevices : R.id.spScenes);
		spinner.setSelection(items(spinner).indexOf(name));
		shadowOf(edit).clickMenuItem(R.id.plugin_action_ok);
		// OK must finish with RESULT_OK, and its result intent carries the blurb and the bundle.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		return shadowOf(edit).getResultIntent();
	}

	void fire(Bundle bundle) {
		Context context = RuntimeEnvironment.getApplication();
		// setClass makes the broadcast explicit, so it reaches PluginFireAction without matching
		// any intent filter.
		context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
				.setClass(context, PluginFireAction.class).putExtra(EXTRA_BUNDLE, bundle));
	}

	@Test
	public void editedSettingsFireAtTheHomeController() throws Exception {
		startMain(); // the app saves the scene and device lists it loads
		PluginEditSetting edit = Robolectric.buildActivity(PluginEditSetting.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
		// Scenes appear in the order the app saved them.
		assertEquals("[Good Morning, Movie Night, Leaving Home]", items((Spinner) edit.findViewById(R.id.spScenes)).toString());
		assertTrue(items((Spinner) edit.findViewById(R.id.spDevices)).contains("Kitchen Lights"));

		Intent scene = edit("Leaving Home", -1, true);
		assertEquals("Activate scene Leaving Home", scene.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		fire(scene.getBundleExtra(EXTRA_BUNDLE));
		// Leaving Home fires with sceneId 3, which the controller then receives as activateScene.
		assertEquals("3", runWidgetService().getStringExtra("sceneId"));
		assertTrue(heard("activateScene {\"sceneId\":\"3\"}"));

		Intent device = edit("Kitchen Lights", 60, true);
		assertEquals("Power on device Kitchen Lights", device.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		fire(device.getBundleExtra(EXTRA_BUNDLE));
		runWidgetService();
		// Level 60 with powered on is sent as setLevel with level 60 for device 112.
		assertTrue(heard("setLevel {\"deviceId\":\"112\",\"level\":60}"));

		Bundle invalid = device.getBundleExtra(EXTRA_BUNDLE);
		// Without the device id the receiver starts no service, so runWidgetService returns null.
		invalid.remove("com.moonlitsoftware.incontrol.extra.deviceid");
		fire(invalid);
		assertNull(runWidgetService());
	}

	@Test
	public void aSavedSettingWhoseSceneIsGoneOpensOnTheFirstScene() throws Exception {
		startMain();
		Bundle saved = edit("Leaving Home", -1, true).getBundleExtra(EXTRA_BUNDLE);
		// Replaces the saved scenes with a list that lacks Leaving Home, so the saved setting now
		// names a missing scene.
		Settings.setSceneJson(RuntimeEnvironment.getApplication(), "[{\"sceneId\":\"1\",\"sceneName\":\"Good Morning\"},{\"sceneId\":\"2\",\"sceneName\":\"Movie Night\"}]");
		PluginEditSetting edit = Robolectric.buildActivity(PluginEditSetting.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(EXTRA_BUNDLE, saved)).setup().get();
		shadowOf(edit).clickMenuItem(R.id.plugin_action_ok);
		// The edit screen falls back to the first listed scene, Good Morning.
		assertEquals("Activate scene Good Morning", shadowOf(edit).getResultIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
	}

	@Test
	public void withNoScenesSavedYetOkStillReturnsTheSetting() {
		// No startMain here, so no scene list has been saved yet.
		PluginEditSetting edit = Robolectric.buildActivity(PluginEditSetting.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
		shadowOf(edit).clickMenuItem(R.id.plugin_action_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	@Test
	public void poweredOffAndOnSettingsSwitchTheDeviceOffAndOn() throws Exception {
		startMain();
		// Level 0 with powered off builds an off setting for device 101.
		Bundle off = edit("Porch Light", 0, false).getBundleExtra(EXTRA_BUNDLE);
		// Firing the off setting twice shows whether each fire sends an explicit state or flips
		// the current one.
		for (int i = 0; i < 2; i++) {
			fire(off);
			runWidgetService();
		}
		// Both fires must send setPower false; until waits for the second copy, since the commands
		// arrive asynchronously.
		assertTrue(until(() -> controller.received().stream().filter(c -> c.equals("setPower {\"deviceId\":\"101\",\"powered\":false}")).count() == 2));
		fire(edit("Porch Light", 0, true).getBundleExtra(EXTRA_BUNDLE));
		runWidgetService();
		assertTrue(heard("setPower {\"deviceId\":\"101\",\"powered\":true}"));
		// None of the three fires may send a togglePower command.
		assertFalse(controller.received().stream().anyMatch(c -> c.startsWith("togglePower")));
	}
}
