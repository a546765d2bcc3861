/*
 * Hands out request codes from a process-wide atomic counter, so concurrent callers always get
 * distinct values.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents; next() never repeats within a run.
 */
public final class RequestCodes {
	// Above the screen's own fixed request codes (1 to 3 and 50)
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		// The first call returns 1001, and the count starts again from there whenever the process
		// restarts.
		return last.incrementAndGet();
	}
}
