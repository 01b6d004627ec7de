package com.ixlerel.dev552575.app750368;

/**
 * How the screens play their tracks; PodcastPreferences hands one to each screen.
 */
public enum PlayerType {
	STREAM
}
