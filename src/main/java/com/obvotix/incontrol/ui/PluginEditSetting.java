/*
 * Edits one plugin action: either activate a chosen scene, or set a chosen device on or off at a
 * level from 0 to 99. onCreate fills the scene and device spinners from stored JSON. On a first
 * creation with a valid incoming bundle, it then restores both radio pairs, the spinner positions
 * (found by id) and the level. Checking or unchecking the scene button swaps which panel is
 * visible. Any options menu item builds a fresh bundle and blurb from the current widgets. OK
 * returns them with RESULT_OK, cancel returns RESULT_CANCELED, and the screen finishes in every
 * case.
 */
package com.obvotix.incontrol.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.BundleScrubber;
import com.obvotix.util.PluginBundleManager;
import com.obvotix.util.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginEditSetting extends Activity {
	
	Spinner spScenes;
	Spinner spDevices;
	
	RadioButton rdoSceneActivation;
	RadioButton rdoDeviceActivation;
	
	RadioButton rdoPoweredOn;
	RadioButton rdoPoweredOff;
	
	String[] sceneNames;
	String[] sceneIDs;
	
	String[] deviceNames;
	String[] deviceIDs;
	
	View sceneStuff;
	View deviceStuff;
	
	SeekBar sbLevel;
	
	ArrayAdapter<String> sceneListAdapter;
	ArrayAdapter<String> deviceListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_edit_activity);
		// Both the intent and the nested plugin bundle go through BundleScrubber before any extra
		// is read from them.
		BundleScrubber.scrub(getIntent());
		Bundle parcel = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(parcel);
		rdoDeviceActivation = (RadioButton)findViewById(R.id.rdoDeviceActivation);
		rdoSceneActivation = (RadioButton)findViewById(R.id.rdoSceneActivation);
		rdoPoweredOff= (RadioButton)findViewById(R.id.rdoPoweredOff);
		rdoPoweredOn = (RadioButton)findViewById(R.id.rdoPoweredOn);
		sbLevel = (SeekBar)findViewById(R.id.sbLevel);
		// Progress therefore ranges from 0 to 99, and that value is passed on unchanged as the
		// device level.
		sbLevel.setMax(99);
		sceneStuff = findViewById(R.id.llScene);
		deviceStuff = findViewById(R.id.llDevice);
		// Both lists must be filled before the restore block below, which indexes sceneIDs and
		// deviceIDs and calls setSelection on the spinners created here.
		populateSceneNames();
		populateDeviceNames();
		
		// setVisibleViews reads only the scene button, so watching its check changes is enough to
		// switch panels whenever it flips.
		rdoSceneActivation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setVisibleViews();
			}});
		
		
		// The incoming bundle is applied only on a first creation. On recreation this block is
		// skipped.
		if(savedInstanceState == null){
			
			// is the intent passed from tasker is valid?
			if(PluginBundleManager.isBundleValid(parcel)){
				rdoSceneActivation.setChecked(parcel.getBoolean("com.moonlitsoftware.incontrol.extra.sceneactivator"));
				rdoDeviceActivation.setChecked(parcel.getBoolean("com.moonlitsoftware.incontrol.extra.deviceactivator"));
				setVisibleViews();
				// If the saved id is not found, pos ends equal to the array length, e.g. 3 for a
				// three-scene list, and the spinner keeps its first item.
				int pos = 0;
				String searchString = parcel.getString("com.moonlitsoftware.incontrol.extra.sceneid");
				for (String id :  sceneIDs){
					if (id.equals(searchString)){
						break;
					}
					pos++;
				}
				spScenes.setSelection(pos < sceneIDs.length ? pos : 0);
				
				pos = 0;
				searchString = parcel.getString("com.moonlitsoftware.incontrol.extra.deviceid");
				for (String id :  deviceIDs){
					if (id.equals(searchString)){
						break;
					}
					pos++;
				}
				spDevices.setSelection(pos < deviceIDs.length ? pos : 0);
				rdoPoweredOn.setChecked(parcel.getBoolean("com.moonlitsoftware.incontrol.extra.devicepowered"));
				// The off button is set from the inverse of the same flag, so exactly one of the
				// pair ends up checked.
				rdoPoweredOff.setChecked(!(parcel.getBoolean("com.moonlitsoftware.incontrol.extra.devicepowered")));
				// Bundle.getInt gives 0 when the key is absent, which leaves the bar at its lowest
				// level.
				sbLevel.setProgress(parcel.getInt("com.moonlitosftware.incontrol.extra.devicelevel"));
			}
			else{
				// new intent
				rdoSceneActivation.setChecked(true);
				// This is called explicitly because setChecked raises no check-change event if the
				// button was already checked.
				setVisibleViews();
			}
						
		}
	
	}
	
	/**
	 * When the scene button is not checked the device panel is shown, including when neither radio
	 * is checked. GONE removes the hidden panel from the layout rather than leaving a blank gap.
	 */
	private void setVisibleViews(){
		
		if (rdoSceneActivation.isChecked()){ 
			sceneStuff.setVisibility(View.VISIBLE);
			deviceStuff.setVisibility(View.GONE);
		}
		else {
			sceneStuff.setVisibility(View.GONE);
			deviceStuff.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills deviceNames and deviceIDs as parallel arrays in JSON order, so spinner position i maps
	 * to deviceIDs[i]. Elements that are not objects leave null slots. optString yields "" for a
	 * missing key. A parse failure leaves both arrays empty, and the spinner still gets an adapter
	 * afterwards.
	 */
	private void populateDeviceNames(){
		String rawDevices = Settings.getDeviceJson(this);
		try {
			JSONArray jsoDevices = new JSONArray(rawDevices);
			JSONObject jsoDevice ;
			if (jsoDevices != null ){
				deviceIDs = new String[jsoDevices.length()];
				deviceNames = new String[jsoDevices.length()];
				for (int i=0; i< jsoDevices.length();i++){
					jsoDevice = jsoDevices.optJSONObject(i);
					if (jsoDevice != null ) {
						deviceNames[i] = jsoDevice.optString("name");
						deviceIDs[i] = jsoDevice.optString("deviceId");
					}
				}
			}
		} 
		catch (Exception e){
			// no usable device list, show an empty spinner
			deviceIDs = new String[0];
			deviceNames = new String[0];
		}

		spDevices = (Spinner)findViewById(R.id.spDevices);
		deviceListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, deviceNames );
		spDevices.setAdapter(deviceListAdapter);
		deviceListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Works the same way as populateDeviceNames, but reads "sceneName" and "sceneId" into
	 * sceneNames and sceneIDs.
	 */
	private void populateSceneNames(){
		String rawScenes = Settings.getSceneJson(this);
		try {
			JSONArray jsoScenes = new JSONArray(rawScenes);
			JSONObject jsoScene ;
			if (jsoScenes != null ){
				sceneIDs = new String[jsoScenes.length()];
				sceneNames = new String[jsoScenes.length()];
				for (int i=0; i< jsoScenes.length();i++){
					jsoScene = jsoScenes.optJSONObject(i);
					if (jsoScene != null ) {
						sceneNames[i] = jsoScene.optString("sceneName");
						sceneIDs[i] = jsoScene.optString("sceneId");
					}
				}
			}
		} 
		catch (Exception e){
			// no usable scene list, show an empty spinner
			sceneIDs = new String[0];
			sceneNames = new String[0];
		}

		spScenes = (Spinner)findViewById(R.id.spScenes);
		sceneListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, sceneNames );
		spScenes.setAdapter(sceneListAdapter);
		sceneListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.plugin_action_edit, menu);
		return true;
	}
	
	/**
	 * The result is built for every menu item. A spinner with nothing selected reports -1, and an
	 * empty one has a count of 0; either way the id stays "". For example, with three scenes and
	 * the third one selected, position 2 picks sceneIDs[2].
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent = new Intent();
		String sceneId = "";
		int position ;
		position = spScenes.getSelectedItemPosition();
		if (position >= 0 && spScenes.getCount() >= 1){
			sceneId = sceneIDs[spScenes.getSelectedItemPosition()];
		}
		
		
		String deviceId = "";
		position = spDevices.getSelectedItemPosition();
		if (position >= 0 && spDevices.getCount() >= 1 ){
			deviceId = deviceIDs[spDevices.getSelectedItemPosition()];
		}
		
		// Both mode flags, both ids, the power state and the level are always packed, whichever
		// mode is active.
		Bundle bundle = PluginBundleManager.generateBundle(getApplicationContext(), 
				rdoSceneActivation.isChecked(),
				rdoDeviceActivation.isChecked(),
				sceneId, 
				deviceId,
				rdoPoweredOn.isChecked(),
				sbLevel.getProgress());
		
		intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
		//  set the blurb string
		String blurb = generateBlurb(getApplicationContext());
		intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
		// if the ok button was clicked
		if (item.getItemId() == R.id.plugin_action_ok){
			setResult(RESULT_OK,intent);
		}
		// or if the cancel button is clicked
		else if (item.getItemId() == R.id.plugin_action_cancel){
			// Cancel returns no data. Any other item sets no result, so the activity's default
			// canceled result stands.
			setResult(RESULT_CANCELED);
		}
		
		finish();
		
		// finish has already been requested above, so the super call only supplies the return
		// value.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Fills a template according to the checked mode. For example, in device mode with "Lamp"
	 * selected and the on button checked, "{1} device {0}" becomes the powered_on string followed
	 * by " device Lamp". If neither mode is checked, the blurb is "".
	 */
	private String generateBlurb(Context applicationContext) {
		String message = "";
		if (rdoSceneActivation.isChecked() ){
			message = "Activate scene {0}";
			// An empty spinner has no selected name, so {0} is left empty, as the id is.
			message = message.replace("{0}", spScenes.getCount() >= 1 ? sceneNames[spScenes.getSelectedItemPosition()] : "");
		} 
		else if (rdoDeviceActivation.isChecked()){
			message = "{1} device {0}";
			message = message.replace("{0}", spDevices.getCount() >= 1 ? deviceNames[spDevices.getSelectedItemPosition()] : "");
			if (rdoPoweredOn.isChecked()){
				message = message.replace("{1}", getString(R.string.powered_on));
			}
			else {
				message = message.replace("{1}", getString(R.string.powered_off));
			}
			
		}
		
		return message;
	}
}
