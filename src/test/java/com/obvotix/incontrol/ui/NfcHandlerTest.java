/*
 * Checks how a scanned NFC tag runs a scene. tagScan builds the intent Android sends for a tag
 * with the app's MIME type. NfcHandler is resolved for that intent and passes the scene id to
 * WidgetService, which sends activateScene. One test holds the server's handshake so that the scan
 * arrives while MainActivity is still connecting, and checks that the connection the app opened
 * stays up. Another checks that d:101, s:2:3 and an empty payload start no WidgetService.
 */
package com.obvotix.incontrol.ui;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.obvotix.AppTestRunner;
import com.obvotix.OutsideStartRun;
import com.obvotix.service.ConnectionFactory;
import com.obvotix.util.WidgetService;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.HomeControllerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class NfcHandlerTest extends OutsideStartRun {

	/** What the phone sends when it reads a tag holding one record of the scene MIME type. */
	static Intent tagScan(String payload) {
		// getBytes uses the platform default charset; the payloads given here are ASCII.
		NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createMime(MainActivity.NFC_MIME_TYPE, payload.getBytes()) });
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(MainActivity.NFC_MIME_TYPE)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
	}

	@Test
	public void sceneTagActivatesItsScene() throws Exception {
		setDirectConnect("127.0.0.1", PASSWORD);
		Intent scan = tagScan("s:2");
		// The manifest must route this action and MIME type to NfcHandler, or a real scan would
		// never reach it.
		assertEquals(NfcHandler.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(scan, 0).activityInfo.name);
		Robolectric.buildActivity(NfcHandler.class, scan).setup();
		// runWidgetService returns the intent that started WidgetService; its sceneId extra is the
		// id after s:.
		assertEquals("2", runWidgetService().getStringExtra("sceneId"));
		assertTrue(heard("activateScene {\"sceneId\":\"2\"}"));
		assertTrue(until(() -> toasts().contains("Scene activated")));
	}

	@Test
	public void aTagScannedWhileTheAppConnectsLeavesTheAppItsConnection() throws Exception {
		CountDownLatch scanned = new CountDownLatch(1);
		server.stop(1000);
		// Binding port 0 picks a free port, and the socket closes at once so the new server can
		// bind that port.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new HomeControllerServer(port, controller) { // holds the app's handshake until the tag is scanned
			@Override
			public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
				// An interrupted wait is swallowed, and the handshake then goes ahead.
				try { scanned.await(); } catch (InterruptedException e) { }
				return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
			}
		};
		server.start();
		setDirectConnect("127.0.0.1", PASSWORD);
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(NfcHandler.class, tagScan("s:2")).setup();
		runWidgetService();
		// The connection manager's delegate is read by reflection, and the handshake is released
		// only once it is WidgetService.
		assertTrue(until(() -> ReflectionHelpers.getField(ConnectionFactory.manager, "delegate") instanceof WidgetService));
		scanned.countDown();
		assertTrue(heard("activateScene {\"sceneId\":\"2\"}"));
		// The app opened the connection, so WidgetService leaves it and the process alone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Thread.sleep(500);
		assertTrue(ConnectionFactory.manager.isConnected());
	}

	@Test
	public void otherTagsActivateNothing() {
		for (String payload : new String[] { "d:101", "s:2:3", "" })
			Robolectric.buildActivity(NfcHandler.class, tagScan(payload)).setup();
		// null means no scan of the three started WidgetService.
		assertNull(runWidgetService());
	}
}
