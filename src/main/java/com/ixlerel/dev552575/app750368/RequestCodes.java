package com.ixlerel.dev552575.app750368;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so no two PendingIntents share one.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
