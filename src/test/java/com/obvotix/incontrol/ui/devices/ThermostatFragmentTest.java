/*
 * Drives the thermostat dialog through the main screen. A panel shortcut opens the thermostat
 * list, and tapping a row opens a ThermostatFragment. Each test reads the five labels with shown
 * and checks the command strings the controller received after button taps and a system mode pick.
 * One test shows the dialog directly for an id no thermostat has and checks the toast instead. Row
 * taps and label reads come from LightFragmentTest helpers, while startMain, received, toasts and
 * controller are inherited from StandInRun.
 */
package com.obvotix.incontrol.ui.devices;

import android.view.View;
import android.widget.Spinner;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.util.PanelShortCut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class ThermostatFragmentTest extends StandInRun {

	/** Current temperature, heat label and point, cool label and point. */
	static List<String> shown(View dialog) {
		List<String> shown = new ArrayList<String>();
		// The id order fixes the list order, so every expected list reads current temperature,
		// heat label, heat point, cool label, cool point.
		for (int id : new int[] { R.id.taTxtCurrentTemp, R.id.taTextView1, R.id.txtHeatTemp, R.id.taTextView2, R.id.txtCoolTemp })
			shown.add(LightFragmentTest.text(dialog, id));
		return shown;
	}

	/** Starts the app with a Thermostats panel and opens the thermostat list through it. */
	private MainActivity openThermostats() throws Exception {
		// Sets panel1 up as a thermostat-list shortcut before the activity is started and its
		// panel clicked.
		Screens.setPanel(R.id.panel1, PanelShortCut.TYPE_DEVICE_THERMOSTAT, "Thermostats", "");
		MainActivity main = startMain().get();
		main.findViewById(R.id.panel1).performClick();
		return main;
	}

	@Test
	public void setPointsFanAndSystemModeAreSent() throws Exception {
		MainActivity main = openThermostats();
		// Tapping the row must leave a ThermostatFragment under the "dialog" tag, which the next
		// line checks.
		View dialog = LightFragmentTest.tapRow(main, "HALLWAY THERMOSTAT");
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ThermostatFragment);
		assertEquals(Arrays.asList("70°", "Heat", "68°", "Cool", "76°"), shown(dialog));

		dialog.findViewById(R.id.btnHeatUp).performClick();
		// Heat up from 68 sends level 69 under the set point name heating1, one degree above the
		// shown point.
		assertTrue(received("setSetPoint {\"deviceId\":\"104\",\"level\":69,\"setPointName\":\"heating1\"}"));
		dialog.findViewById(R.id.btnCoolDown).performClick();
		// Cool down from 76 sends 75 under cooling1, and the labels then show both new points.
		assertTrue(received("setSetPoint {\"deviceId\":\"104\",\"level\":75,\"setPointName\":\"cooling1\"}"));
		assertEquals(Arrays.asList("70°", "Heat", "69°", "Cool", "75°"), shown(dialog));

		dialog.findViewById(R.id.taBtnFanOn).performClick();
		assertTrue(received("setThermoFanMode {\"deviceId\":\"104\",\"fanMode\":\"On\"}"));
		dialog.findViewById(R.id.taBtnFanAuto).performClick();
		assertTrue(received("setThermoFanMode {\"deviceId\":\"104\",\"fanMode\":\"Auto\"}"));

		// The spinner starts on Auto; position 1 is Heat.
		Spinner mode = (Spinner) dialog.findViewById(R.id.taCboSystemMode);
		assertEquals("Auto", mode.getSelectedItem());
		synchronized (controller) { // a fan tap redraws before the stand-in answers the pick
			mode.setSelection(1);
			Screens.dialog(main);
			dialog.findViewById(R.id.taBtnFanOn).performClick();
			// The redraw from the fan tap must not undo the pending pick, so the spinner still
			// reads Heat.
			assertEquals("Heat", mode.getSelectedItem());
		}
		// Checked after the lock is released: spinner position 1 is sent as systemMode 1.
		assertTrue(received("setThermoSystemMode {\"deviceId\":\"104\",\"systemMode\":1}"));
	}

	@Test
	public void aDialogForAnUnknownThermostatSaysSo() throws Exception {
		MainActivity main = startMain().get();
		// Id 999 matches no thermostat, so the only check is the thermostat_not_shown toast.
		ThermostatFragment.newInstance("999").show(main.getSupportFragmentManager(), "dialog");
		Screens.dialog(main);
		assertTrue(toasts().contains(main.getString(R.string.thermostat_not_shown)));
	}

	@Test
	public void aMultiwaveThermostatShowsSpaAndPool() throws Exception {
		View dialog = LightFragmentTest.tapRow(openThermostats(), "POOL AND SPA");
		// This thermostat labels its two points Spa and Pool; heat down from 101 sends level 100
		// under the set point name spa.
		assertEquals(Arrays.asList("79°", "Spa", "101°", "Pool", "82°"), shown(dialog));
		dialog.findViewById(R.id.btnHeatDown).performClick();
		assertTrue(received("setSetPoint {\"deviceId\":\"113\",\"level\":100,\"setPointName\":\"spa\"}"));
	}
}
