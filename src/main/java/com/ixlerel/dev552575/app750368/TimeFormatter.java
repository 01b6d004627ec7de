package com.ixlerel.dev552575.app750368;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from an hour on: 0 is "0:00", 83000 is "1:23".
	 */
	public static String format(int millis) {
		final int seconds = millis / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
