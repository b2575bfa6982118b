package com.obvotix.incontrol.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.devices.ThermostatFragment;
import com.obvotix.util.PanelShortCut;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class MainActivityTest extends StandInRun {

	@Test
	public void panelsRunADeviceASceneAndARoom() throws Exception {
		Screens.setPanel(R.id.panel1, PanelShortCut.TYPE_DEVICE_SHORTCUT, "Hallway Thermostat", "104");
		Screens.setPanel(R.id.panel2, PanelShortCut.TYPE_SCENE, "Movie Night", "2");
		Screens.setPanel(R.id.panel3, PanelShortCut.TYPE_ROOM, "Kitchen", "2");
		MainActivity main = startMain().get();
		assertEquals(Arrays.asList("Hallway Thermostat", "Movie Night", "Kitchen", "Tap to set up"),
				texts(Screens.content(main), new ArrayList<String>()).subList(0, 4));
		assertEquals(View.GONE, main.findViewById(R.id.panel1).findViewById(R.id.spImage).getVisibility());

		main.findViewById(R.id.panel1).performClick();
		Screens.layOut(main);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ThermostatFragment);

		main.findViewById(R.id.panel2).performClick();
		assertTrue(received("activateScene {\"sceneId\":\"2\"}"));
		assertTrue(waitFor(() -> toasts().contains("Scene activated"), 1000));

		main.findViewById(R.id.panel3).performClick();
		assertEquals(Arrays.asList("off | COFFEE MAKER | turned off just now", "closed | BACK DOOR SENSOR | closed just now",
				"off | KITCHEN LIGHTS | turned off just now"), Screens.rows(Screens.list(main)));
		assertEquals("Kitchen", ((TextView) main.findViewById(R.id.list_header)).getText().toString());
	}

	@Test
	public void aSearchListsOnlyTheMatchingDevices() throws Exception {
		ActivityController<MainActivity> main = startMain();
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "LIGHT"));
		assertEquals(Arrays.asList("off | PORCH LIGHT | turned off just now", "off | KITCHEN LIGHTS | turned off just now"),
				Screens.rows(Screens.list(main.get())));
		assertEquals("Search results", ((TextView) main.get().findViewById(R.id.list_header)).getText().toString());

		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "garden"));
		assertEquals(0, Screens.list(main.get()).getCount());
		assertEquals("Search results", ((TextView) main.get().findViewById(R.id.list_header)).getText().toString());
	}
}
