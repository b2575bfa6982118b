package com.obvotix.incontrol.ha.library;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.util.PanelShortCut;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class DeviceListActivityTest extends StandInRun {

	/**
	 * Panel 1 gets a dimmers shortcut titled Lights with an empty id, and the click opens the list
	 * it points to.
	 */
	MainActivity openLights() throws Exception {
		Screens.setPanel(R.id.panel1, PanelShortCut.TYPE_DEVICE_DIMMERS, "Lights", "");
		MainActivity main = startMain().get();
		main.findViewById(R.id.panel1).performClick();
		return main;
	}

	/** Long-presses the row and picks the context menu entry. */
	static void contextMenu(ListView list, String row, String entry) {
		// The long press must be handled, or the assertion fails before any menu is read.
		assertTrue(Screens.row(list, row).performLongClick());
		// The context menu is taken to be the newest dialog; each entry whose label equals the
		// given text is clicked, and a missing label clicks nothing.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(entry))
				shadowOf(menu).clickOnItem(i);
	}

	@Test
	public void rowsShowTheDevicesAndAStatusTapTogglesIt() throws Exception {
		MainActivity main = openLights();
		ListView list = Screens.list(main);
		assertEquals(Arrays.asList("off | PORCH LIGHT | turned off just now", "45 | LIVING ROOM LAMP | turned on just now",
				"off | KITCHEN LIGHTS | turned off just now"), Screens.rows(list));
		// The lamp is on at 45, so its icon is the dimmer-on drawable.
		ImageView icon = (ImageView) Screens.row(list, "LIVING ROOM LAMP").findViewById(R.id.cdDeviceImage);
		assertEquals(R.drawable.icon_list_dimmer_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

		synchronized (controller) { // the row shows the tap before the stand-in answers it
			Screens.row(list, "PORCH LIGHT").findViewById(R.id.rlStatus).performClick();
			assertEquals("on | PORCH LIGHT | turned on just now", Screens.rows(list).get(0));
		}
		// The tap sends setPower for device 101 with powered true, as JSON after the command name.
		assertTrue(received("setPower {\"deviceId\":\"101\",\"powered\":true}"));
		assertTrue(waitFor(() -> Screens.rows(list).get(0).equals("on | PORCH LIGHT | turned on just now"), 5000));
		icon = (ImageView) Screens.row(list, "PORCH LIGHT").findViewById(R.id.cdDeviceImage);
		// A switch gets its own on icon, unlike the dimmer above.
		assertEquals(R.drawable.icon_list_switch_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

		Screens.row(list, "PORCH LIGHT").findViewById(R.id.rlStatus).performClick();
		// A second tap on the same spot turns the light back off.
		assertTrue(received("setPower {\"deviceId\":\"101\",\"powered\":false}"));
		assertTrue(waitFor(() -> Screens.rows(list).get(0).equals("off | PORCH LIGHT | turned off just now"), 5000));
	}

	/** Slides the row a quarter of the screen to the right, from the row's left edge, and lets go. */
	static void slide(MainActivity main, ListView list, String text) {
		View root = main.findViewById(R.id.rlRoot);
		View row = Screens.row(list, text);
		// y is the row's middle in root coordinates, found by adding the list's top to the row's
		// top. For a 480-pixel-wide root, slide is 120, so the touch moves from x 40 to 160 in two
		// steps.
		float y = list.getTop() + row.getTop() + row.getHeight() / 2, x = 40, slide = root.getWidth() / 4;
		Screens.touch(root, MotionEvent.ACTION_DOWN, x, y);
		Screens.touch(root, MotionEvent.ACTION_MOVE, x + slide / 2, y);
		Screens.touch(root, MotionEvent.ACTION_MOVE, x + slide, y);
		Screens.touch(root, MotionEvent.ACTION_UP, x + slide, y);
	}

	@Test
	public void aSlideOnADimmerRowSendsTheSlidLevelOnReleaseAndOtherRowsSendNothing() throws Exception {
		ActivityController<MainActivity> main = startMain();
		// Search "l" lists devices of several types on one screen, so a dimmer, a switch and a
		// thermostat can all be slid in one test.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "l"));
		ListView list = Screens.list(main.get());
		slide(main.get(), list, "LIVING ROOM LAMP");
		// A quarter-screen slide sets the lamp to 70.
		assertTrue(Screens.rows(list).contains("70 | LIVING ROOM LAMP | turned on just now"));
		assertTrue(received("setLevel {\"deviceId\":\"102\",\"level\":70}"));
		slide(main.get(), list, "PORCH LIGHT");
		slide(main.get(), list, "HALLWAY THERMOSTAT");
		// A condition that never holds makes this a half-second wait while the main looper runs,
		// giving any late command time to arrive.
		waitFor(() -> false, 500);
		// Only the lamp's slide sent setLevel; the switch and thermostat slides sent none.
		assertEquals(1, controller.received().stream().filter(c -> c.startsWith("setLevel")).count());
	}

	@Test
	public void anEnergyUsePanelListsTheEnergyMonitors() throws Exception {
		Screens.setPanel(R.id.panel1, PanelShortCut.TYPE_DEVICE_ENERGY_USE, "Energy use", "");
		MainActivity main = startMain().get();
		main.findViewById(R.id.panel1).performClick();
		// The energy monitor row shows its current watts in both the status and the long status.
		assertEquals(Arrays.asList("198 | HOME ENERGY METER | 198 watts currently being used"), Screens.rows(Screens.list(main)));
		assertEquals("Energy Use", ((TextView) main.findViewById(R.id.list_header)).getText().toString());
	}

	@Test
	public void theContextMenuFavoritesAndRenames() throws Exception {
		MainActivity main = openLights();
		contextMenu(Screens.list(main), "PORCH LIGHT", "Add to favorites");
		// The favorites tab then lists only the porch light.
		main.findViewById(R.id.spFavorites).performClick();
		assertEquals(Arrays.asList("off | PORCH LIGHT | turned off just now"), Screens.rows(Screens.list(main)));

		contextMenu(Screens.list(main), "PORCH LIGHT", "Rename");
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.txtNewName)).setText("Front Porch");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(received("setName {\"deviceId\":\"101\",\"name\":\"Front Porch\"}"));
		assertTrue(waitFor(() -> Screens.rows(Screens.list(main)).equals(Arrays.asList("off | FRONT PORCH | turned off just now")), 5000));

		contextMenu(Screens.list(main), "FRONT PORCH", "Remove from favorites");
		// Removing the only favorite leaves the favorites list empty.
		assertEquals(0, Screens.list(main).getAdapter().getCount());
	}
}
