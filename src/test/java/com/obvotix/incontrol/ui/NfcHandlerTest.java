package com.obvotix.incontrol.ui;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.obvotix.AppTestRunner;
import com.obvotix.OutsideStartRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class NfcHandlerTest extends OutsideStartRun {

	/** What the phone sends when it reads a tag holding one record of the scene MIME type. */
	static Intent tagScan(String payload) {
		NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createMime(MainActivity.NFC_MIME_TYPE, payload.getBytes()) });
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(MainActivity.NFC_MIME_TYPE)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
	}

	@Test
	public void sceneTagActivatesItsScene() throws Exception {
		setDirectConnect("127.0.0.1", PASSWORD);
		Intent scan = tagScan("s:2");
		assertEquals(NfcHandler.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(scan, 0).activityInfo.name);
		Robolectric.buildActivity(NfcHandler.class, scan).setup();
		assertEquals("2", runWidgetService().getStringExtra("sceneId"));
		assertTrue(heard("activateScene {\"sceneId\":\"2\"}"));
		assertTrue(until(() -> toasts().contains("Scene activated")));
	}

	@Test
	public void otherTagsActivateNothing() {
		for (String payload : new String[] { "d:101", "s:2:3", "" })
			Robolectric.buildActivity(NfcHandler.class, tagScan(payload)).setup();
		assertNull(runWidgetService());
	}
}
