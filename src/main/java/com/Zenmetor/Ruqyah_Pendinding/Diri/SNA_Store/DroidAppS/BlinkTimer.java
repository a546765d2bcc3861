/*
 * Repeats a Runnable on the main looper every 500 ms: start posts the first tick one beat later,
 * each tick runs the task and posts itself again, and stop removes the pending tick.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a steady beat between start() and stop().
 */
public class BlinkTimer {
	private static final long BEAT_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				handler.postDelayed(this, BEAT_MILLIS);
			}
		};
	}

	public void start() {
		// The flag keeps a second start from posting a second chain of ticks, which would double
		// the rate.
		if (!running) {
			running = true;
			handler.postDelayed(tick, BEAT_MILLIS);
		}
	}

	public void stop() {
		running = false;
		// Drops the pending tick; a tick that is already running still finishes.
		handler.removeCallbacks(tick);
	}
}
