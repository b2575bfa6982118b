/*
 * Shows the scene list as a fragment. Tapping a row activates that scene through the shared
 * HaDeviceManager. A confirmation toast appears only when the host activity's class is exactly
 * MainActivity. The adapter is given a wrapper NFC delegate that forwards scanNfcForScene to
 * whatever delegate was injected through setNfcDelegate. It shows a toast saying whether that
 * delegate was set.
 */
package com.obvotix.incontrol.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaScene;
import com.obvotix.incontrol.ha.library.BaseActivity;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.incontrol.ha.library.SceneListAdapter;
import com.obvotix.util.SpindleMenu;

public class SceneListActivity extends Fragment{

			
		ListView lvScenes;
		SceneListAdapter adapter;
		
		/**
		 * The delegate may be injected before or after the view exists, because the wrapper reads
		 * this field at the moment of each scan request.
		 */
		SpindleMenu.SceneNfcScanDelegate delegate;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The adapter belongs to the fragment instance, so every later onCreateView reuses it
			// rather than building a new one.
			adapter = new SceneListAdapter(getActivity());
			
		}
		
		public void setNfcDelegate(SpindleMenu.SceneNfcScanDelegate delegate){
			this.delegate = delegate;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflator, ViewGroup root, Bundle savedInstanceState){
			
			View view = inflator.inflate(R.layout.activity_scene_list, root, false);
			
			adapter.setNfcAdapter(new SpindleMenu.SceneNfcScanDelegate(){

				@Override
				public void scanNfcForScene(String sceneId) {
					if (delegate != null){
						Toast.makeText(getActivity(), "SceneList Delegate", Toast.LENGTH_LONG).show();
						delegate.scanNfcForScene(sceneId);
					}
					else {
						Toast.makeText(getActivity(), "SceneList Delegate not set", Toast.LENGTH_LONG).show();
					}
				}});
			
			TextView tvListHeader = (TextView)view.findViewById(R.id.list_header);
			tvListHeader.setText(R.string.title_list_scenes);
			lvScenes = (ListView)view.findViewById(R.id.dlList);
			lvScenes.setAdapter(adapter);
			
			lvScenes.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> list, View v,
						int position, long id) {
					HaScene scene = adapter.getItem(position);
					HaDeviceManager.getDeviceManager().activateScene(scene.sceneId);
					// This is an exact class comparison, so a host that is a subclass of
					// MainActivity gets no toast.
					if (getActivity().getClass() == MainActivity.class){
						((BaseActivity)getActivity()).showToast(getActivity().getString(R.string.scene_activated));
					}
					
				}});
			return view;
		}

	}
