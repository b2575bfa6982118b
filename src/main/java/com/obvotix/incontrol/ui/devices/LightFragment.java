/*
 * Shows a dialog for one device looked up by id, with quick level buttons, a level slider, a power
 * timer and a favorite toggle. It keeps the picture, name and slider in step with level changes
 * reported by the manager. onCreate resolves the device from the shared manager, and onCreateView
 * wires the controls, choosing which ones appear from the device type. Every action is sent to the
 * manager by device id. onStart registers a delegate that refreshes the view through updateView
 * when a level change arrives for this device, and onStop removes it.
 */
package com.obvotix.incontrol.ui.devices;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.core.IrrigationSchedule;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.TapNumberPicker;

import java.util.ArrayList;

public class LightFragment extends DialogFragment {
	
    /**
     * Bundle key for the device id; newInstance writes it and onCreate reads it.
     */
    public static String DATA_DEVICE_ID = "ddi";
    
	/**
	 * Recreated in each onStart and removed in onStop, so it is registered only while the dialog
	 * is started.
	 */
	private HaDeviceManager.DeviceManagerDelegate delegate;
	HaDeviceManager dm;
	/**
	 * Null when the manager has no device for the id; onCreateView then skips the device-specific
	 * wiring and updateView does nothing.
	 */
	HaDevice device;
	String deviceId;
	ImageView imgDevice;
	ImageView imgFavorite;
    TextView tvDeviceName;
	SeekBar sbLevel;
    TextView btnQuick1;
    TextView btnQuick2;
    TextView btnQuick3;
    TextView btnQuick4;
    TextView btnQuick5;
	Context context;

	TapNumberPicker npTimerHours;
	TapNumberPicker npTimerMinutes;
	
	public static LightFragment newInstance(String deviceId) {
        LightFragment lf = new LightFragment();
        Bundle args = new Bundle();
        args.putString(LightFragment.DATA_DEVICE_ID, deviceId);
        lf.setArguments(args);
        return lf;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        context = getActivity();
        // getArguments() is used without a null check, so instances must come from newInstance.
        deviceId = getArguments().getString(DATA_DEVICE_ID);
        dm = HaDeviceManager.getDeviceManager();
        device = dm.getDevice(deviceId);

        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.activity_device_light, container, false);
        
