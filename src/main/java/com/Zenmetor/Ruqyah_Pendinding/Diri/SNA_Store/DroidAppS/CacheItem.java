/*
 * Holds the cache state of one URI in public fields that other code reads and changes directly.
 * empty() always returns one shared default instance.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

/** One cached URI: its file name in the cache directory and its download and player status. */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public String fileName, extension;
	public boolean downloaded;
	public Status status = Status.NONE;
	/**
	 * Starts at -1, so a fresh item, including the shared empty one, carries no index in range.
	 */
	public int index = -1;
	public int resumePosition;

	/** A shared placeholder; never change it. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
