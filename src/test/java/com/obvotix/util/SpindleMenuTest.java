/*
 * Exercises the main screen's spindle menu against the run's controller. The first test clicks the
 * favourites, scenes, settings and refresh buttons and checks the list shown, the activity started
 * and the commands sent. The second drags from the centre button to each of six shortcuts,
 * checking the title while the finger is down and the list opened on release.
 */
package com.obvotix.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.incontrol.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SpindleMenuTest extends StandInRun {

	@Test
	public void buttonsOpenFavoritesScenesSettingsAndRefresh() throws Exception {
		// Device 101 is made a favourite before start, so the favourites list holds exactly that
		// one row.
		Settings.setFavoriteDevice(RuntimeEnvironment.getApplication(), "101", true);
		MainActivity main = startMain().get();
		main.findViewById(R.id.spFavorites).performClick();
		assertEquals(Arrays.asList("off | PORCH LIGHT | turned off just now"), Screens.rows(Screens.list(main)));
		assertEquals("Favorites", ((TextView) main.findViewById(R.id.list_header)).getText().toString());

		main.findViewById(R.id.spScenes).performClick();
		assertEquals(3, Screens.list(main).getCount());
		assertEquals("Scenes", ((TextView) main.findViewById(R.id.list_header)).getText().toString());

		main.findViewById(R.id.spSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.spRefresh).performClick();
		// A count of 2 means refresh sent one more getDevices after the one made while starting;
		// waitFor polls for up to 10000 ms.
		assertTrue(waitFor(() -> controller.received().stream().filter(c -> c.startsWith("getDevices")).count() == 2, 10000));
	}

	@Test
	public void dragFromTheCenterButtonOpensTheShortcutUnderTheFinger() throws Exception {
		MainActivity main = startMain().get();
		Screens.layOut(main);
		View root = main.findViewById(R.id.spRoot1);
		View center = main.findViewById(R.id.llCenterButtonHolder);
		TextView title = (TextView) main.findViewById(R.id.tvSpindleTitle);
		// Centre of the centre button from its laid-out bounds, which needs the layOut call above;
		// integer division halves the width and height.
		float cx = center.getLeft() + center.getWidth() / 2, cy = center.getTop() + center.getHeight() / 2;

		Screens.touch(root, MotionEvent.ACTION_DOWN, cx, cy);
		// Releasing far from the centre, at (5, 5), is expected to bring up the "Tap to set up"
		// text.
		Screens.touch(root, MotionEvent.ACTION_UP, 5, 5);
		Screens.layOut(main);
		assertTrue(texts(Screens.content(main), new ArrayList<String>()).contains("Tap to set up"));

		// The two arrays pair by index: shortcut slot i is expected to open list i.
		int[] shortCuts = { R.id.spShortCut1, R.id.spShortCut2, R.id.spShortCut3, R.id.spShortCut4, R.id.spShortCut5, R.id.spShortCut6 };
		String[] lists = { "Lights", "Cameras", "Outlets", "Locks", "Thermostats", "Sensors" };
		for (int i = 0; i < shortCuts.length; i++) {
			View shortCut = main.findViewById(shortCuts[i]);
			// Five pixels in from the shortcut's top-left corner, so the point falls inside it.
			float x = shortCut.getLeft() + 5, y = shortCut.getTop() + 5;
			assertTrue(Screens.touch(root, MotionEvent.ACTION_DOWN, cx, cy));
			Screens.touch(root, MotionEvent.ACTION_MOVE, x, y);
			String list = lists[i];
			// The title must change while the finger is still held over the shortcut, before
			// release; waitFor allows 2000 ms.
			assertTrue(list, waitFor(() -> title.getText().toString().equals(list), 2000));
			Screens.touch(root, MotionEvent.ACTION_UP, x, y);
			Screens.layOut(main);
			assertEquals(list, ((TextView) main.findViewById(R.id.list_header)).getText().toString());
		}
	}
}
