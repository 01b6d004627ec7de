package com.ixlerel.dev552575.app750368;

import android.os.Handler;

/**
 * Runs its blink step every half second on the creating thread's looper from start() until
 * stop().
 */
public class TitleBlinker {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable blink;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public TitleBlinker(Runnable blink) {
		this.blink = blink;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
