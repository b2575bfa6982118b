/*
 * Hosts the dashboard: on first creation PanelFragment fills mainContent, the SpindleMenu's
 * refresh button asks the client to bootstrap again, and MessageReceivingService is started. Every
 * intent, the launching one included, goes through onNewIntent, where a search query replaces the
 * panels with a DeviceListActivity fragment on the back stack and a scanned tag is written only
 * when a scene is waiting. Scene tag writing is a two-step handshake: a "nfc-tapped" broadcast
 * with code 10 stores the NDEF message in pendingTagMessage and turns on foreground dispatch, then
 * the next tag intent consumes and clears it. The receiver is registered only between onResume and
 * onPause, and onPause also turns foreground dispatch off.
 */
package com.obvotix.incontrol.ui;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obvotix.incontrol.ha.library.BaseActivity;
import com.obvotix.incontrol.ha.library.DeviceListActivity;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.service.MessageReceivingService;
import com.obvotix.util.PanelShortCut;
import com.obvotix.util.Settings;
import com.obvotix.util.SpindleMenu;
import com.obvotix.util.SquareLayout;

/**
 * Launcher screen: the dashboard panels in mainContent and the SpindleMenu below them. Device
 * lists, scene lists and searches replace the panels in mainContent.
 */
public class MainActivity extends BaseActivity {

	/** The MIME type of the scene tags NfcHandler reads. */
	public static final String NFC_MIME_TYPE = "application/vnd.com.mls.incontrol.scene";
	/** Extra of ShortCutSetupActivity: the panel (shortcut slot) being set up. */
	public static final String EXTRA_PANEL_ID = "panelId";
	/** The dashboard panels; each view id is its shortcut slot. */
	static final int[] PANELS = { R.id.panel1, R.id.panel2, R.id.panel3, R.id.panel4, R.id.panel5, R.id.panel6 };

	/**
	 * Scene message waiting for the next tag; set only by broadcast code 10 and cleared by
	 * writeTag, and while it is null, tag intents are ignored.
	 */
	NdefMessage pendingTagMessage;

