/*
 * Lists the names of saved geographic locations, taking the backing ArrayList from a GeoLocations
 * holder. Each row shows only the location's name, and rows are reused when the list view supplies
 * one.
 */
package com.obvotix.incontrol.ha.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvotix.util.GeoLocation;
import com.obvotix.util.GeoLocations;

import java.util.ArrayList;

public class GeoLocationListAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ArrayList<GeoLocation> locations;
	Context context;
	
	public GeoLocationListAdapter(Context context, GeoLocations locations){
		super();
		this.context = context;
		this.locations = locations.getList();
	}
	
	public void setGeoLocations(GeoLocations aLocations){
		// Only swaps the reference; the list redraws when notifyDataSetChanged is next called.
		this.locations = aLocations.getList();
	}
	
	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public GeoLocation getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
		
		GeoLocation loc = this.getItem(position);
		
		if(view == null)
			view = inflater.inflate(R.layout.cell_geo_location, null);
		
		// The name is set on every call, so a reused row is overwritten with the current location.
		TextView tvName = (TextView) view.findViewById(R.id.tvLocationName);
		tvName.setText(loc.locationName);
		
		return view;
	}

}
