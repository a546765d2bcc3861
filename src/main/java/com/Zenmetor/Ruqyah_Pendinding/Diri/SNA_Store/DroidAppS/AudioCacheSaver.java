/*
 * Saves a cache map registered in AudioCacheService to the app's files on a worker thread, running
 * in the foreground while it works. onStartCommand posts the notification for each start.
 * onHandleIntent writes the map named by EXTRA_FILENAME, broadcasts SAVED, CANCELLED or ERROR with
 * the request's extras, then drops the notification.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/** Writes the map AudioCacheService registered under EXTRA_FILENAME to the file of that name. */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 0xCAC1;

	private volatile boolean destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started through startForegroundService, the service owes a notification at once. */
	static void startForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before the request is queued, so the
		// notification is up even while earlier requests are still being handled.
		startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Stays CANCELLED when destruction has already begun and nothing is written.
		String result = "CANCELLED";
		try {
			if (!destroyed) {
				// If getCacheMap gives null for this name, the call throws and the request is
				// reported as ERROR.
				AudioCacheService.getCacheMap(name).write(this, name);
				result = "SAVED";
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		// true removes the notification instead of leaving it behind, once per handled request.
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
