/*
 * Reads the player type from the default shared preferences, where it is kept as the name of a
 * PlayerType constant.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The player type kept in preferences, STREAM when none is kept. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
		// valueOf throws IllegalArgumentException if the stored text is not exactly a constant
		// name.
		return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
	}
}
