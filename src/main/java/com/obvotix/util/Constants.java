package com.obvotix.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Constants {

	/**
	 * The versionCode of this app's installed package; 0 if the package manager does not know it.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			// A real versionCode is always positive, so 0 sorts below any installed version.
			return 0;
		}
	}
}
