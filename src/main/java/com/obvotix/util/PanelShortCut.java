/*
 * Describes one dashboard shortcut by a type string, title and id, and maps it to an icon and a
 * click action. getResourceDrawable picks the icon from the type. activateShortCutAction does one
 * of three things: runs a scene at once, opens a per-device dialog or activity, or builds a list
 * fragment. List screens are configured through static fields on DeviceListActivity, set just
 * before the fragment is created; the fragment then replaces mainContent and is added to the back
 * stack. Every method calls equals on shortCutType, so it must be non-null before any call.
 */
package com.obvotix.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.ha.library.BaseActivity;
import com.obvotix.incontrol.ha.library.DeviceListActivity;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.IpCameraViewActivity;
import com.obvotix.incontrol.ui.MainActivity;
import com.obvotix.incontrol.ui.SceneListActivity;
import com.obvotix.incontrol.ui.devices.IrrigationControlDashboard;
import com.obvotix.incontrol.ui.devices.LightFragment;
import com.obvotix.incontrol.ui.devices.ThermostatFragment;

public class PanelShortCut
{
	/**
	 * Keys compared against shortCutType; a type not listed falls to each method's default branch.
	 */
	public static final String TYPE_DEVICE_SHORTCUT = "device";
	public static final String TYPE_DEVICE_SWITCHES = "switches";
	public static final String TYPE_DEVICE_DIMMERS = "dimmer";
	public static final String TYPE_DEVICE_SENSORS = "sensors";
	public static final String TYPE_DEVICE_LOCKS = "locks";
	public static final String TYPE_DEVICE_CAMERAS = "cam";
	public static final String TYPE_DEVICE_OUTLETS = "outlets";
	public static final String TYPE_DEVICE_ENERGY_USE = "energy";
	public static final String TYPE_DEVICE_POWERED = "powered";
	public static final String TYPE_DEVICE_THERMOSTAT = "tstat";
	public static final String TYPE_DEVICE_GARAGE_DOORS = "garagedoors";
	public static final String TYPE_ROOM = "room";
	public static final String TYPE_SCENE = "scene";
	public static final String TYPE_SCENE_LIST = "scene_list";
	public static final String TYPE_EMPTY_SHORTCUT = "empty";
	
	
	/**
	 * Public fields with no defaults. activateShortCutAction reads shortCutId as a scene id for
	 * scenes, a room id for rooms and a device id for device shortcuts.
	 */
	public String shortCutTitle;
	public String shortCutType;
	public String shortCutId;
	
	/**
	 * Chain of type checks where the first match wins. Dimmers and switches share the switch icon,
	 * and a device shortcut yields 0, meaning no drawable resource. Scene_list, empty and any
	 * unlisted type get the generic rooms icon.
	 */
	public int getResourceDrawable()
	{
		int res = R.drawable.icon_panel_switch_on;
		
		if (shortCutType.equals(TYPE_DEVICE_POWERED))
		{
			res = R.drawable.powered_icon;
		}
		else if (shortCutType.equals(TYPE_DEVICE_ENERGY_USE))
		{
			res = R.drawable.icon_watts;
		}
		else if (shortCutType.equals(TYPE_DEVICE_CAMERAS))
		{
			res = R.drawable.icon_panel_camera;
		}
		else if (shortCutType.equals(TYPE_DEVICE_DIMMERS) || shortCutType.equals(TYPE_DEVICE_SWITCHES))
		{
			res = R.drawable.icon_panel_switch_on;
		}
		else if (shortCutType.equals(TYPE_DEVICE_OUTLETS))
		{
			res = R.drawable.icon_panel_outlet_on;
		}
		else if (shortCutType.equals(TYPE_DEVICE_SENSORS))
		{
			res = R.drawable.icon_panel_sensor;
		}
		else if (shortCutType.equals(TYPE_DEVICE_LOCKS))
		{
			res = R.drawable.icon_panel_lock_on;
		}
		else if (shortCutType.equals(TYPE_DEVICE_THERMOSTAT))
		{
			res = R.drawable.icon_panel_thermostat_on;
		}
		else if (shortCutType.equals(TYPE_SCENE))
		{
			res = R.drawable.icon_list_scenes_on;
		}
		else if (shortCutType.equals(TYPE_ROOM))
		{
			res = R.drawable.icon_rooms_small;
		}
		else if (shortCutType.equals(TYPE_DEVICE_SHORTCUT))
		{
			res = 0;
		}
		else if(shortCutType.equals(TYPE_DEVICE_GARAGE_DOORS))
		{
			res = R.drawable.icon_list_garage_door_off;
		}
		else
		{
			res = R.drawable.icon_rooms;
		}
		
		return res;
	}
	
