/*
 * Reads a track's metadata from an asset on a background thread. doInBackground points the
 * retriever passed to the superclass's read at the descriptor's byte range, then onPostExecute
 * hands the four result strings to the listener.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset track's title, artist, album and year; the descriptor is closed after use.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
	private final Listener listener;

	public AssetTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params) {
		final AssetFileDescriptor afd = params[0];
		try {
			// Offset and length are needed because an asset descriptor covers a slice of the
			// packaged file, not a whole file.
			return read(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
		} finally {
			try {
				// Closing in finally releases the descriptor even when read throws; a failed close
				// is only logged.
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] info) {
		listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
	}
}
