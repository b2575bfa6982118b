/*
 * Configures a newly placed scene widget. It reads the widget id, then sets a canceled result
 * before anything else, so leaving without a choice drops the widget. It lists the stored scene
 * names in a dialog. Choosing an entry saves that scene's id and name for this widget, pushes the
 * widget's RemoteViews through AppWidgetManager, sets RESULT_OK with the id, and finishes. An
 * unreadable scene list closes the screen at once.
 */
package com.obvotix.incontrol.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.SceneWidgetProvider;
import com.obvotix.util.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneWidgetActivityConfig  extends Activity {

	/**
	 * This keeps the int default of 0 when the intent carries no extras at all.
	 */
	int appWidgetId;
	Intent resultValue;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// An app widget host removes the widget unless the config activity returns OK. Setting
		// cancel first covers every exit path except a successful pick.
		setResult(RESULT_CANCELED, resultValue);
		
		displaySceneList();
	}
	
	private void displaySceneList(){
		try{
			// The array is final so the click listener can look up the clicked entry. Dialog index
			// ix matches the JSON index, because sceneNames is built in the same order.
			final JSONArray jsoScenes = new JSONArray(Settings.getSceneJson(this));
			if (jsoScenes != null ){
				JSONObject jsoScene;
				String[] sceneNames = new String[jsoScenes.length()];
				for (int i=0; i< jsoScenes.length(); i++){
					jsoScene = jsoScenes.optJSONObject(i);
					if (jsoScene != null ) {
						sceneNames[i] = jsoScene.optString("sceneName");
					}
				}
				//create a list dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.title_scene_widget));
				
				builder.setItems(sceneNames,new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int ix) {

			        		JSONObject jsoScene;
			        		jsoScene = jsoScenes.optJSONObject(ix);
							// Nothing is saved and no OK result is set when the clicked element is
							// not a JSON object.
							if (jsoScene != null ) {
								String sceneName = jsoScene.optString("sceneName");
								String sceneId = jsoScene.optString("sceneId");
								Settings.saveSceneWidget(SceneWidgetActivityConfig.this, appWidgetId, sceneId, sceneName);
			        	        AppWidgetManager wManager = AppWidgetManager.getInstance(SceneWidgetActivityConfig.this);
			        	        RemoteViews views = SceneWidgetProvider.getRemoteView(SceneWidgetActivityConfig.this, appWidgetId);
			        	        // The view is pushed here directly, so the widget shows the chosen
			        	        // scene without waiting for a later update.
			        	        wManager.updateAppWidget(appWidgetId, views);
			        	        SceneWidgetActivityConfig.this.setResult(RESULT_OK, resultValue);
			        	        
			        	        dialog.dismiss();
			        	        SceneWidgetActivityConfig.this.finish();

							}

			           }
			    });
				builder.show();
			}
		}
		catch(Exception e){
			// No usable scene list: the screen closes and the widget is not placed.
			finish();
		}
		
	}
}
