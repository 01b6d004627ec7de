package com.ixlerel.dev552575.app750368;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type kept in the app's default preferences under "player_type"; STREAM when none
	 * is kept.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