        imgDevice = (ImageView)view.findViewById(R.id.ivDevice);
        tvDeviceName = (TextView)view.findViewById(R.id.tvDeviceName);
    	sbLevel = (SeekBar)view.findViewById(R.id.sbLevel);
        final LinearLayout buttonBar = (LinearLayout)view.findViewById(R.id.llQuickButtons);
        final LinearLayout llTimerControls = (LinearLayout)view.findViewById(R.id.llTimerControls);
        final ToggleButton tbPowered = (ToggleButton)view.findViewById(R.id.tbPowered);
        ImageButton btnStartTimer = (ImageButton)view.findViewById(R.id.ibStartTimer);
        btnStartTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hours and minutes come from the pickers, and the toggle's checked state is
                // passed as the power argument; the timer controls hide once the timer is started.
                dm.setDeviceTimer(device.getDeviceId(), npTimerHours.getValue(), npTimerMinutes.getValue(), tbPowered.isChecked());
                Toast.makeText(getActivity(), R.string.toast_timer_started, Toast.LENGTH_LONG).show();
                llTimerControls.setVisibility(View.GONE);
            }
        });

        // Default bindings: quick1 powers off (0) and quick5 sets level 99. The type switch below
        // may rebind quick5 to 255 or bind quick2 to quick4, and a later setOnClickListener
        // replaces the earlier one.
        setupQuickButton(R.id.quick1, 0, view);
        setupQuickButton(R.id.quick5, 99, view);

        // Both pickers allow 0 to 60 and start at 0.
        npTimerHours = (TapNumberPicker) view.findViewById(R.id.tnpHours);
        npTimerMinutes = (TapNumberPicker) view.findViewById(R.id.tnpMinutes);
        npTimerHours.setValue(0);
        npTimerHours.setMax(60);
        npTimerHours.setMin(0);
        npTimerHours.setLabel(getString(R.string.timer_hours));
        npTimerMinutes.setValue(0);
        npTimerMinutes.setMax(60);
        npTimerMinutes.setMin(0);
        npTimerMinutes.setLabel(getString(R.string.timer_minutes));

        if (device != null) {
            // The toggle starts checked when the device reports level 0.
            tbPowered.setChecked(device.getLevel() == 0);

            LinearLayout llTimerToggleButton = (LinearLayout)view.findViewById(R.id.llTimerToggleButton);
            llTimerToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    llTimerControls.setVisibility(View.VISIBLE);
                }
            });

            TextView tvStatus = (TextView)view.findViewById(R.id.tvStatus);
            tvStatus.setText(device.getLongStatus(getActivity()));

            // Layout per device type: switch-like types keep only quick1 and quick5, dimmers get
            // five levels, and any other type hides all buttons and the slider.
            switch (device.getDeviceType()) {

                case EntryControl:
                    ((TextView) view.findViewById(R.id.quick5)).setText(R.string.title_button_lock);
                    ((TextView) view.findViewById(R.id.quick1)).setText(R.string.title_button_unlock);
                // EntryControl falls through to here after relabelling, so it shares the
                // two-button layout and the 255 binding.
                case PowerOutlet:
                case StandardSwitch:
                    // A weight sum of 2 lets the two remaining buttons, quick1 and quick5, split
                    // the bar evenly.
                    buttonBar.setWeightSum(2);
                    hideElement(R.id.quick2, view);
                    hideElement(R.id.quick3, view);
                    hideElement(R.id.quick4, view);
                    hideElement(R.id.sbLevel, view);
                    // 255 makes quick5 a power-on command instead of the default level 99.
                    setupQuickButton(R.id.quick5, 255, view);
                    break;

                case DimmerSwitch:
                    // The dimmer buttons run quick1 off, then 15, 30 and 80, then quick5 at 99.
                    setupQuickButton(R.id.quick2, 15, view);
                    setupQuickButton(R.id.quick3, 30, view);
                    setupQuickButton(R.id.quick4, 80, view);
                    break;

                case GarageDoorOpener:
                    buttonBar.setWeightSum(2);
                    hideElement(R.id.quick2, view);
                    hideElement(R.id.quick3, view);
                    hideElement(R.id.quick4, view);
                    hideElement(R.id.sbLevel, view);
                    ((TextView) view.findViewById(R.id.quick5)).setText(R.string.title_button_open);
                    ((TextView) view.findViewById(R.id.quick1)).setText(R.string.title_button_close);
                    setupQuickButton(R.id.quick5, 255, view);
                    break;

                // Unlisted types show no quick buttons or slider, only status, timer and favorite.
                default:
                    hideElement(R.id.quick1, view);
                    hideElement(R.id.quick2, view);
                    hideElement(R.id.quick3, view);
                    hideElement(R.id.quick4, view);
                    hideElement(R.id.quick5, view);
                    hideElement(R.id.sbLevel, view);
                    break;

            }

            sbLevel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The level is sent only when the finger lifts, so a drag sends one command
                    // rather than one per step. Returning false lets the SeekBar still handle the
                    // touch itself.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        HaDeviceManager.getDeviceManager().setDeviceLevel(device.getDeviceId(), sbLevel.getProgress());
                    }
                    return false;
                }
            });


            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            tvDeviceName.setTypeface(font);


            imgFavorite = (ImageView)view.findViewById(R.id.ivFavorite);
            // The favorite icon is wired only when the inflated layout provides that view.
            if (imgFavorite != null) {
                setFavoriteGraphic(device);
                imgFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the stored favorite flag, then redraws the icon from the newly
                        // stored value.
                        device.setIsFavorite(context, !device.isFavorite(context));
                        setFavoriteGraphic(device);
                    }
                });
            }
        }
        updateView();
        return view;
	}

    /**
     * Picks the on or off icon from the device's current favorite flag; imgFavorite must already
     * be set.
     */
    private void setFavoriteGraphic(HaDevice device) {
        if (device.isFavorite(context)) {
            imgFavorite.setImageResource(R.drawable.title_icon_favorites_on);
        } else {
            imgFavorite.setImageResource(R.drawable.title_icon_favorites_off);
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden elements take no space in the layout.
     */
    private void hideElement(int resourceId, View view) {
        View v = view.findViewById(resourceId);
        v.setVisibility(View.GONE);
    }

    /**
     * Level mapping: 0 sends power off, 255 sends power on, and any other value sets a level, e.g.
     * 30 calls setDeviceLevel(deviceId, 30).
     */
    private void setupQuickButton(int resourceId, final int targetLevel, View view) {
        TextView tv = (TextView) view.findViewById(resourceId);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (targetLevel == 0) {
                    HaDeviceManager.getDeviceManager().setDevicePower(deviceId, false);
                } else if (targetLevel == 255) {
                    HaDeviceManager.getDeviceManager().setDevicePower(deviceId, true);
                } else {
                    HaDeviceManager.getDeviceManager().setDeviceLevel(deviceId, targetLevel);
                }
            }
        });
    }

    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The delegate is created on every start and removed in onStop. Level updates are
    	// therefore only received while the dialog is visible.
    	delegate = new HaDeviceManager.DeviceManagerDelegate() {
	
			@Override
			public void powerDeviceCountChanged(int newCount) {
				
			}
	
			@Override
			public void deviceLevelChanged(final String deviceId) {
				// The manager reports changes for every device, and only this dialog's id triggers
				// a refresh. Posting to imgDevice runs updateView on the UI thread.
				if (deviceId.equals(LightFragment.this.deviceId)) {
					imgDevice.post(new Runnable() {
					     @Override          
					     public void run() {
								updateView();
					     }             
					});
				}
			}
	
			@Override
			public void deviceListChanged() {
				
			}

			@Override
			public void sceneListChanged() {
			}

            @Override
            public void irrigationControllerDataReceived(ArrayList<IrrigationSchedule> schedule) {
            }
        };
		
    	dm.addDelegate(delegate);
    }
    
    @Override
    public void onStop() {
		// Removed before super.onStop, matching the add in onStart, so each started period has
		// exactly one delegate registered.
		dm.removeDelegate(delegate);
    	super.onStop();
    }
    
	/**
	 * Refreshes the picture, the uppercased name and the slider position from the device's current
	 * state.
	 */
	private void updateView() {
		if (device != null) {
			imgDevice.setImageResource(device.getImageResource());
			tvDeviceName.setText(device.getNodeName().toUpperCase());
            sbLevel.setProgress(device.getLevel());
		}
	}
    
}
