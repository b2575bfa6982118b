package com.obvotix.util;

import android.content.Context;
import android.os.Bundle;

public final class PluginBundleManager
{
	/**
	 * These keys go into bundles that leave this class, so changing any string makes bundles saved
	 * earlier fail isBundleValid.
	 */
	public static final String BUNDLE_EXTRA_STRING_SCENEID = "com.moonlitsoftware.incontrol.extra.sceneid";
	public static final String BUNDLE_EXTRA_BOOL_SCENEACTIVATOR = "com.moonlitsoftware.incontrol.extra.sceneactivator";
	public static final String BUNDLE_EXTRA_BOOL_DEVICEACTIVATOR = "com.moonlitsoftware.incontrol.extra.deviceactivator";
	public static final String BUNDLE_EXTRA_BOOL_DEVICEPOWERED = "com.moonlitsoftware.incontrol.extra.devicepowered";
	/**
	 * The device level is stored with putInt; readers must fetch it as an int.
	 */
	public static final String BUNDLE_EXTRA_INT_DEVICELEVEL = "com.moonlitosftware.incontrol.extra.devicelevel";
	public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "com.yourcompany.yourcondition.extra.INT_VERSION_CODE";
	public static final String BUNDLE_EXTRA_STRING_DEVICEID = "com.moonlitsoftware.incontrol.extra.deviceid";
	public static final String BUNDLE_EXTRA_STRING_MESSAGE = "com.yourcompany.yourapp.extra.STRING_MESSAGE";
	
	/**
	 * Create a plug-in bundle holding the scene and device activation settings.
	 * 
	 * @param context Application context.
	 * @return A plug-in bundle.
	 */
	public static Bundle generateBundle(final Context context, boolean isSceneActivate, boolean isDeviceActivate, String sceneId, String deviceId, boolean devicePowered, int deviceLevel)
	{
		final Bundle result = new Bundle();
		
		// The version code is stored with every bundle so a reader can tell which app build wrote
		// it.
		result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, Constants.getVersionCode(context));
		result.putBoolean(BUNDLE_EXTRA_BOOL_SCENEACTIVATOR, isSceneActivate);
		result.putBoolean(BUNDLE_EXTRA_BOOL_DEVICEACTIVATOR, isDeviceActivate);
		result.putString(BUNDLE_EXTRA_STRING_SCENEID, sceneId);
		result.putString(BUNDLE_EXTRA_STRING_DEVICEID, deviceId);
		result.putBoolean(BUNDLE_EXTRA_BOOL_DEVICEPOWERED, devicePowered);
		result.putInt(BUNDLE_EXTRA_INT_DEVICELEVEL, deviceLevel);
		
		return result;
	}

	/**
	 * @param bundle bundle to inspect.
	 * @return {@code true} if the Bundle is valid, {@code false} if the bundle is
	 * invalid.
	 */
	public static boolean isBundleValid(final Bundle bundle)
	{
		if(null == bundle)
		{
			return false;
		}
		
		// A bundle counts as valid only when all seven keys are present; the values themselves are
		// not checked, and a key put with a null string still counts as present.
		String[] requiredFields = new String[] {BUNDLE_EXTRA_BOOL_SCENEACTIVATOR,
												BUNDLE_EXTRA_BOOL_DEVICEACTIVATOR,
												BUNDLE_EXTRA_INT_DEVICELEVEL,
												BUNDLE_EXTRA_BOOL_DEVICEPOWERED,
												BUNDLE_EXTRA_INT_VERSION_CODE,
												BUNDLE_EXTRA_STRING_DEVICEID,
												BUNDLE_EXTRA_STRING_SCENEID};
		
		for (String s : requiredFields)
			if (!bundle.containsKey(s))
				return false;
		
		return true;
	}

	/**
	 * Private constructor prevents instantiation
	 * 
	 * @throws UnsupportedOperationException because this class cannot be instantiated.
	 */
	private PluginBundleManager()
	{
		throw new UnsupportedOperationException("This class is non-instantiable");
	}
}
