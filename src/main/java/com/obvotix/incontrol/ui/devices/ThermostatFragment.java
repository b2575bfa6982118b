/*
 * Shows a thermostat dialog for the device id in the arguments. It displays the current
 * temperature, heat and cool set points that step by one degree, fan on and auto toggles, and a
 * system mode spinner. onCreate fetches the device from the shared manager and casts it to the
 * thermostat type. onCreateView binds the views and calls updateView, which fills them and
 * attaches every listener. Each change is written to the local device object for display and sent
 * to the manager by id; with no delegate registered, the view shows the state from when it opened
 * plus the user's own changes.
 */
package com.obvotix.incontrol.ui.devices;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaDeviceThermostat;
import com.obvotix.ha.ThermostatSetPoint;
import com.obvotix.incontrol.ha.library.R;

public class ThermostatFragment extends DialogFragment {
	
    public static String DATA_DEVICE_ID = "ddi";
    
	private String deviceId;
	private HaDeviceManager dm;
	private HaDeviceThermostat device;

	private TextView txtCurrent;

	private TextView txtHeatTemp;
	private TextView txtCoolTemp;
	private TextView txtHeatLabel;
	private TextView txtCoolLabel;
	private Button btnHeatUp;
	private Button btnHeatDown;
	private Button btnCoolUp;
	private Button btnCoolDown;
	ToggleButton tbFanOn;
	ToggleButton tbFanAuto;
	Spinner cboSystemMode;
	ArrayAdapter<String> systemModeAdapter;

	private Context context;
	
	public static ThermostatFragment newInstance(String deviceId) {
        ThermostatFragment fragment = new ThermostatFragment();
        Bundle args = new Bundle();
        args.putString(ThermostatFragment.DATA_DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        context = getActivity();
        deviceId = getArguments().getString(DATA_DEVICE_ID);
        dm = HaDeviceManager.getDeviceManager();
        // The cast requires the id to name a thermostat device. A null device passes here and only
        // fails inside updateView, which catches the exception.
        device = (HaDeviceThermostat)dm.getDevice(deviceId);

        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.activity_device_thermostat, container, false);

		txtCurrent = (TextView)view.findViewById(R.id.taTxtCurrentTemp);
		tbFanAuto = (ToggleButton)view.findViewById(R.id.taBtnFanAuto);
        tbFanOn = (ToggleButton)view.findViewById(R.id.taBtnFanOn);
        cboSystemMode = (Spinner)view.findViewById(R.id.taCboSystemMode);
		btnHeatUp = (Button) view.findViewById(R.id.btnHeatUp);
        btnHeatDown = (Button) view.findViewById(R.id.btnHeatDown);
		btnCoolUp = (Button) view.findViewById(R.id.btnCoolUp);
		btnCoolDown = (Button) view.findViewById(R.id.btnCoolDown);
		txtHeatTemp = (TextView) view.findViewById(R.id.txtHeatTemp);
		txtCoolTemp = (TextView) view.findViewById(R.id.txtCoolTemp);
		txtHeatLabel = (TextView) view.findViewById(R.id.taTextView1);
		txtCoolLabel = (TextView) view.findViewById(R.id.taTextView2);
		// If the font asset cannot be loaded, the default typeface stays.
		try {
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
			txtCurrent.setTypeface(font);
		} catch (Exception ex) {
			// noop
		}
		updateView();
		return view;
	}

	/**
	 * Sends the new set point under the device's current heat point name, then stores and shows
	 * it. For example, 68 with delta 1 sends 69, stores 69 and shows "69°"; no bounds are applied.
	 */
	private void changeHeat(int delta) {
		dm.setThermoSetPoint(device.getDeviceId(), device.getCurrentHeatPointName(), device.getHeatPointValue() + delta);
		device.setHeatPointValue(device.getHeatPointValue() + delta);
		txtHeatTemp.setText(device.getHeatPointValue() + "°");
	}

	/**
	 * Same steps as changeHeat, applied to the cool point and its current name.
	 */
	private void changeCool(int delta) {
		dm.setThermoSetPoint(device.getDeviceId(), device.getCurrentCoolPointName(), device.getCoolPointValue() + delta);
		device.setCoolPointValue(device.getCoolPointValue() + delta);
		txtCoolTemp.setText(device.getCoolPointValue() + "°");
	}
    
	/**
	 * Runs again after each fan click, so it rebinds all listeners and rebuilds the mode adapter
	 * each time.
	 */
	private void updateView() {
		// Any exception here, such as a null device, leaves the views partly filled, and is
		// reported with a toast.
		try {
			txtCurrent.setText(device.getCurrentTemp() + "°");
			txtCoolTemp.setText(device.getCoolPointValue() + "°");
			txtHeatTemp.setText(device.getHeatPointValue() + "°");

			btnHeatUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeHeat(1);
				}
			});
			btnHeatDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeHeat(-1);
				}
			});
			btnCoolUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeCool(1);
				}
			});
			btnCoolDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeCool(-1);
				}
			});
			// The cool label reads Pool and the heat label Spa when the device's current point
			// names are those, otherwise Cool and Heat.
			if ("pool".equals(device.getCurrentCoolPointName())) {
				txtCoolLabel.setText("Pool");
			} else {
				txtCoolLabel.setText("Cool");
			}
			if ("spa".equals(device.getCurrentHeatPointName())) {
				txtHeatLabel.setText("Spa");
			} else {
				txtHeatLabel.setText("Heat");
			}

			// At most one fan toggle ends up checked, taken from the device's fan mode; neither is
			// checked for any other mode.
			tbFanOn.setChecked(device.getFanMode() == ThermostatSetPoint.ThermostatFanMode.On);
			tbFanAuto.setChecked(device.getFanMode() == ThermostatSetPoint.ThermostatFanMode.Auto);
			tbFanAuto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Local state is updated and redrawn before the command is sent.
					device.setFanMode(ThermostatSetPoint.ThermostatFanMode.Auto);
					updateView();
					dm.setThermoFanMode(deviceId, ThermostatSetPoint.ThermostatFanMode.Auto);
				}
			});
			tbFanOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					device.setFanMode(ThermostatSetPoint.ThermostatFanMode.On);
					updateView();
					dm.setThermoFanMode(deviceId, ThermostatSetPoint.ThermostatFanMode.On);
				}
			});


			// Spinner position equals a mode's integer value: each mode is placed at index
			// getIntVal(), and indices with no mode stay null. Every value must be below 14.
			String[] modes = new String[14];
			for (ThermostatSetPoint.ThermostatSystemMode tm : ThermostatSetPoint.ThermostatSystemMode.values()) {
				modes[tm.getIntVal()] = tm.getName();
			}

			systemModeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, modes);
			cboSystemMode.setAdapter(systemModeAdapter);
			systemModeAdapter.notifyDataSetChanged();
			// Preselects the device's mode before the listener below is attached.
			cboSystemMode.setSelection(device.getSystemMode().getIntVal());
			cboSystemMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
					// Selecting the stored mode, including a selection event caused by the
					// preselection, sends nothing. Otherwise the position is stored as a string
					// and sent to the manager as an int.
					if (position != device.getSystemMode().getIntVal()) {
						device.setSystemMode(String.valueOf(position));
						dm.setThermoSystemMode(deviceId, position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
		} catch (Exception ex) {
			Toast.makeText(context, R.string.thermostat_not_shown, Toast.LENGTH_LONG).show();
		}
	}
	
}
