/*
 * Adapts a watched device list for a ListView. setHaDeviceList attaches an observer to the source
 * list and copies its items into adapterList, which is what the list reads. The observer applies
 * each later add or remove to that copy on the UI thread and redraws. Each row is bound by a
 * DeviceCellHolder that shows the device's state and a power toggle. handleItemClick opens a
 * type-specific dialog or the camera screen, and onPause and onResume detach and re-attach the
 * observer.
 */
package com.obvotix.incontrol.ha.library;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ha.ArrayListDevice;
import com.obvotix.ha.CameraDevice;
import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.ui.IpCameraViewActivity;
import com.obvotix.incontrol.ui.devices.IrrigationControlDashboard;
import com.obvotix.incontrol.ui.devices.LightFragment;
import com.obvotix.incontrol.ui.devices.ThermostatFragment;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter { 
	
	/**
	 * The copy the list view reads; it changes only on the UI thread, through setHaDeviceList or
	 * the observer.
	 */
	private ArrayListDevice adapterList;
	/**
	 * The source list the observer is attached to; it starts empty so the first setHaDeviceList
	 * has something to detach from.
	 */
	private ArrayListDevice watchList;
	private LayoutInflater inflater;
	private Context context;
	private FragmentManager fm;
	ArrayListDevice.ArrayListDeviceObserver observer;
	private ArrayList<DataSetObserver> observers;
	
	
	
	public DeviceListAdapter(Context context, FragmentManager fm){
		super();
		this.fm = fm;
		adapterList = new ArrayListDevice();
		watchList = new ArrayListDevice();
		observers = new ArrayList<DataSetObserver>();
		this.context = context;
		
		// Mirrors adds and removes on the watched list into adapterList; context must be a
		// FragmentActivity for the cast to succeed.
		observer = new ArrayListDevice.ArrayListDeviceObserver(){

			@Override
			public void onChange(final HaDevice aHaDevice, final boolean aWasAdded) {
				((FragmentActivity)context).runOnUiThread(new Runnable(){

					@Override
					public void run() {
						if(aWasAdded)
							adapterList.add(aHaDevice);
						else
							adapterList.remove(aHaDevice);
				    	notifyDataSetChanged();
					}
					
				});
			}
			
		};
		
	}
	
	public void setHaDeviceList(ArrayListDevice aList){
		// The observer moves from a previously watched list to the new one, so only the new list
		// delivers changes.
		watchList.removeObserver(observer);
		watchList = aList;
		watchList.addObserver(observer);
		
		adapterList = new ArrayListDevice();
		// An item whose get throws is skipped, so the copy can be shorter than the source.
		for(int i = 0; i < aList.size(); i++){
			try{
				adapterList.add(aList.get(i));
			}catch(Exception ex){}
		}
		this.notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
    	return adapterList.size();
    }

    @Override
    public Object getItem(int position){
    	return adapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
    	// The id is just the position, so ids do not stay with a device when items are added or
    	// removed.
    	return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
    	
        final HaDevice device = (HaDevice)this.getItem(position);
        DeviceCellHolder viewHolder;
        
        // New rows look up their views and load the two fonts once, then keep them in a holder set
        // as the tag; recycled rows reuse that holder.
        if (convertView == null) {
        	 convertView = inflater.inflate(R.layout.cell_device, null);
        	 viewHolder = new DeviceCellHolder(context);
        	 
             TextView tvDeviceName = (TextView) convertView.findViewById(R.id.cdDeviceName);
             TextView tvSubText = (TextView) convertView.findViewById(R.id.cdSubText);
             TextView tvStatus = (TextView) convertView.findViewById(R.id.cdStatus);
             
             ImageView imgDevice = (ImageView) convertView.findViewById(R.id.cdDeviceImage);
             ProgressBar pbLevel = (ProgressBar) convertView.findViewById(R.id.cdProgressLevel);
             RelativeLayout rlRoot = (RelativeLayout) convertView.findViewById(R.id.cdRoot);
             ImageView imgSnapshot = (ImageView) convertView.findViewById(R.id.cdIvSnapShot);
             
             
             viewHolder.tvDeviceName = tvDeviceName;
             viewHolder.imgDevice = imgDevice;
             viewHolder.tvSubText = tvSubText;
             viewHolder.tvStatus = tvStatus;
             viewHolder.pbLevel = pbLevel;
             viewHolder.rootView = rlRoot;
             viewHolder.imgSnapshot = imgSnapshot;
             viewHolder.rlStatus = convertView.findViewById(R.id.rlStatus);
             
             viewHolder.imgFavorite = (ImageView) convertView.findViewById(R.id.ivFavorite);
             
      		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
      		viewHolder.tvDeviceName.setTypeface(font);
      		viewHolder.tvSubText.setTypeface(font);
      		font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
      		viewHolder.tvStatus.setTypeface(font);
             
             convertView.setTag(viewHolder);
        } else {
        	viewHolder = (DeviceCellHolder) convertView.getTag();
        }
                
        // Binding happens for every call, so a recycled row is fully overwritten with this
        // device's data.
        viewHolder.setContent(device);
    	return convertView;
    }

    /**
     * Caches one row's views and binds a device to them; every visibility a device type can change
     * is reset on each bind.
     */
    public class DeviceCellHolder {
    	public TextView tvDeviceName;
    	public ImageView imgDevice;
    	public ImageView imgFavorite;
    	public ProgressBar pbLevel;
    	public TextView tvSubText;
    	public TextView tvStatus;
    	public RelativeLayout rootView;
    	public ImageView imgSnapshot;
    	public View rlStatus;
    	HaDevice device;
    	
    	private float startX;
    	private boolean didDrag;
    	private boolean isDragging;
    	private Context context;

    	private int initialLevel;
    	
    	public DeviceCellHolder(Context context){
    		this.context = context;
    	}
    	
    	/**
    	 * Stores the device, fills the text and image, attaches the power toggle, and sets the
    	 * level bar or camera snapshot according to the device type.
    	 */
    	public void setContent(final HaDevice aDevice) {
    		this.device = aDevice;

    		initialLevel = device.getLevel();
    		
    		tvDeviceName.setText(aDevice.getNodeName().toUpperCase());
    		imgDevice.setImageResource(aDevice.getImageResource());
    		tvStatus.setText(aDevice.getStatus());
    		
    		tvSubText.setText(aDevice.getLongStatus(context));
    		
    		View.OnClickListener toggleListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Any level above zero counts as on. Turning off sets the level to 0 and shows
					// the manager's returned message as a toast; turning on sets the level to 255
					// and shows no toast.
					if (device.getLevel() > 0) {
						device.setLevel(0);
						final String message = HaDeviceManager.getDeviceManager().setDevicePower(device.getDeviceId(), false);
						((FragmentActivity) context).runOnUiThread(new Runnable () {

							@Override
							public void run() {
								Toast.makeText(context, message, Toast.LENGTH_LONG).show();
							}
							
						});
					}
					else {
						device.setLevel(255);
						HaDeviceManager.getDeviceManager().setDevicePower(device.getDeviceId(), true);
					}
					// Redraws all rows so the changed level is shown immediately.
					notifyDataSetChanged();

				}
			};
			
			
			rlStatus.setOnClickListener(toggleListener);

			// Clears any touch listener left on the recycled row.
			rootView.setOnTouchListener(null);
			
			
			// Hidden by default so a recycled row that showed a camera does not keep its snapshot.
			imgSnapshot.setVisibility(View.GONE);
			switch (device.getDeviceType()) {
			case IpCamera:			
				pbLevel.setVisibility(View.GONE);
				imgSnapshot.setVisibility(View.VISIBLE);
				((CameraDevice)device).getSnapshotAsync(new CameraDevice.ISnapShotCompleted(){

					@Override
					public void snapshotUpdated(final Bitmap aSnapShot) {
						// The snapshot callback may arrive off the UI thread, so the bitmap is set
						// via post, and only while the row still shows this camera: a recycled row
						// ignores a snapshot meant for the device it showed before.
						imgSnapshot.post(new Runnable(){
							public void run(){
								if (device == aDevice)
									imgSnapshot.setImageBitmap(aSnapShot);				
							}
						});
						
					}
					
				});
				break;
			case PowerOutlet:
			case DimmerSwitch:
			case StandardSwitch:
				// The bar takes the device's raw level, for example 0 after the toggle turns it
				// off.
				pbLevel.setProgress(device.getLevel());
				pbLevel.setVisibility(View.VISIBLE);
				break;
			case Thermostat:
				pbLevel.setVisibility(View.GONE);
				// Only the thermostat case sets rlStatus visible.
				rlStatus.setVisibility(View.VISIBLE);
				break;
			default:
				pbLevel.setVisibility(View.GONE);
				break;
			}

		}
    	
    }
    
    /**
     * Opens a screen for the device by type: thermostats, irrigation controllers and any other
     * non-camera type get a dialog fragment tagged "dialog", and cameras get IpCameraViewActivity
     * with the device id as the "deviceId" extra.
     */
    public void handleItemClick(HaDevice aDevice){
    	
		if(aDevice.getDeviceType() == HaDevice.DeviceType.Thermostat){
    		FragmentTransaction ft = fm.beginTransaction();
            // Removing an existing "dialog" fragment first keeps at most one such dialog on
            // screen, and the back stack entry lets Back dismiss it.
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            ThermostatFragment thermostatFrag = ThermostatFragment.newInstance(aDevice.getDeviceId());
            thermostatFrag.show(ft, "dialog");
    	} 
    	else if(aDevice.getDeviceType() == HaDevice.DeviceType.IrrigationController) {
    		FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            IrrigationControlDashboard irrFrag = IrrigationControlDashboard.newInstance(aDevice.getDeviceId());
            irrFrag.show(ft, "dialog");
    	} 
    	else if(aDevice.getDeviceType() == HaDevice.DeviceType.IpCamera){
    		Intent camIntent = new Intent(context, IpCameraViewActivity.class);
    		camIntent.putExtra("deviceId", aDevice.getDeviceId());
    		context.startActivity(camIntent);    		
    	}
    	else{
    		// Any type not matched above, such as switches and outlets, opens the light dialog.
    		FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
    		
            LightFragment frag = LightFragment.newInstance(aDevice.getDeviceId());
            frag.show(ft, "dialog"); 	
    	}
    	

    }
    
    /**
     * Resolves the clicked position to a device and delegates to handleItemClick(HaDevice).
     */
    public void handleItemClick(FragmentManager fm, int aItemIndex){
		HaDevice device = (HaDevice) this.getItem(aItemIndex);
		this.handleItemClick(device);
    }
    
    public void onPause(){
    	// Removes the observer from the watched list it was added to in setHaDeviceList.
    	watchList.removeObserver(observer);
    }
    
    public void onResume(){
    	// Watches the list again and copies it afresh, since changes made while paused were not
    	// delivered.
    	setHaDeviceList(watchList);
    }
    
    
}
