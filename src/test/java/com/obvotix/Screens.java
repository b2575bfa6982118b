package com.obvotix;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.Settings;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: laying screens out, touches, list rows, the device dialog. */
public class Screens {

	/** Sets a dashboard panel's shortcut, as ShortCutSetupActivity saves it. */
	public static void setPanel(int panelId, String type, String title, String id) {
		Settings.setShortCut(RuntimeEnvironment.getApplication(), panelId, type, title, id);
	}

	/**
	 * Runs what is due on the main thread and lays the view tree out on the whole screen (a
	 * dialog's tree at its own height), as the window's next traversal would.
	 */
	public static void layOut(View root) {
		// Posted work runs first, so the layout below reflects it.
		shadowOf(Looper.getMainLooper()).idle();
		DisplayMetrics screen = root.getResources().getDisplayMetrics();
		// Only an activity's tree is measured to the full screen height; a dialog's gets AT_MOST,
		// so it takes only the height its content needs.
		int mode = root.getContext() instanceof Activity ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
		root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.heightPixels, mode));
		// Layout uses the measured height, so a dialog's tree ends at its own bottom and not at
		// the screen's.
		root.layout(0, 0, screen.widthPixels, root.getMeasuredHeight());
	}

	public static void layOut(Activity activity) {
		layOut(activity.getWindow().getDecorView());
	}

	/** Lays out the dialog fragment shown under the tag "dialog" and returns its view. */
	public static View dialog(FragmentActivity activity) {
		// The looper is idled first so the fragment transaction is done before the lookup by tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		layOut(f.getDialog().getWindow().getDecorView());
		return f.getView();
	}

	/** One touch event at (x, y) in the view's own coordinates. */
	public static boolean touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		return view.dispatchTouchEvent(event);
	}

	/** The list (R.id.dlList) mainContent shows, laid out. */
	public static ListView list(Activity activity) {
		layOut(activity);
		return (ListView) activity.findViewById(R.id.dlList);
	}

	/** The row of a list that shows the given text, scrolling the list to it if need be. */
	public static View row(ListView list, String text) {
		// Position -1 checks the rows already on screen before any scrolling. Each later pass
		// selects one position to bring that row into view.
		for (int position = -1; position < list.getCount(); position++) {
			if (position >= 0)
				list.setSelection(position);
			layOut(list.getRootView());
			for (int i = 0; i < list.getChildCount(); i++)
				if (StandInRun.texts(list.getChildAt(i), new ArrayList<String>()).contains(text))
					return list.getChildAt(i);
		}
		// Null when no laid-out row shows the text, even after every position has been selected.
		return null;
	}

	/** The texts of a list's rows, one joined string a row. */
	public static ArrayList<String> rows(ListView list) {
		// Only rows that are laid out are listed, not every adapter item.
		layOut(list.getRootView());
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(String.join(" | ", StandInRun.texts(list.getChildAt(i), new ArrayList<String>())));
		return rows;
	}

	public static ViewGroup content(Activity activity) {
		return (ViewGroup) activity.findViewById(R.id.mainContent);
	}
}
