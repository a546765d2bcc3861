/*
 * Loads a saved cache map from the app's files on a worker thread, registers it in
 * AudioCacheService under its file name, and reports the outcome as a local broadcast whose action
 * is BROADCAST plus LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The request's extras travel along,
 * so receivers can tell which file the result belongs to.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/** Reads the cache file named by EXTRA_FILENAME and registers it with AudioCacheService under that name. */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.";

	/**
	 * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			AudioCacheMap map = AudioCacheMap.read(this, name);
			// A map that finishes reading after destruction has begun is dropped instead of
			// registered, and the request is reported as CANCELLED.
			if (destroyed) result = "CANCELLED";
			else AudioCacheService.putCacheMap(name, map);
		} catch (FileNotFoundException e) {
			// Caught before the general Exception so a missing file is told apart from a read or
			// parse error.
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			result = "ERROR";
		}
		// echoes EXTRA_FILENAME and MERGE_AND_DELETE
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
