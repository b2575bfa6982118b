/*
 * Shows a list of home-automation devices picked by the static displayType, together with roomId
 * for rooms or a search-query argument for searches. onCreateView wires the adapter, item clicks
 * and a context menu for favorites and renaming, and fills the list through updateDevices. A slide
 * gesture on the root layout changes a dimmer or zone player's level on screen, and the final
 * level is sent only when the slide stops. Between onResume and onPause a delegate is registered
 * with the device manager so that level and power-count changes redraw the rows. displayType and
 * roomId must be set before the view is created.
 */
package com.obvotix.incontrol.ha.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ha.ArrayListDevice;
import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaRoom;
import com.obvotix.incontrol.core.IrrigationSchedule;
import com.obvotix.util.RelativeLayoutTouchInterceptor;

import java.util.ArrayList;

public class DeviceListActivity extends Fragment { 

	public enum DeviceDisplayType{ PoweredDevices,
								   Lights,
								   Sensors,
								   Thermostats,
								   Locks, 
								   Cameras, 
								   Outlets, 
								   Favorites, 
								   Room,
								   GarageDoors, 
								   EnergyMonitors,
								   SearchResult
									}

	/**
	 * Static, so it is shared by every instance and read on each updateDevices call; it selects
	 * which device list the fragment shows.
	 */
	public static DeviceDisplayType displayType;
	
	/**
	 * Used only when displayType is Room, both to look up the header name and to fetch that room's
	 * devices.
	 */
	public static String roomId;
	
	public static final String SEARCH_QUERY = "xtra_search";
	
	/**
	 * The three ids are distinct, so onContextItemSelected can tell the entries apart.
	 */
	private static final int MENU_RENAME = Menu.FIRST + 9;
	private static final int MENU_FAVORITE = Menu.FIRST + 0;
	private static final int MENU_REMOVE_FAVORITE = Menu.FIRST + 1;
	
	RelativeLayoutTouchInterceptor rootView;
	DeviceListAdapter adapter;
	TextView tvListHeader;
	HaDeviceManager dm;
	String searchQuery;
	
	ListView lvDevices;
	
	private HaDevice selectedDevice;

