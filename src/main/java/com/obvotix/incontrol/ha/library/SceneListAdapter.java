/*
 * Shows the device manager's scenes as list rows, each with the upper-cased scene name and an NFC
 * button. The list is copied once, in the constructor, so later changes to the manager's scenes do
 * not appear here. Tapping a row's NFC button shows a toast and sends a local broadcast carrying
 * message type 10 and that row's scene id.
 */
package com.obvotix.incontrol.ha.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaScene;
import com.obvotix.util.SpindleMenu;

import java.util.ArrayList;

public class SceneListAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ArrayList<HaScene> scenes;
	Context context;
	SpindleMenu.SceneNfcScanDelegate delegate;
	HaDeviceManager dm;
	
	public SceneListAdapter(Context context){
		super();
		this.context = context;
		
		dm = HaDeviceManager.getDeviceManager();
		// The copy fixes the list at construction time; getCount and getItem read only this copy.
		scenes = new ArrayList<HaScene>(dm.scenes);
		
		if(scenes == null)
			scenes = new ArrayList<HaScene>();
	}
	
	public void setNfcAdapter(SpindleMenu.SceneNfcScanDelegate aDelegate){
		delegate = aDelegate;
	}
	
	@Override
	public int getCount() {
		return scenes.size();
	}

	@Override
	public HaScene getItem(int position) {
		return scenes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every scene reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
		
		final HaScene scene = this.getItem(position);
		
		if(convertView == null)
			convertView = inflater.inflate(R.layout.cell_scene, null);
		
		TextView tvSceneName = (TextView)convertView.findViewById(R.id.tvSceneName);
		// The font is loaded from assets on every getView call, for new and reused rows alike.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
		tvSceneName.setTypeface(font);
		tvSceneName.setText(scene.sceneName.toUpperCase());
		
		TextView tvSceneSubText = (TextView)convertView.findViewById(R.id.tvSceneSubText);
		tvSceneSubText.setTypeface(font);
		ImageView btnNfcScan = (ImageView) convertView.findViewById(R.id.ibNfcScan);
		
		// The listener is replaced on every bind, so a reused row broadcasts the scene it now
		// shows.
		btnNfcScan.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				broadCast(10, scene.sceneId);
			}
			
		});
		
		return convertView;
	}
	
	
	// Sends a local broadcast with the action "nfc-tapped" carrying the message type and scene id.
	private void broadCast(int aMessageType, String aMessage) {
	  Toast.makeText(context, "NFC broadcast sent", Toast.LENGTH_LONG).show();
	  // Receivers registered with LocalBroadcastManager for this action read "extra_broadcast" and
	  // "extra_sceneid".
	  Intent intent = new Intent("nfc-tapped");
	  intent.putExtra("extra_broadcast", aMessageType);
	  intent.putExtra("extra_sceneid", aMessage);
	  LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

}
