/*
 * Enumerates the phases and outcomes of loading, saving and expanding a playlist, each phase with
 * its own cancelled or error value.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

/**
 * Status of the playlist manager's last operation, stored in shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING
}