	/**
	 * "nfc-tapped": code 10 arms writing the scene to the next tag; the others report Z-Wave
	 * inclusion and exclusion.
	 */
	private BroadcastReceiver nfcTappedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra reads as 0 and falls to the default branch, doing
			// nothing.
			switch (intent.getIntExtra("extra_broadcast", 0)) {
			case 10:
				// For scene id "7" the payload is "s:7", turned into bytes with the platform's
				// default charset.
				String payload = "s:" + intent.getStringExtra("extra_sceneid");
				pendingTagMessage = new NdefMessage(new NdefRecord[] { NdefRecord.createMime(NFC_MIME_TYPE, payload.getBytes()) });
				// The next tag scanned while this screen is shown comes to onNewIntent.
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
				// On a phone without NFC the adapter is null, so nothing is dispatched, yet the
				// prompt is still shown.
				if (adapter != null)
					adapter.enableForegroundDispatch(MainActivity.this, PendingIntent.getActivity(MainActivity.this, 0,
							new Intent(MainActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0), null, null);
				showToast("Tap an NFC tag to write the scene to it");
				break;
			case 15: showToast("Z-Wave inclusion started"); break;
			case 45: showToast("Z-Wave node found"); break;
			case 20: showToast("Z-Wave device added"); break;
			case 25: showToast("No Z-Wave device was found"); break;
			case 30: showToast("Z-Wave device removed"); break;
			case 35: showToast("No Z-Wave device was removed"); break;
			case 40: showToast("Z-Wave exclusion started"); break;
			default: break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// After recreation the fragment manager restores the panel fragment itself; adding it
		// again would stack a second one in mainContent.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.mainContent, new PanelFragment()).commit();
		}
		SpindleMenu menu = (SpindleMenu) getSupportFragmentManager().findFragmentById(R.id.spindleMenu);
		menu.setSpindleDelegate(new SpindleMenu.SpindleMenuDelegate() {
			@Override
			public void onRefreshClicked() {
				// The client may not exist yet, in which case refresh does nothing.
				if (client != null)
					client.bootstrap();
			}
		});
		startService(new Intent(this, MessageReceivingService.class));
		// Passing the launch intent here makes a search that starts the activity behave like one
		// arriving later.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Bundle args = new Bundle();
			args.putString(DeviceListActivity.SEARCH_QUERY, intent.getStringExtra(SearchManager.QUERY));
			// displayType is a static field, so it must be set before the fragment is built and
			// applies to every DeviceListActivity shown afterwards.
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.SearchResult;
			Fragment f = new DeviceListActivity();
			f.setArguments(args);
			// Kept on the back stack so that Back brings the panels back.
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, f).addToBackStack("").commit();
		} else if (pendingTagMessage != null && intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
			writeTag((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
		}
	}

	/**
	 * Ndef.get returns null for a tag without NDEF support; the resulting exception is caught like
	 * any I/O failure and reported as a failed write.
	 */
	private void writeTag(Tag tag) {
		try {
			Ndef ndef = Ndef.get(tag);
			ndef.connect();
			ndef.writeNdefMessage(pendingTagMessage);
			ndef.close();
			showToast("Scene written to the tag");
		} catch (Exception ex) {
			Log.e("InControl", "NFC: tag write failed", ex);
			showToast("Could not write the tag");
		}
		// Cleared on success and on failure alike, so each arming allows exactly one write
		// attempt.
		pendingTagMessage = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** The Z-Wave commands; the server's replies come back as "nfc-tapped" broadcasts. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a client, the Z-Wave items are left to the default handling.
		if (client == null)
			return super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.menu_zwave_include)
			client.sendStartZWaveInclude();
		else if (item.getItemId() == R.id.menu_zwave_remove)
			client.sendStartZWaveRemove();
		else if (item.getItemId() == R.id.menu_zwave_cancel)
			client.sendCancelZwaveCommand();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Broadcasts sent while the screen is paused are not received, so replies arriving then
		// produce no toast.
		LocalBroadcastManager.getInstance(this).registerReceiver(nfcTappedReceiver, new IntentFilter("nfc-tapped"));
	}

	@Override
	protected void onPause() {
		// Android requires foreground dispatch to be turned off before onPause finishes.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(nfcTappedReceiver);
		if (NfcAdapter.getDefaultAdapter(this) != null)
			NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
		super.onPause();
	}

	/**
	 * The dashboard: each panel shows its saved shortcut and runs it when tapped; an empty panel,
	 * or a long press on any, opens ShortCutSetupActivity for that slot.
	 */
	public static class PanelFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.main_panels, container, false);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Rebuilt on every resume, so a shortcut saved in ShortCutSetupActivity appears as
			// soon as this screen comes back.
			for (int i = 0; i < PANELS.length; i++) {
				final int panelId = PANELS[i];
				final SquareLayout panel = (SquareLayout) getView().findViewById(panelId);
				final PanelShortCut shortCut = Settings.getShortCut(getActivity(), panelId);
				if (shortCut == null) {
					panel.setTitle("Tap to set up");
					panel.hideImage();
					panel.setMainText("");
					panel.setSubText("");
				} else {
					panel.setTitle(shortCut.getTitle());
					int icon = shortCut.getResourceDrawable();
					// A zero resource id means the shortcut has no icon.
					if (icon == 0)
						panel.hideImage();
					else
						panel.setImage(icon);
					panel.setMainText(shortCut.getMainText());
					panel.setSubText(shortCut.getSubText());
				}
				// Colours cycle through the enum: with N colours, the sixth panel (i = 5) gets
				// colour 5 % N.
				panel.setHighlightColor(SquareLayout.HighlightColor.values()[i % SquareLayout.HighlightColor.values().length]);
				panel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// shortCut is the value read at this resume; a change takes effect only
						// after the next resume.
						if (shortCut == null)
							openSetup(panelId);
						else
							shortCut.activateShortCutAction(getActivity(), getActivity().getSupportFragmentManager());
					}
				});
				panel.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						openSetup(panelId);
						return true;
					}
				});
			}
		}

		/**
		 * The panel's view id travels as EXTRA_PANEL_ID, which is where ShortCutAdapter reads the
		 * slot from.
		 */
		private void openSetup(int panelId) {
			Intent i = new Intent(getActivity(), ShortCutSetupActivity.class);
			i.putExtra(EXTRA_PANEL_ID, panelId);
			startActivity(i);
		}
	}
}
