/*
 * Opens the Outdoors room from a panel, taps SPRINKLERS and checks its schedule dialog. The
 * spinner starts empty, and a run press then sends nothing, while the controller is asked for
 * device 111's irrigation data. Once the two schedules load, running the second sends
 * runirrigationschedule with schedule id 2 and shows the started toast.
 */
package com.obvotix.incontrol.ui.devices;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.util.PanelShortCut;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class IrrigationControlDashboardTest extends StandInRun {

	@Test
	public void loadsTheSchedulesAndRunsTheChosenOne() throws Exception {
		Screens.setPanel(R.id.panel1, PanelShortCut.TYPE_ROOM, "Outdoors", "4");
		MainActivity main = startMain().get();
		main.findViewById(R.id.panel1).performClick();
		ListView list = Screens.list(main);
		View row = Screens.row(list, "SPRINKLERS");
		list.performItemClick(row, list.getPositionForView(row), 0);
		// The dialog shows at once; the stand-in's schedules reach it only when the main thread runs next.
		main.getSupportFragmentManager().executePendingTransactions();
		View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		Spinner schedules = (Spinner) dialog.findViewById(R.id.spSchedules);
		assertEquals(0, schedules.getCount());
		// This press happens before any schedule has loaded; the check after the load shows it
		// sent no runirrigationschedule.
		dialog.findViewById(R.id.btnRunSchedule).performClick();

		assertTrue(waitFor(() -> schedules.getCount() == 2, 5000));
		assertTrue(controller.received().contains("getIrrigationControllerData {\"deviceId\":\"111\"}"));
		assertEquals("Morning Lawn", schedules.getItemAtPosition(0).toString());
		assertFalse(controller.received().stream().anyMatch(c -> c.startsWith("runirrigationschedule")));
		// Position 1 is the second schedule, sent as scheduleId 2.
		schedules.setSelection(1);
		dialog.findViewById(R.id.btnRunSchedule).performClick();
		assertTrue(received("runirrigationschedule {\"deviceId\":\"111\",\"scheduleId\":\"2\"}"));
		assertTrue(waitFor(() -> toasts().contains("Irrigation schedule started"), 1000));
	}
}
