/*
 * Handles an NFC tag scan that triggers a scene. On resume it acts only when launched by an NDEF
 * discovery intent. It reads the first record of the first message and splits its text on ':'. A
 * two-part payload whose type part is "s" passes its second part as the scene id to WidgetService.
 * The activity then finishes itself after five seconds on a background thread.
 */
package com.obvotix.incontrol.ui;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.NfcUtil;
import com.obvotix.util.WidgetService;

public class NfcHandler extends FragmentActivity {

	
	String sceneId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.empty_activity);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ( NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())){
			Log.i("InControl", "NFC: Detected NFC Tag Scan");
			NdefMessage[] raw_messages = NfcUtil.getNdefMessages(getIntent());
			byte[] payload = raw_messages[0].getRecords()[0].getPayload();
			// The bytes are decoded with the platform default charset. Only exactly one colon
			// gives two parts: "s:12" becomes ["s","12"], "s:1:2" gives three parts and is
			// ignored, and "s:" gives just ["s"] because split drops trailing empty strings.
			String[] commandSplit = new String(payload).split(":");
			if (commandSplit.length==2 ){
				String commandType = commandSplit[0];
				String commandData = commandSplit[1];
				// is the command to activate a scene
				if (commandType.equals("s")){
					sceneId = commandData;
					Log.i("InControl", "NFC: Scene Tag Scanned");
					
					// let the widget service activate the scene
					Intent serviceIntent = new Intent(this, WidgetService.class);
					// The id travels as the "sceneId" extra, so the service side must read that
					// same key.
					serviceIntent.putExtra("sceneId", sceneId);
					startService(serviceIntent);
					
					// wait a few seconds then die
					endAfterDelay();
				}
			}
			
		}

	}
	
	private void endAfterDelay(){
		// The five-second wait runs on its own thread so onResume returns at once and the screen
		// is not blocked. An interrupted sleep is only printed, and finish still runs.
		Thread t = new Thread(new Runnable() {
		     public void run() {
		          try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		          Log.i("InControl", "NFC: Terminating service");
		          finish();//action after x seconds
		     }
		});

		t.start();

	}

}
