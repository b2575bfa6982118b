/*
 * Builds, once in the constructor, a flat list of HeaderItem and ShortCutItem rows in a fixed
 * order: a header, the category shortcuts, then headers for scenes, rooms and devices, each
 * followed by its rows. getView picks a header cell or a shortcut cell from the row's isSection
 * flag. Only shortcut cells get a click handler, which saves the choice through Settings and
 * finishes the hosting activity. The context must be an Activity, because both the constructor and
 * the click handler cast it.
 */
package com.obvotix.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaRoom;
import com.obvotix.ha.HaScene;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ui.MainActivity;

import java.util.ArrayList;

/**
 * Lists what a dashboard panel can show: the category shortcuts, then each scene, room and
 * device under a section header. Choosing a row saves it for the panel being set up (the
 * activity's panelId extra) and closes the setup screen.
 */
public class ShortCutAdapter extends BaseAdapter {

	LayoutInflater inflater;
	Context context;
	/**
	 * Row order is list position, which getItem and getItemId rely on.
	 */
	ArrayList<Item> items = new ArrayList<Item>();

	public ShortCutAdapter(Context context, ArrayList<String> shortCutItems) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		// If the extra is missing, the panel id is 0.
		int panelId = ((Activity) context).getIntent().getIntExtra(MainActivity.EXTRA_PANEL_ID, 0);
		HaDeviceManager dm = HaDeviceManager.getDeviceManager();

		items.add(new HeaderItem("Categories"));
		String[][] categories = {
				{ PanelShortCut.TYPE_DEVICE_DIMMERS, "Lights" },
				{ PanelShortCut.TYPE_DEVICE_SWITCHES, "Switches" },
				{ PanelShortCut.TYPE_DEVICE_OUTLETS, "Outlets" },
				{ PanelShortCut.TYPE_DEVICE_SENSORS, "Sensors" },
				{ PanelShortCut.TYPE_DEVICE_LOCKS, "Locks" },
				{ PanelShortCut.TYPE_DEVICE_GARAGE_DOORS, "Garage doors" },
				{ PanelShortCut.TYPE_DEVICE_THERMOSTAT, "Thermostats" },
				{ PanelShortCut.TYPE_DEVICE_CAMERAS, "Cameras" },
				{ PanelShortCut.TYPE_DEVICE_POWERED, "Powered devices" },
				{ PanelShortCut.TYPE_DEVICE_ENERGY_USE, "Energy use" },
				{ PanelShortCut.TYPE_SCENE_LIST, "Scenes" } };
		// Each pair is {type, title}; categories carry no id and an empty subtitle.
		for (String[] category : categories) {
			items.add(new ShortCutItem(panelId, category[1], "", category[0], ""));
		}
		items.add(new HeaderItem("Scenes"));
		// The scene, room and device lists are copied at construction, so later updates to the
		// device manager do not show until a new adapter is built.
		for (HaScene scene : dm.scenes) {
			items.add(new ShortCutItem(panelId, scene.sceneName, "Scene", PanelShortCut.TYPE_SCENE, scene.sceneId));
		}
		items.add(new HeaderItem("Rooms"));
		for (HaRoom room : dm.rooms) {
			items.add(new ShortCutItem(panelId, room.roomName, "Room", PanelShortCut.TYPE_ROOM, room.roomId));
		}
		items.add(new HeaderItem("Devices"));
		for (HaDevice device : dm.devices) {
			// The subtitle is the device's status at the moment the list is built.
			items.add(new ShortCutItem(panelId, device.getNodeName(), device.getStatus(), PanelShortCut.TYPE_DEVICE_SHORTCUT, device.getDeviceId()));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Item item = getItem(position);
		View view;
		// Header rows get no click listener, so tapping one does nothing.
		if (item.isSection()) {
			view = inflater.inflate(R.layout.cell_shortcut_header, parent, false);
			((TextView) view.findViewById(R.id.tvHeader)).setText(item.getTitle());
			return view;
		}
		final ShortCutItem shortCut = (ShortCutItem) item;
		// A new view is inflated for every call instead of reusing convertView, so header and
		// shortcut layouts are never mixed up.
		view = inflater.inflate(R.layout.cell_shortcut, parent, false);
		((TextView) view.findViewById(R.id.tvShortCutTitle)).setText(shortCut.getTitle());
		((TextView) view.findViewById(R.id.tvShortCutSubTitle)).setText(shortCut.subTitle);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the setup screen returns to the panels, whose onResume reads the saved
				// shortcut again.
				Settings.setShortCut(context, shortCut.resourceId, shortCut.hardShortCutType, shortCut.getTitle(), shortCut.id);
				((Activity) context).finish();
			}
		});
		return view;
	}
}
