/*
 * Covers two MainActivity flows through its UI. The first arms an NFC tag write from the scene
 * list, and the next tag comes back to the screen through foreground dispatch. The second uses the
 * options menu's Z-Wave include, remove and cancel entries, checked by the toasts they leave and
 * by what the controller received. The menu helper picks a menu entry by its title, and
 * zWaveToasts keeps only the Z-Wave toasts.
 */
package com.obvotix.incontrol.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import com.obvotix.AppTestRunner;
import com.obvotix.StandInRun;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.ha.HaDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityNfcTappedTest extends StandInRun {

	@Test
	public void sceneListNfcButtonArmsWritingTheNextTag() throws Exception {
		// NFC hardware and the FEATURE_NFC system feature are both switched on before startMain
		// creates the activity, so they hold from its first start.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<MainActivity> main = startMain();
		main.get().findViewById(R.id.spScenes).performClick();
		// Waits until dlList is a ListView with at least one row laid out, since getChildAt(0)
		// below needs a child view.
		waitFor(() -> main.get().findViewById(R.id.dlList) instanceof ListView && ((ListView) main.get().findViewById(R.id.dlList)).getChildCount() > 0, 5000);
		ListView scenes = (ListView) main.get().findViewById(R.id.dlList);
		scenes.getChildAt(0).findViewById(R.id.ibNfcScan).performClick();
		assertTrue(waitFor(() -> toasts().contains("Tap an NFC tag to write the scene to it"), 5000));
		// pendingTagMessage holds the message prepared for the next tag; for the first scene its
		// one record has the app's MIME type and the payload s:1.
		NdefRecord record = main.get().pendingTagMessage.getRecords()[0];
		assertEquals(MainActivity.NFC_MIME_TYPE, record.toMimeType());
		assertEquals("s:1", new String(record.getPayload()));

		// The phone hands the next tag to the screen through the foreground dispatch it enabled.
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(main.get()));
		assertSame(main.get(), nfc.getEnabledActivity());
		// Tag has no public constructor, so createMockTag is called by reflection with id byte 1,
		// one technology with empty extras, and service handle 0.
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, new byte[] { 1 }),
				ClassParameter.from(int[].class, new int[] { 6 /* TagTechnology.NDEF */ }),
				ClassParameter.from(Bundle[].class, new Bundle[] { new Bundle() }), ClassParameter.from(long.class, 0L));
		// Sends the adapter's pending intent with EXTRA_TAG added; that starts MainActivity, and
		// newIntent hands the started intent to the live activity.
		nfc.getIntent().send(main.get(), 0, new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag));
		main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(waitFor(() -> toasts().contains("Could not write the tag"), 5000));
		// The armed message is cleared after the failed write, so a later tag is not written to.
		assertNull(main.get().pendingTagMessage);
	}

	/** Picks the entry of the screen's options menu that shows the title, as a user would. */
	private static void menu(MainActivity main, String title) {
		// Every item whose title matches is clicked, so a duplicated title is clicked twice and a
		// title that isn't there clicks nothing.
		Menu menu = shadowOf(main).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				shadowOf(main).clickMenuItem(menu.getItem(i).getItemId());
	}

	/**
	 * Keeps, in the order shown, the toasts starting with Z-Wave or No Z-Wave, so the whole
	 * sequence can be compared without other toasts in the way.
	 */
	private static List<String> zWaveToasts() {
		List<String> zWave = new ArrayList<String>();
		for (String toast : toasts())
			if (toast.startsWith("Z-Wave") || toast.startsWith("No Z-Wave"))
				zWave.add(toast);
		return zWave;
	}

	@Test
	public void zWaveMenuIncludesRemovesAndCancels() throws Exception {
		MainActivity main = startMain().get();
		menu(main, "Add Z-Wave device");
		assertTrue(waitFor(() -> toasts().contains("Z-Wave device added"), 10000));
		// Inclusion also puts a device named New Z-Wave device into the device manager.
		assertTrue(waitFor(() -> HaDeviceManager.getDeviceManager().devices.stream().anyMatch(d -> d.getNodeName().equals("New Z-Wave device")), 5000));
		menu(main, "Remove Z-Wave device");
		assertTrue(waitFor(() -> toasts().contains("Z-Wave device removed"), 10000));
		// A second removal finds nothing to remove, which gives the No Z-Wave device was removed
		// toast.
		menu(main, "Remove Z-Wave device");
		assertTrue(waitFor(() -> toasts().contains("No Z-Wave device was removed"), 10000));
		assertEquals(Arrays.asList("Z-Wave inclusion started", "Z-Wave node found", "Z-Wave device added", "Z-Wave exclusion started",
				"Z-Wave device removed", "Z-Wave exclusion started", "No Z-Wave device was removed"), zWaveToasts());
		menu(main, "Cancel Z-Wave command");
		// Cancelling is checked only by the command the controller received, not by a toast.
		assertTrue(received("cancelZwaveCommand"));
	}
}
