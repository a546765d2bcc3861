/*
 * Marks one cached track as downloaded and saves the change, running in the foreground while it
 * works. It prefers the live map AudioCacheService holds under the file name, so that map sees the
 * change, and otherwise reads the map from the file. Either way the map is written back to the
 * file, and the result is broadcast as SAVED, CANCELLED or ERROR with the request's extras.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME (the map registered
 * under that name, else the file itself) and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PKG = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.";
	private static final int NOTIFICATION_ID = 0xCAC2;

	private volatile boolean destroyed;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra(PKG + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PKG + "extra.KEY");
		String result = "CANCELLED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			// A map read here belongs only to this request, so only the file records the change.
			if (map == null) map = AudioCacheMap.read(this, name);
			// The flag and status are set before the destroyed check, so a live map is updated
			// even when the write is skipped; item creation here may also evict the eldest entry.
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			if (!destroyed) {
				map.write(this, name);
				result = "SAVED";
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PKG + "AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
