/*
 * Opens the scene list from MainActivity's spScenes button and checks the three scenes in order
 * with their hint text. It then taps MOVIE NIGHT and checks that activateScene with id 2 reaches
 * the controller and that the success toast shows.
 */
package com.obvotix.incontrol.ui;

import android.view.View;
import android.widget.ListView;

import com.obvotix.AppTestRunner;
import com.obvotix.Screens;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class SceneListActivityTest extends StandInRun {

	@Test
	public void listsTheScenesAndATapActivatesOne() throws Exception {
		MainActivity main = startMain().get();
		main.findViewById(R.id.spScenes).performClick();
		ListView list = Screens.list(main);
		assertEquals(Arrays.asList("GOOD MORNING | Tap to activate", "MOVIE NIGHT | Tap to activate", "LEAVING HOME | Tap to activate"), Screens.rows(list));
		View row = Screens.row(list, "MOVIE NIGHT");
		// performItemClick needs the row's position as well as the row, and getPositionForView
		// finds it.
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertTrue(received("activateScene {\"sceneId\":\"2\"}"));
		assertTrue(waitFor(() -> toasts().contains("Scene activated"), 1000));
	}
}