	/**
	 * List types only set fFrag and static state, and the block at the end shows fFrag. Scene and
	 * device shortcuts act directly and leave fFrag null, as do empty or unknown types, which do
	 * nothing.
	 */
	public void activateShortCutAction(Context context, FragmentManager fragmentManager)
	{
		Fragment fFrag = null;
		
		if (shortCutType.equals(TYPE_DEVICE_POWERED))
		{
			// displayType is static, so it must be set before the fragment is created for that
			// fragment to see it. Dimmers and switches both map to Lights.
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.PoweredDevices;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_CAMERAS))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Cameras;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_DIMMERS))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Lights;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_SWITCHES))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Lights;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_OUTLETS))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Outlets;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_SENSORS))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Sensors;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_LOCKS))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Locks;
			fFrag = new DeviceListActivity();
		}
		else if(shortCutType.equals(TYPE_DEVICE_GARAGE_DOORS))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.GarageDoors;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_ENERGY_USE))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.EnergyMonitors;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_THERMOSTAT))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Thermostats;
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_SCENE))
		{
			
			// Runs the scene by id with no change of screen. The toast appears only when the
			// context's class is exactly MainActivity, since getClass is compared with == and a
			// subclass does not match.
			HaDeviceManager.getDeviceManager().activateScene(shortCutId);
			
			if (context.getClass() == MainActivity.class)
				((BaseActivity)context).showToast(context.getString(R.string.scene_activated));
		}
		else if (shortCutType.equals(TYPE_SCENE_LIST))
		{
			fFrag = new SceneListActivity();
		}
		else if (shortCutType.equals(TYPE_ROOM))
		{
			DeviceListActivity.displayType = DeviceListActivity.DeviceDisplayType.Room;
			// Room lists also need the room id in static state, set next to displayType before the
			// fragment is built.
			DeviceListActivity.roomId = shortCutId;
			
			fFrag = new DeviceListActivity();
		}
		else if (shortCutType.equals(TYPE_DEVICE_SHORTCUT))
		{
			// An unknown device id gives null, and the click then does nothing.
			HaDevice device = HaDeviceManager.getDeviceManager().getDevice(shortCutId);
			
			if (device != null)
			{
				FragmentTransaction ft = null;
				
				// Thermostats, irrigation controllers and the default branch share one dialog
				// sequence. Any fragment tagged dialog is removed in the same transaction. The
				// transaction joins the back stack so Back closes the new dialog, and show commits
				// it under the same tag, so a repeated click replaces the earlier dialog instead
				// of stacking another.
				if (device.getDeviceType() == HaDevice.DeviceType.Thermostat)	
				{
					ft = fragmentManager.beginTransaction();
					Fragment prev = fragmentManager.findFragmentByTag("dialog");
					if (prev != null) 
					{
						ft.remove(prev);
					}
					
					ft.addToBackStack(null);
					
					// Create and show the dialog.
					DialogFragment newFragment = ThermostatFragment.newInstance(device.getDeviceId());
					newFragment.show(ft, "dialog");
				}
				else if (device.getDeviceType() == HaDevice.DeviceType.IrrigationController)	
				{
					ft = fragmentManager.beginTransaction();
					Fragment prev = fragmentManager.findFragmentByTag("dialog");
					if (prev != null) 
					{
						ft.remove(prev);
					}
					
					ft.addToBackStack(null);
					
					// Create and show the dialog.
					DialogFragment newFragment = IrrigationControlDashboard.newInstance(device.getDeviceId());
					newFragment.show(ft, "dialog");
				}
				else if (device.getDeviceType() == HaDevice.DeviceType.IpCamera)
				{
					// IP cameras open a separate activity instead of a dialog, with the device id
					// passed as the deviceId extra.
					Intent camIntent = new Intent(context, IpCameraViewActivity.class);
					camIntent.putExtra("deviceId", device.getDeviceId());
					
					context.startActivity(camIntent);
				}
				else
				{
					// Every other device type gets LightFragment.
					ft = fragmentManager.beginTransaction();
					Fragment prev = fragmentManager.findFragmentByTag("dialog");
					if (prev != null) 
					{
						ft.remove(prev);
					}
					
					ft.addToBackStack(null);
					
					// Create and show the dialog.
					DialogFragment newFragment = LightFragment.newInstance(device.getDeviceId());
					newFragment.show(ft, "dialog");
				}
			}
		}
		
		// Replaces whatever is in mainContent with the chosen screen; the back stack entry lets
		// Back return to the previous content.
		if (fFrag != null)
		{
			FragmentTransaction ft2 = fragmentManager.beginTransaction();
			ft2.replace(R.id.mainContent, fFrag, "");
		
			ft2.addToBackStack("");
			ft2.commit();
		}
	}
	
	public String getTitle()
	{
		if (shortCutType.equals(TYPE_SCENE))
			return shortCutTitle;
		
		return shortCutTitle;
	}
	
	public String getMainText()
	{
		if (shortCutType.equals(TYPE_SCENE))
		{
		}
		
		return "";
	}
	
	public String getSubText()
	{
		if (shortCutType.equals(TYPE_SCENE))
		{
		}
		
		return "";
	}
}
