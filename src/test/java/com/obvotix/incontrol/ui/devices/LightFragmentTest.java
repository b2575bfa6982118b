/*
 * Checks LightFragment, the device dialog opened from a list row. Quick buttons and the level bar
 * send setPower and setLevel. Devices without a level bar show two buttons with their own labels.
 * The timer sends hours and minutes, and the star toggles the favorite. The dialog still follows
 * the level after a pause and resume, and a dialog for an unknown id still sends. tapRow, text,
 * openLights and buttons hold the steps the tests repeat.
 */
package com.obvotix.incontrol.ui.devices;

import android.app.SearchManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.util.PanelShortCut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LightFragmentTest extends StandInRun {

	/** Taps the list row that shows the device and returns the view of the dialog it opens. */
	static View tapRow(MainActivity main, String device) {
		ListView list = Screens.list(main);
		View row = Screens.row(list, device);
		list.performItemClick(row, list.getPositionForView(row), 0);
		// Screens.dialog returns the view of the dialog the tap opened.
		return Screens.dialog(main);
	}

	static String text(View dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	MainActivity openLights() throws Exception {
		// The dimmers shortcut has no id, so an empty one is passed.
		Screens.setPanel(R.id.panel1, PanelShortCut.TYPE_DEVICE_DIMMERS, "Lights", "");
		MainActivity main = startMain().get();
		main.findViewById(R.id.panel1).performClick();
		return main;
	}

	@Test
	public void quickButtonsAndTheLevelBarSendLevels() throws Exception {
		MainActivity main = openLights();
		View dialog = tapRow(main, "LIVING ROOM LAMP");
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof LightFragment);
		assertEquals("LIVING ROOM LAMP", text(dialog, R.id.tvDeviceName));
		dialog.findViewById(R.id.quick1).performClick();
		// quick1 turns the lamp off with setPower rather than setLevel 0.
		assertTrue(received("setPower {\"deviceId\":\"102\",\"powered\":false}"));
		int[] quick = { R.id.quick2, R.id.quick3, R.id.quick4, R.id.quick5 };
		// Pairs by index with quick: quick2 sends 15, quick3 30, quick4 80 and quick5 99.
		int[] levels = { 15, 30, 80, 99 };
		for (int i = 0; i < quick.length; i++) {
			dialog.findViewById(quick[i]).performClick();
			assertTrue(received("setLevel {\"deviceId\":\"102\",\"level\":" + levels[i] + "}"));
		}

		// The level bar follows the device: let the last level come back before sliding it.
		assertTrue(waitFor(() -> HaDeviceManager.getDeviceManager().getDevice("102").getLevel() == 99, 5000));
		SeekBar level = (SeekBar) dialog.findViewById(R.id.sbLevel);
		// The count of commands before the drag, so it can show that the move alone adds none.
		int sent = controller.received().size();
		Screens.touch(level, MotionEvent.ACTION_DOWN, 20, 10);
		Screens.touch(level, MotionEvent.ACTION_MOVE, level.getWidth() / 3, 10);
		// A condition that is never true makes waitFor a plain 300 ms pause, giving any send time
		// to arrive.
		waitFor(() -> false, 300);
		assertEquals(sent, controller.received().size());
		// Only the release sends, with the bar's progress at that moment, which lies strictly
		// between 0 and 99.
		Screens.touch(level, MotionEvent.ACTION_UP, level.getWidth() / 3, 10);
		assertTrue(level.getProgress() > 0 && level.getProgress() < 99);
		assertTrue(received("setLevel {\"deviceId\":\"102\",\"level\":" + level.getProgress() + "}"));

		dialog = tapRow(main, "PORCH LIGHT");
		// PORCH LIGHT shows no level bar, only Off and On, and quick5 is its On.
		assertEquals(Arrays.asList("Off", "On"), buttons(dialog));
		dialog.findViewById(R.id.quick5).performClick();
		assertTrue(received("setPower {\"deviceId\":\"101\",\"powered\":true}"));
	}

	@Test
	public void aPausedAndResumedDialogStillFollowsTheLevel() throws Exception {
		Screens.setPanel(R.id.panel1, PanelShortCut.TYPE_DEVICE_DIMMERS, "Lights", "");
		ActivityController<MainActivity> main = startMain();
		main.get().findViewById(R.id.panel1).performClick();
		View dialog = tapRow(main.get(), "LIVING ROOM LAMP");
		// The activity is paused and resumed in place; the shown level must still change, here to
		// 15 from quick2.
		main.pause().resume();
		dialog.findViewById(R.id.quick2).performClick();
		assertTrue(waitFor(() -> ((SeekBar) dialog.findViewById(R.id.sbLevel)).getProgress() == 15, 5000));
	}

	@Test
	public void theQuickButtonsOfADialogForAnUnknownDeviceStillSend() throws Exception {
		MainActivity main = startMain().get();
		// No device has id 999; the dialog is shown directly under the dialog tag.
		LightFragment.newInstance("999").show(main.getSupportFragmentManager(), "dialog");
		Screens.dialog(main).findViewById(R.id.quick1).performClick();
		assertTrue(received("setPower {\"deviceId\":\"999\",\"powered\":false}"));
	}

	@Test
	public void theTimerSendsThePickedTimeAndTheStarTogglesTheFavorite() throws Exception {
		View dialog = tapRow(openLights(), "LIVING ROOM LAMP");
		dialog.findViewById(R.id.llTimerToggleButton).performClick();
		View hours = dialog.findViewById(R.id.tnpHours), minutes = dialog.findViewById(R.id.tnpMinutes);
		// Each picker's llTextControls is tapped before its plus or minus.
		hours.findViewById(R.id.llTextControls).performClick();
		hours.findViewById(R.id.ibPlus).performClick();
		hours.findViewById(R.id.ibPlus).performClick();
		minutes.findViewById(R.id.llTextControls).performClick();
		minutes.findViewById(R.id.ibMinus).performClick();
		minutes.findViewById(R.id.ibMinus).performClick();
		// texts reads the timer controls in order, with the hours picker showing 2 and the minutes
		// picker 59 after two minus presses.
		assertEquals(Arrays.asList("2", "Hours", "59", "Minutes", "Turn off"), texts(dialog.findViewById(R.id.llTimerControls), new ArrayList<String>()));
		dialog.findViewById(R.id.ibStartTimer).performClick();
		assertTrue(received("setTimer {\"deviceId\":\"102\",\"powered\":false,\"hours\":2,\"minutes\":59}"));
		// Starting the timer hides its controls.
		assertEquals(View.GONE, dialog.findViewById(R.id.llTimerControls).getVisibility());

		ImageView star = (ImageView) dialog.findViewById(R.id.ivFavorite);
		HaDevice lamp = HaDeviceManager.getDeviceManager().getDevice("102");
		star.performClick();
		// Each tap flips both the stored favorite and the star's drawable, checked after each of
		// the two taps.
		assertTrue(lamp.isFavorite(RuntimeEnvironment.getApplication()));
		assertEquals(R.drawable.title_icon_favorites_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertFalse(lamp.isFavorite(RuntimeEnvironment.getApplication()));
		assertEquals(R.drawable.title_icon_favorites_off, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	/** The labels of the dialog's buttons and level bar that show. */
	static List<String> buttons(View dialog) {
		// Reads the labels of llQuickButtons in order.
		List<String> shown = texts(dialog.findViewById(R.id.llQuickButtons), new ArrayList<String>());
		// isShown also checks the bar's parents, so a bar inside a hidden container adds no entry.
		if (dialog.findViewById(R.id.sbLevel).isShown())
			shown.add("level bar");
		return shown;
	}

	@Test
	public void aLockAndAGarageDoorShowTheirTwoButtons() throws Exception {
		ActivityController<MainActivity> main = startMain();
		// The search for door leaves both devices below in the list, so tapRow can find each of
		// them.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "door"));
		View dialog = tapRow(main.get(), "FRONT DOOR LOCK");
		assertEquals(Arrays.asList("Unlock", "Lock"), buttons(dialog));
		dialog.findViewById(R.id.quick1).performClick();
		assertTrue(received("setPower {\"deviceId\":\"107\",\"powered\":false}"));

		dialog = tapRow(main.get(), "GARAGE DOOR");
		assertEquals(Arrays.asList("Close", "Open"), buttons(dialog));
		dialog.findViewById(R.id.quick5).performClick();
		assertTrue(received("setPower {\"deviceId\":\"108\",\"powered\":true}"));
	}
}
