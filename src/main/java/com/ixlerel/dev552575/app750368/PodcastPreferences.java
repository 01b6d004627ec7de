package com.ixlerel.dev552575.app750368;

import android.content.Context;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The app has no settings screen, so the player type is always STREAM. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
