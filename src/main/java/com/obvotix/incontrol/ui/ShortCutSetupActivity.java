/*
 * Shows the shortcut setup screen by binding a ShortCutAdapter, created over a new empty list, to
 * its list view.
 */
package com.obvotix.incontrol.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.obvotix.incontrol.ha.library.BaseActivity;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.ShortCutAdapter;

import java.util.ArrayList;

public class ShortCutSetupActivity extends BaseActivity {

	
	ListView lvShortCut;
	ShortCutAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcut_setup);
		
		lvShortCut = (ListView)findViewById(R.id.lvShortCut);
		// Nothing in this class adds entries to this list.
		ArrayList<String> shortCutItems = new ArrayList<String>();
		adapter = new ShortCutAdapter(this, shortCutItems );
		lvShortCut.setAdapter(adapter);
	}
}
