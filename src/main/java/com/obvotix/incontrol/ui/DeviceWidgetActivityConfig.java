package com.obvotix.incontrol.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.DeviceWidgetProvider;
import com.obvotix.util.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration screen shown when a device widget is placed; the user picks a device from a list
 * dialog, as SceneWidgetActivityConfig does for scenes.
 */
public class DeviceWidgetActivityConfig extends Activity {

	/**
	 * Stays 0, the field default, when the launch intent carries no extras.
	 */
	int appWidgetId;
	Intent resultValue;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// The widget id goes into the result for both outcomes, cancelled and OK, so the host
		// knows which widget the answer is about.
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Backing out of the dialog leaves the widget unconfigured.
		setResult(RESULT_CANCELED, resultValue);

		displayDeviceList();
	}

	private void displayDeviceList(){
		try{
			// Text that is not a JSON array throws here and ends in the catch below.
			final JSONArray jsoDevices = new JSONArray(Settings.getDeviceJson(this));
			// One slot per array entry keeps each list row's index equal to its JSON index, which
			// onClick relies on. Entries that are not objects leave a null name.
			String[] deviceNames = new String[jsoDevices.length()];
			for (int i=0; i< jsoDevices.length(); i++){
				JSONObject jsoDevice = jsoDevices.optJSONObject(i);
				if (jsoDevice != null ) {
					deviceNames[i] = jsoDevice.optString("name");
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.title_device_widget));

			builder.setItems(deviceNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int ix) {
					JSONObject jsoDevice = jsoDevices.optJSONObject(ix);
					if (jsoDevice != null ) {
						// The saved deviceType is the server's type code, which is also the
						// DeviceType index the widget reads back.
						Settings.saveDeviceWidget(DeviceWidgetActivityConfig.this, appWidgetId, jsoDevice.optString("deviceId"),
								jsoDevice.optString("name"), jsoDevice.optInt("deviceType"));
						Settings.setDeviceWidgetLevel(DeviceWidgetActivityConfig.this, appWidgetId, jsoDevice.optInt("level"));
						// The widget is drawn here rather than left to the provider's next update.
						// Both saved values are stored before the views are built.
						AppWidgetManager wManager = AppWidgetManager.getInstance(DeviceWidgetActivityConfig.this);
						RemoteViews views = DeviceWidgetProvider.getRemoteView(DeviceWidgetActivityConfig.this, appWidgetId);
						wManager.updateAppWidget(appWidgetId, views);
						// RESULT_OK is set only after a device was saved, so the host keeps the
						// widget only then.
						DeviceWidgetActivityConfig.this.setResult(RESULT_OK, resultValue);

						dialog.dismiss();
						DeviceWidgetActivityConfig.this.finish();
					}
				}
			});
			builder.show();
		}
		catch(Exception e){
			// No usable device list: the screen closes and the widget is not placed.
			finish();
		}
	}
}