	/**
	 * Level of the slid device when the slide began; onSlide adds the slide change to this, not to
	 * the current level.
	 */
	int initialLevelForSlider;
	/**
	 * Set by onSlide only for dimmable types, so onSlideStop sends a level only after a real
	 * dimming slide, and then clears it.
	 */
	private boolean isSlideDimming;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so the adapter exists before the list is bound
        // to it.
        adapter = new DeviceListAdapter(getActivity(), getFragmentManager());
    }
	

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_device_list, container, false);

    	// getArguments returns null when none were set; the exception is caught and searchQuery
    	// stays null.
    	try{
        	searchQuery = getArguments().getString(SEARCH_QUERY);
        }catch(Exception ex){}
        
        rootView = (RelativeLayoutTouchInterceptor)view.findViewById(R.id.rlRoot);
        rootView.setOnSlideListener(new RelativeLayoutTouchInterceptor.OnSlideListener() {
			@Override
			public void onSlide(int position, float deltaX) {
				// A negative position means the slide is not over a list row, so nothing is
				// changed.
				if(position >= 0){
				 HaDevice device = (HaDevice) adapter.getItem(position);
						 
			        if(device != null){
				        switch(device.getDeviceType()){
				        case DimmerSwitch:
				        case ZonePlayer:
				        	isSlideDimming = true;
				        	// slide distance as a share of the list width, mapped onto the 0-99 level range
				        	float percentChange = deltaX / rootView.getWidth();
				        	
				        	// Example: with a list 1000 px wide, a 250 px slide gives 0.25 and a
				        	// change of 25; starting from 60 that is 85, from 90 it is 115 and is
				        	// clamped to 99, and a -700 px slide from 50 gives -20, which becomes
				        	// 0.
				        	int levelChange = (int)(percentChange * 100D);
				        	int newLevel;
				        	newLevel = (initialLevelForSlider + levelChange);
				        	if(newLevel < 0)
				        		newLevel = 0;
				        	else if(newLevel > 99)
				        		newLevel = 99;
				        	
				        	
				        	Log.i("InControl", "Slide Change: " + deltaX + "; Postion: " + position + "; New Level:" + newLevel);
				        	// Only the local device copy and the row change while sliding; no
				        	// command is sent until onSlideStop.
				        	device.setLevel(newLevel);
				        	adapter.notifyDataSetChanged();
				        	break;
				        }
			        }
				}
			}

			@Override
			public void onSlideStart(int position) {
				if(position >= 0) {
					HaDevice device = (HaDevice) adapter.getItem(position);
					initialLevelForSlider = device.getLevel();
				}
			}

			@Override
			public void onSlideStop(int position) {
				if(position >= 0){
					HaDevice device = (HaDevice) adapter.getItem(position);
					 
				        if(device != null && isSlideDimming){
				        	isSlideDimming = false;
				        	// Sends the last level set during the slide to the device manager in
				        	// one call.
				        	HaDeviceManager.getDeviceManager().setDeviceLevel(device.getDeviceId(), device.getLevel());
				        }
				}
			}
        });
        tvListHeader = (TextView)view.findViewById(R.id.list_header);
        
        lvDevices = (ListView) view.findViewById(R.id.dlList);
        lvDevices.setAdapter(adapter);
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				adapter.handleItemClick(getFragmentManager(), position);
			}
        });  
        
        // Long-pressing a row calls onCreateContextMenu with that row's position.
        registerForContextMenu(lvDevices);
		
		dm = HaDeviceManager.getDeviceManager();
        
        updateDevices();
        
        return view;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo)menuInfo;
      
      // The device is kept in a field because onContextItemSelected and the rename dialog need it
      // later and get no position.
      selectedDevice = (HaDevice) adapter.getItem(info.position);
      
      // Exactly one of the two favorite entries is offered, depending on the device's current
      // favorite state.
      if(selectedDevice.isFavorite(getActivity())){
    	  menu.add(0, MENU_REMOVE_FAVORITE, 1, R.string.menu_remove_favorite);
      } else {
    	  menu.add(0, MENU_FAVORITE, 1, R.string.menu_favorite);
      }
      
      // Order 10 places Rename after the favorite entry, which has order 1.
      menu.add(0, MENU_RENAME, 10, R.string.menu_rename);
      
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
    	
    	boolean retVal = true;
    	if(selectedDevice != null){
    		switch(aItem.getItemId()){
	    		case MENU_RENAME:
	    			promptNewName();
	    			break;
	    		case MENU_FAVORITE:
	    			selectedDevice.setIsFavorite(getActivity(), true);
	    			// Only the Favorites view depends on favorite state, so only it is rebuilt
	    			// after the change.
	    			if(displayType == DeviceDisplayType.Favorites)
	    				updateDevices();
	    			break;
	    		case MENU_REMOVE_FAVORITE:
	    			selectedDevice.setIsFavorite(getActivity(), false);
	    			if(displayType == DeviceDisplayType.Favorites)
	    				updateDevices();
	    			break;
	    		default:
		    		retVal = super.onContextItemSelected(aItem);
		    		break;
    		}
    	} else 
    	{
    		retVal = super.onContextItemSelected(aItem);
    	}
    	
    	return retVal;
    }
    
    /**
     * Asks for a new name for selectedDevice and passes the typed text to the device manager when
     * OK is pressed.
     */
    private void promptNewName() {
    	View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null);
 
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
 
        alertDialogBuilder.setView(promptsView);
 
        final EditText userInput = (EditText) promptsView.findViewById(R.id.txtNewName);
 
        // Not cancelable, so the dialog closes only through its two buttons.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_favorite_title_ok,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    	// selectedDevice is read when OK is pressed, so it is the device whose
                    	// menu was opened last.
                    	dm.setDeviceName(selectedDevice.getDeviceId(), userInput.getText().toString());
                    }
                  })
                .setNegativeButton("Cancel",
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                  });
 
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        
        // show it
        alertDialog.show();
			
    }
    
    private void setTitle(String aTitle) {
    	tvListHeader.setText(aTitle);
    }
    
    /**
     * Sets the header and hands the adapter the device manager's list for the current displayType;
     * the adapter then watches that list for changes. Any exception, including one from a null
     * displayType in the switch, is caught, and the header and list keep their previous content.
     */
    private void updateDevices(){
    	try{
    		switch(displayType){
    		case PoweredDevices: 
    			setTitle(getString(R.string.title_powered_devices));
    			adapter.setHaDeviceList(dm.poweredDevices);
    			break;
    		case Lights: 
    			setTitle("Lights");
    			adapter.setHaDeviceList(dm.lights); 
    			break;
    		case Outlets: 
    			setTitle("Outlets");
    			adapter.setHaDeviceList(dm.outlets); 
    			break;
    		case Sensors:
    			setTitle("Sensors");
    			adapter.setHaDeviceList(dm.sensors); 
    			break;
    		case Cameras:
    			setTitle("Cameras");
    			adapter.setHaDeviceList(dm.cameras); 
    			break;
    		case Thermostats:
    			setTitle("Thermostats");
    			adapter.setHaDeviceList(dm.thermostats); 
    			break;
    		case Locks:
    			setTitle("Locks");
    			adapter.setHaDeviceList(dm.locks); 
    			break;
    		case GarageDoors:
    			setTitle("Garage Doors");
    			adapter.setHaDeviceList(dm.gdos); 
    			break;
    		case EnergyMonitors:
    			setTitle("Energy Use");
    			adapter.setHaDeviceList((ArrayListDevice) dm.energyMonitor);
    			break;
    		case Favorites:
    			setTitle("Favorites");
    			// The favorites list is recomputed first so that it reflects changes made through
    			// the context menu.
    			dm.updateFavorites(getActivity());
    			adapter.setHaDeviceList(dm.favorites); 
    			adapter.notifyDataSetChanged();
    			break;    		
    		case Room:
    			// An unknown roomId makes room null, and reading roomName then throws into the
    			// catch below.
    			HaRoom room = dm.getRoom(roomId);
    			setTitle(room.roomName);
    			adapter.setHaDeviceList(dm.getRoomDevices(roomId));
    			adapter.notifyDataSetChanged();
    			break;
    		case SearchResult:
    			setTitle(getString(R.string.title_search_results));
    			adapter.setHaDeviceList(dm.getSearchedItems(searchQuery));
    			break;
    		}
    	} catch(Exception ex){
    		
    	}
    }
    
  
    
    
    /**
     * The manager may call these methods off the UI thread, so the two that refresh post
     * notifyDataSetChanged to the list view; the remaining callbacks do nothing here.
     */
    HaDeviceManager.DeviceManagerDelegate dmDelegate = new HaDeviceManager.DeviceManagerDelegate() {

		@Override
		public void deviceListChanged() {
		}

		@Override
		public void powerDeviceCountChanged(int aDeviceCount) {
			lvDevices.post(new Runnable(){
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void deviceLevelChanged(String aDeviceId) {
			lvDevices.post(new Runnable(){
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			
		}

		@Override
		public void sceneListChanged() {
		}

		@Override
		public void irrigationControllerDataReceived(
				ArrayList<IrrigationSchedule> schedule) {
		}
    	
    };


	@Override
	public void onResume() {
		super.onResume();		
		
		// Paired with removeDelegate in onPause, so callbacks only arrive while the fragment is
		// resumed.
		dm.addDelegate(dmDelegate);
		// Re-attaches the adapter to its watched list and copies it again.
		adapter.onResume();
	}


	@Override
	public void onPause() {
		super.onPause();
		
		dm.removeDelegate(dmDelegate);
		adapter.onPause();
	}	
	
}
