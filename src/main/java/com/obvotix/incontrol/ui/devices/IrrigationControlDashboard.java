/*
 * Shows a dialog that loads a controller's irrigation schedules and lets the user start one of
 * them. onAttach registers the fragment as a delegate of the shared device manager. onCreate then
 * asks that manager for the zone setup of the device id taken from the arguments, and onCreateView
 * builds empty spinners behind a progress bar with the controls disabled. When the manager calls
 * irrigationControllerDataReceived, the schedules are added on the UI thread and the controls are
 * enabled. The run button sends the selected schedule back to the manager, and onDetach removes
 * the delegate.
 */
package com.obvotix.incontrol.ui.devices;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.core.IrrigationSchedule;
import com.obvotix.incontrol.ha.library.R;

import java.util.ArrayList;

/**
 * Dialog for running the irrigation schedules of a controller.
 * Use the {@link IrrigationControlDashboard#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IrrigationControlDashboard extends DialogFragment
        implements HaDeviceManager.DeviceManagerDelegate  {

    /**
     * Bundle key under which newInstance stores the device id and onCreate reads it back.
     */
    private static final String ARG_DEVICEID = "deviceId";

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so the request made in
     * onCreate finds it assigned.
     */
    private HaDeviceManager dm;
    private String deviceId;
    private Spinner spSchedules;
    private ArrayAdapter<IrrigationSchedule> schedulesAdapter;
    private Spinner spZones;
    private ArrayAdapter<IrrigationSchedule.IrrigationZone> zonesAdapter;
    private ProgressBar pbIrrigation;

    private OnFragmentInteractionListener mListener;

    /**
     * Passing the id through the arguments bundle lets the framework recreate the fragment with
     * the same id.
     */
    public static IrrigationControlDashboard newInstance(String deviceId) {
        IrrigationControlDashboard fragment = new IrrigationControlDashboard();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICEID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceId = getArguments().getString(ARG_DEVICEID);
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        // Starts the load; the reply arrives later through irrigationControllerDataReceived, not
        // as a return value.
        dm.getIrrigationZoneSetup(deviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_irrigation_control_dashboard, container, false);

        // Both lists start empty; the adapters are backed by them and are filled later by the
        // callback.
        ArrayList<IrrigationSchedule.IrrigationZone> zones = new ArrayList<IrrigationSchedule.IrrigationZone>();
        ArrayList<IrrigationSchedule> schedules = new ArrayList<IrrigationSchedule>();

        schedulesAdapter = new ArrayAdapter<IrrigationSchedule>(getActivity(), android.R.layout.simple_spinner_dropdown_item, schedules);
        spSchedules = (Spinner) view.findViewById(R.id.spSchedules);
        spSchedules.setAdapter(schedulesAdapter);
        schedulesAdapter.notifyDataSetChanged();

        zonesAdapter = new ArrayAdapter<IrrigationSchedule.IrrigationZone>(getActivity(), android.R.layout.simple_spinner_dropdown_item, zones);
        spZones = (Spinner) view.findViewById(R.id.spZones);
        spZones.setAdapter(zonesAdapter);
        zonesAdapter.notifyDataSetChanged();

        pbIrrigation = (ProgressBar) view.findViewById(R.id.spIrrigationProgress);
        Button btnStartSchedule = (Button) view.findViewById(R.id.btnRunSchedule);
        final Context context = this.getActivity();
        btnStartSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selection at click time, so a schedule chosen after loading is what
                // gets started.
                IrrigationSchedule s = (IrrigationSchedule)spSchedules.getSelectedItem();
                // Nothing selected while the schedules are still loading
                if (s == null) {
                    return;
                }
                // Uses the ids carried by the schedule itself, not the fragment's deviceId field.
                dm.startIrrigationSchedule(s.deviceId, s.scheduleId);
                Toast.makeText(context, R.string.started_irrigation_schedule, Toast.LENGTH_LONG).show();
            }
        });

        // Busy state until the schedules arrive: the progress bar shows and the spinners are
        // disabled, which is why onClick can still meet a null selection.
        pbIrrigation.setVisibility(View.VISIBLE);
        spZones.setEnabled(false);
        spSchedules.setEnabled(false);

        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The manager is a shared instance obtained from a static accessor, and this fragment is
        // added to its delegates.
        dm = HaDeviceManager.getDeviceManager();
        dm.addDelegate(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Unregistering here stops the manager from calling into a fragment that no longer has an
        // activity.
        dm.removeDelegate(this);
    }

    /**
     * Empty overrides satisfy the delegate interface; this dialog reacts only to irrigation data.
     */
    @Override
    public void powerDeviceCountChanged(int newCount) {

    }

    @Override
    public void deviceLevelChanged(String deviceId) {

    }

    @Override
    public void deviceListChanged() {

    }

    @Override
    public void sceneListChanged() {

    }

    @Override
    public void irrigationControllerDataReceived(final ArrayList<IrrigationSchedule> schedules) {
        try {
            // The callback may come from a non-UI thread, so the adapter and views are touched
            // only inside this runnable. Exceptions thrown while scheduling it, such as
            // getActivity() returning null after detach, are dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each delivery appends to what the adapter already holds, e.g. two deliveries
                    // of 3 schedules leave 6 entries.
                    for (int si=0; si<schedules.size(); si++) {
                        IrrigationSchedule s = schedules.get(si);
                        schedulesAdapter.add(s);
                    }
                    pbIrrigation.setVisibility(View.GONE);
                    spZones.setEnabled(true);
                    spSchedules.setEnabled(true);
                    // Refreshes the spinner only after all schedules are added, so it redraws once
                    // per delivery.
                    schedulesAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
