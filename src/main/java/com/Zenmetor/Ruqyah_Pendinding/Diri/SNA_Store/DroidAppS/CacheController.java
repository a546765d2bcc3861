/*
 * Declares the callback through which a cache reports that the status of one key has changed.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

public interface CacheController {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
