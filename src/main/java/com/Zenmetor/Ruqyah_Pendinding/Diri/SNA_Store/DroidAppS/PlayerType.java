/*
 * Lists the two ways of playing a track. Preferences store these constant names, which are read
 * back by valueOf.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

/**
 * How a track is played: streamed from its source, or downloaded first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
