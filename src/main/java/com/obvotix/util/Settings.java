/*
 * Static helpers read and write the app's settings in two preference stores: the default shared
 * preferences and the private file named by APP_PREFS. Server, cloud, realtime and shortcut values
 * use the default store. Widget mappings, locations, cached JSON, favorites and generated ids use
 * APP_PREFS. The class keeps no state of its own; each call fetches the store again and each
 * setter saves with commit, so a get made after a set returns the new value. Many keys are built
 * from a fixed prefix plus an id, so a getter must be given the same id the setter was given.
 */
package com.obvotix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class Settings {
	/**
	 * Name of the private preferences file. A key written to this file cannot be read through the
	 * default store, or the other way round, so each getter must use the same store as its setter.
	 */
	public static final String APP_PREFS = "incontrol_prefs";

	public static String getServerHost( Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string until setServerHost has been called.
		return prefs.getString("server_host", "");
	}

	public static void setServerHost(Context context, String newValue) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("server_host",  newValue);
		// commit writes to disk before it returns and blocks the calling thread while it does; its
		// boolean result is ignored here.
		prefsEditor.commit();		
	}
	
	/**
	 * The port is stored as a String because setServerPort takes one, so it must be parsed here.
	 * When nothing is stored, "8711" is parsed to 8711. A stored value that is not a decimal
	 * integer makes parseInt throw NumberFormatException.
	 */
	public static int getServerPort( Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String port =  prefs.getString("server_port", "8711"); // stored as a string
		return Integer.parseInt(port );
	}

	public static void setServerPort(Context context, String newValue) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("server_port",  newValue);
		prefsEditor.commit();		
	}
	
	public static String getServerPassword( Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("server_password", "");
	}	
	
	public static boolean getIsDirectConnectedEnabled(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads false when the flag has never been stored.
		return  prefs.getBoolean("is_direct_connect_enabled", false);
	}
	
	public static void setServerPassword(Context context, String newValue) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("server_password",  newValue);
		prefsEditor.commit();		
	}	
	
	/**
	 * Saves three strings whose keys end in the view resource number; for resource 42 the keys are
	 * "shortCutType_42", "shortCutId_42" and "shortCutTitle_42". getShortCut reads them back with
	 * the same number.
	 */
	public static void setShortCut(Context context, int shortCutViewResource, String shortCutType, 
			String title, String shortCutId ) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("shortCutType_" +   shortCutViewResource,  shortCutType);
		prefsEditor.putString("shortCutId_" +   shortCutViewResource,  shortCutId);
		prefsEditor.putString("shortCutTitle_" + shortCutViewResource, title);
		prefsEditor.commit();		
		
	}
	
	public static PanelShortCut getShortCut(Context context, int shortCutViewResource) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String type = prefs.getString("shortCutType_" + shortCutViewResource, "");
		String id = prefs.getString("shortCutId_" + shortCutViewResource, "");
		String title = prefs.getString("shortCutTitle_" + shortCutViewResource, "");
		PanelShortCut psc;
		// An empty type counts as "no shortcut", whether nothing was saved or an empty type was
		// saved, so callers must handle a null result. When the type is present, an id or title
		// that is missing comes back as an empty string.
		if (type.equals("")) {
			psc = null;
		} else {
			 psc = new PanelShortCut();
			psc.shortCutType = type;
			psc.shortCutId = id;
			psc.shortCutTitle = title;
		}
		return psc;
	}	
	
	/**
	 * Writes a mapping in both directions: from widget id to the device fields, and from device id
	 * back to widget id. If a second widget is saved for the same device, the reverse entry is
	 * overwritten and only the newer widget id is found, while the older widget's forward entries
	 * stay in place.
	 */
	public static void saveDeviceWidget(Context context, int widgetId, String deviceId, 
			String deviceName, int deviceType) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("WidgetDevId_" + widgetId, deviceId);
		prefEdit.putString("WidgetDevName_" + widgetId, deviceName);
		prefEdit.putInt("WidgetDevType_" + widgetId, deviceType);	
		prefEdit.putInt("deviceWidgetId_" + deviceId, widgetId);
		prefEdit.commit();
	}	
	
	public static int getDeviceWidgetId(Context context, String deviceId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		// Returns 0 when no widget has been saved for the device.
		return prefs.getInt("deviceWidgetId_" + deviceId, 0);
	}		
	
	public static int getDeviceWidgetType(Context context, int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		return prefs.getInt("WidgetDevType_" + widgetId, 0);
	}	
	
	public static String getDeviceWidgetDeviceId(Context context, int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		return prefs.getString("WidgetDevId_" + widgetId, "");
	}
	
	public static String getDeviceWidgetName(Context context, int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		return prefs.getString("WidgetDevName_" + widgetId, "");
	}	
	
	public static int getDeviceWidgetLevel(Context context, int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		// This key is written only by setDeviceWidgetLevel and not by saveDeviceWidget, so it
		// reads 0 until a level is set.
		return prefs.getInt("WidgetDevLevel_" + widgetId, 0);
	}		
	
	public static void setDeviceWidgetLevel(Context context, int widgetId, int level) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putInt("WidgetDevLevel_" + widgetId, level);
		prefEdit.commit();
	}	
	
	public static void saveSceneWidget(Context context, int widgetId, String sceneId, 
			String sceneName) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("sceneWidgetSceneId_" + widgetId, sceneId);
		prefEdit.putString("sceneWidgetSceneName_" + widgetId, sceneName);
		prefEdit.commit();
	}	
	
	public static String getSceneWidgetSceneId(Context context, int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		return prefs.getString("sceneWidgetSceneId_" + widgetId, "");
	}
	
	public static String getSceneWidgetSceneName(Context context, int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		return prefs.getString("sceneWidgetSceneName_" + widgetId, "");
	}		
	
	public static void saveLocation(Context context, String locText) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		// Any exception from put or commit is swallowed, so a failed save gives no sign to the
		// caller.
		try {
			prefEdit.putString("locations", locText);
			prefEdit.commit();		
		} catch (Exception ex) {
		}
	}
	
	public static String getLocations(Context context ) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		return prefs.getString("locations", "");
	}		
	
	public static void saveSceneAppWidgetIds(Context context, int[] appWidgetIds) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		// Stored as the text from Arrays.toString; for example {3, 17} becomes "[3, 17]".
		// getSceneAppWidgetIds parses this exact form back.
		prefEdit.putString("sceneWidgetIds", Arrays.toString(appWidgetIds));
		prefEdit.commit();		
	}
	
	public static int[] getSceneAppWidgetIds(Context context) {		
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, context.MODE_PRIVATE);
		String idString = prefs.getString("sceneWidgetIds", "");
		// Strips the brackets and then splits on commas. Worked example: "[3, 17]" becomes "3,
		// 17", which splits into "3" and " 17"; trimming gives {3, 17}.
		idString = idString.replace("[", "");
		idString = idString.replace("]", "");
		ArrayList<Integer> ids = new ArrayList<Integer>();
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
		// An empty string gives no tokens, so an unset key, or a saved empty array ("[]" stripped
		// to ""), returns an array of length zero.
		splitter.setString(idString);
		while (splitter.hasNext()) {
			String rawInt = splitter.next();
			// trim removes the space Arrays.toString places after each comma. Any token that is
			// not an integer makes parseInt throw NumberFormatException.
			ids.add(Integer.parseInt(rawInt.trim()));
		}
		// Copies the boxed list into a primitive int array of the same length.
		int [] returnIds = new int[ids.size()];
		for (int i=0; i<ids.size(); i++) {
			returnIds[i] = ids.get(i);
		}
		return returnIds;
	}	

	public static String getCloudPassword( Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Cloud credentials live in the default store next to the server settings, not in
		// APP_PREFS.
		return prefs.getString("cloud_password","");
	}

	public static void setCloudPassword(Context context, String password) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("cloud_password", password);
		prefEdit.commit();		
	}
	
	public static String getCloudUserName( Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("cloud_user","");
	}

	public static void setCloudUserName(Context context, String userName) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("cloud_user", userName);
		prefEdit.commit();		
	}	
	
	
	public static String getRealtimeChannel(Context context) {	
	    final SharedPreferences prefs = PreferenceManager
	          .getDefaultSharedPreferences(context); 
	    // Returns an empty string until a channel has been set.
	    return prefs.getString("realtimeChannel", "");
 	}
	
	public static void setRealtimeChannel(Context context, String channel) {	
	    final SharedPreferences prefs = PreferenceManager
	          .getDefaultSharedPreferences(context); 
	    SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("realtimeChannel", channel);
		prefEdit.commit();		
 	}
	
	/**
	 * Stored under "realtimeCorrect", although true means the cloud password was refused.
	 */
	public static void setRealTimePasswordIncorrect(Context context, boolean isIncorrect) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putBoolean("realtimeCorrect", isIncorrect);
		prefEdit.commit();
	}
	
	public static boolean getRealTimePasswordIncorrect(Context context) {	
	    final SharedPreferences prefs = PreferenceManager
	          .getDefaultSharedPreferences(context); 
	    // Reads false when the flag has never been written, so the password counts as not refused
	    // by default.
	    return prefs.getBoolean("realtimeCorrect", false);
 	}
	

	
	public static void setFavoriteDevice(Context context, String nodeId, boolean isFavorite) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		// The key is the node id with "fav" appended; node "12" becomes "12fav".
		String key = nodeId + "fav";
		// Clearing a favorite removes the key instead of storing false. getIsFavorite reads false
		// by default, so a missing key and a cleared one give the same answer.
		if (isFavorite == false) {
			prefEdit.remove(key);			
		} else {
			prefEdit.putBoolean(key, isFavorite);
		}
		prefEdit.commit();
	}
	
	public static boolean getIsFavorite(Context context, String nodeId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = nodeId + "fav";
		return prefs.getBoolean(key, false);
	}	
	
	public static void setSceneJson(Context context, String jsonScenes) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		String key = "jsonScene";
		prefEdit.putString(key, jsonScenes);
		prefEdit.commit();		
	}
	
	public static String getSceneJson(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "jsonScene";
		// The default is the text of an empty JSON array, not an empty string, when no scenes have
		// been stored.
		return prefs.getString(key, "[]");
	}
	
	public static void setDeviceJson(Context context, String jsoDevices) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		String key = "jsonDevices";
		prefEdit.putString(key, jsoDevices);
		prefEdit.commit();	
	}
	
	public static String getDeviceJson(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "jsonDevices";
		// Same default as getSceneJson: the text of an empty JSON array until device JSON has been
		// stored.
		return prefs.getString(key, "[]");
	}	
	
	
	public static void setUaAppId(Context context, String apId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		String key = "apId";
		prefEdit.putString(key, apId);
		prefEdit.commit();			
	}
	
	public static String getUaAppId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "apId";
		// Returns an empty string until setUaAppId has been called.
		return prefs.getString(key, "");
	}
	
	/**
	 * Creates the id lazily. On the first call, or whenever the stored value is empty, a random
	 * UUID is made and saved, so later calls return that same value. Calling setUniquePhoneId with
	 * an empty string causes a new UUID to be made on the next get.
	 */
	public static String getUniquePhoneId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "phoneId";
		String existingUuid = prefs.getString(key, "");
		if (existingUuid == null || existingUuid.equals("")) {
			existingUuid = UUID.randomUUID().toString();
			setUniquePhoneId(context, existingUuid);
		}
		return existingUuid;
	}
	
	public static void setUniquePhoneId(Context context, String uniqueId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "phoneId";
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString(key, uniqueId);
		prefEdit.commit();			
	}	
	
	/**
	 * Follows the same lazy-creation pattern as getUniquePhoneId but under the separate key
	 * "uniqueId", so the two ids are generated and stored independently.
	 */
	public static String getUniqueId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "uniqueId";
		String existingUuid = prefs.getString(key, "");
		if (existingUuid == null || existingUuid.equals("")) {
			existingUuid = UUID.randomUUID().toString();
			setUniqueId(context, existingUuid);
		}
		return existingUuid;
	}
	
	public static void setUniqueId(Context context, String uniqueId) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "uniqueId";
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString(key, uniqueId);
		prefEdit.commit();			
	}
	
	public static String getAmazonArn(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		String key = "amazonArn";
		// Returns an empty string until setAmazonArn has been called.
		return prefs.getString(key,"");		
	}
	
	public static void setAmazonArn(Context context, String arn) {
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		String key = "amazonArn";
		prefEdit.putString(key, arn);
		prefEdit.commit();	
	}
}
