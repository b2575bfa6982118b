/*
 * Follows an empty panel through setup. Tapping panel3 starts ShortCutSetupActivity with the
 * panel's id, and the setup list offers categories, scenes, rooms and devices. Picking Lights
 * finishes the setup. The panel then shows Lights with the switch-on icon and opens the light list
 * when tapped.
 */
package com.obvotix.incontrol.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ShortCutSetupActivityTest extends StandInRun {

	@Test
	public void anEmptyPanelOpensTheSetupAndThenShowsAndRunsTheChosenShortcut() throws Exception {
		ActivityController<MainActivity> main = startMain();
		View panel = main.get().findViewById(R.id.panel3);
		assertEquals(Arrays.asList("Tap to set up"), texts(panel, new ArrayList<String>()));
		panel.performClick();
		Intent setupIntent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ShortCutSetupActivity.class.getName(), setupIntent.getComponent().getClassName());
		// The default of 0 makes the check fail if the extra is missing.
		assertEquals(R.id.panel3, setupIntent.getIntExtra(MainActivity.EXTRA_PANEL_ID, 0));

		main.pause();
		ActivityController<ShortCutSetupActivity> setup = Robolectric.buildActivity(ShortCutSetupActivity.class, setupIntent).setup();
		ListView list = (ListView) setup.get().findViewById(R.id.lvShortCut);
		// Categories, the 11 category shortcuts, then the 3 scenes, 4 rooms and 13 devices, each under a header
		assertEquals(35, list.getCount());
		assertEquals(Arrays.asList("Categories", "Lights", "Switches"), Screens.rows(list).subList(0, 3));
		assertNotNull(Screens.row(list, "Movie Night"));
		assertNotNull(Screens.row(list, "Kitchen"));
		assertNotNull(Screens.row(list, "Hallway Thermostat"));
		Screens.row(list, "Lights").performClick();
		// Picking a row finishes setup; main then resumes before setup is stopped and destroyed,
		// the order Android uses when returning.
		assertTrue(setup.get().isFinishing());
		setup.pause();
		main.resume();
		setup.stop().destroy();

		assertEquals(Arrays.asList("Lights"), texts(panel, new ArrayList<String>()));
		ImageView icon = (ImageView) panel.findViewById(R.id.spImage);
		// getCreatedFromResId tells which drawable resource the panel's icon came from.
		assertEquals(R.drawable.icon_panel_switch_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
		panel.performClick();
		// The Lights shortcut lists the three lighting devices, LIVING ROOM LAMP at 45.
		assertEquals(Arrays.asList("off | PORCH LIGHT | turned off just now", "45 | LIVING ROOM LAMP | turned on just now",
				"off | KITCHEN LIGHTS | turned off just now"), Screens.rows(Screens.list(main.get())));
	}
}
