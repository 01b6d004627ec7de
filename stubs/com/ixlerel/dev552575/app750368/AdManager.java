package com.ixlerel.dev552575.app750368;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build cannot have: it shows no ad and keeps the
 * screens' content-ad layout empty.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
		contentAdLayout.removeAllViews();
	}

	public static void onActivityRestart() {
	}
}
