/*
 * Home-screen widget that shows a stored scene name and, when tapped, asks WidgetService to
 * activate that widget's scene. onUpdate rebuilds each widget's view through getRemoteView, whose
 * click intent is a broadcast back to this provider carrying the widget id. onReceive turns that
 * broadcast into a service start, passing the id as the widgetId extra.
 */
package com.obvotix.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.obvotix.incontrol.ha.library.R;

public class SceneWidgetProvider extends AppWidgetProvider
{
	public static final String ACTIVATE_SCENE = "as";
	public static final String EXTRA_WIDGET_ID = "ewid";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		int N = appWidgetIds.length;
        for (int i=0; i<N; i++) 
        {
            int appWidgetId = appWidgetIds[i];

            RemoteViews rw = getRemoteView(context, appWidgetId);
            
            appWidgetManager.updateAppWidget(appWidgetId, rw);
        }
	}
	
	/**
	 * Static, so it needs only a context and a widget id; the shown name is read from Settings for
	 * that id.
	 */
	public static RemoteViews getRemoteView(Context context, int appWidgetId)
	{
		String sceneName = Settings.getSceneWidgetSceneName(context, appWidgetId);
		
		RemoteViews rw = new RemoteViews(context.getPackageName(), R.layout.widget_scene);
        rw.setTextViewText(R.id.swSceneName, sceneName);
        
        Intent clickIntent = new Intent(context, SceneWidgetProvider.class);
        clickIntent.setAction(ACTIVATE_SCENE);
        clickIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
        
       // A distinct data URI per widget keeps the pending intents apart
       Uri d = Uri.parse("http://blah/" + appWidgetId);
       clickIntent.setData(d);

        // Request code 0 is shared by all widgets, so the per-widget data URI is what keeps each
        // PendingIntent distinct. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rw.setOnClickPendingIntent(R.id.swMain, clickPendingIntent);
        
        return rw;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class first dispatches standard widget broadcasts, such as updates, to
		// onUpdate.
		super.onReceive(context, intent);
		
		String action = intent.getAction();
		
		Bundle b = intent.getExtras();
		if (b != null)
		{
			// getInt yields 0 when the extra is absent, so broadcasts that carry no widget id are
			// skipped by the check below.
			int appWidgetId = b.getInt(EXTRA_WIDGET_ID);
			
			if (appWidgetId > 0)
			{
				if (action.equals(ACTIVATE_SCENE))
				{
					Log.i("InControl", "Scene Activation: starting intent to activate scene");
					
					Intent serviceIntent = new Intent(context, WidgetService.class);
					serviceIntent.putExtra("widgetId", appWidgetId);
					context.startService(serviceIntent);
					
				}
			}
		}
	}

}
