/*
 * Drives the camera screen end to end. A press and release on the main screen's menu opens the
 * camera list, and a tap on its first row starts IpCameraViewActivity, which is built from the
 * intent that tap recorded. While the controller lock is held, the test checks the name and the
 * waiting status. It then checks the snapshot that arrives, which the list row's image shares, and
 * the cached snapshot shown on a second opening. Last, it checks that a press and release of the
 * left pan button reach the CameraStandIn on port 8713 as two requests, in order.
 */
package com.obvotix.incontrol.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class IpCameraViewActivityTest extends StandInRun {

	/**
	 * Dispatches one touch of the given action to view, at the centre of at's bounds in its
	 * parent's coordinates; for example left 100 and right 300 give x 200.
	 */
	static void touch(View view, int action, View at) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (at.getLeft() + at.getRight()) / 2, (at.getTop() + at.getBottom()) / 2, 0));
	}

	@Test
	public void cameraRowOpensTheScreenWithTheSnapshotAndLeftPans() throws Exception {
		CameraStandIn camera = new CameraStandIn(8713);
		camera.start();
		try {
			MainActivity main = startMain().get();
			IpCameraViewActivity screen;
			// The home controller stand-in answers nothing meanwhile: the snapshot is still on its way.
			synchronized (controller) {
				View menu = main.findViewById(R.id.spRoot1);
				// The press lands on llCenterButtonHolder and the release over spShortCut2; the
				// list that choice opens is then waited for for up to a second.
				touch(menu, MotionEvent.ACTION_DOWN, main.findViewById(R.id.llCenterButtonHolder));
				touch(menu, MotionEvent.ACTION_UP, main.findViewById(R.id.spShortCut2));
				waitFor(() -> main.findViewById(R.id.dlList) != null, 1000);
				shadowOf((ListView) main.findViewById(R.id.dlList)).performItemClick(0);
				// The row tap only records the intent it starts, so the camera screen is built
				// from getNextStartedActivity and taken through setup here.
				screen = Robolectric.buildActivity(IpCameraViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
				assertEquals("Driveway Camera", ((TextView) screen.findViewById(R.id.tvCameraName)).getText().toString());
				assertEquals("Waiting for snapshot...", ((TextView) screen.findViewById(R.id.tvCameraStatus)).getText().toString());
			}
			ImageView snapshot = (ImageView) screen.findViewById(R.id.ivSnapshot);
			// With the lock released the snapshot can arrive; up to ten seconds are allowed for
			// the image view to get a drawable.
			assertTrue(waitFor(() -> snapshot.getDrawable() != null, 10000));
			assertSame(screen.camera.getSnapshot(), ((BitmapDrawable) snapshot.getDrawable()).getBitmap());
			assertEquals("Snapshot from just now", ((TextView) screen.findViewById(R.id.tvCameraStatus)).getText().toString());
			// The camera row asked first and gets it too.
			ImageView row = (ImageView) ((ListView) main.findViewById(R.id.dlList)).getChildAt(0).findViewById(R.id.cdIvSnapShot);
			assertSame(screen.camera.getSnapshot(), ((BitmapDrawable) row.getDrawable()).getBitmap());
			// Opened again within 120 seconds: the cached snapshot, and no refresh asked for.
			IpCameraViewActivity again = Robolectric.buildActivity(IpCameraViewActivity.class, screen.getIntent()).setup().get();
			// Running everything posted to the main looper lets the second screen apply what it
			// loaded before its views are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(screen.camera.getSnapshot(), ((BitmapDrawable) ((ImageView) again.findViewById(R.id.ivSnapshot)).getDrawable()).getBitmap());
			assertEquals("Snapshot from just now", ((TextView) again.findViewById(R.id.tvCameraStatus)).getText().toString());

			View left = screen.findViewById(R.id.btnPanLeft);
			touch(left, MotionEvent.ACTION_DOWN, left);
			touch(left, MotionEvent.ACTION_UP, left);
			// Press and release each send one request, so the wait is for exactly two before their
			// order is compared.
			assertTrue(waitFor(() -> camera.requests().size() == 2, 5000));
			assertEquals(Arrays.asList("/pan/left", "/pan/left/stop"), camera.requests());
		} finally {
			camera.stop();
		}
	}
}
