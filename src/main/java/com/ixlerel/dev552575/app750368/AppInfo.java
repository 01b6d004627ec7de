package com.ixlerel.dev552575.app750368;

import android.content.Context;

/**
 * The app's name, as the manifest's label gives it.
 */
public final class AppInfo {

	private AppInfo() {
	}

	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameResId) {
		return context.getString(appNameResId);
	}
}
