/*
 * Reads the tags of a track named by a URL or a local path and passes them to the listener on the
 * main thread.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a track given by URL or file path.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {
	private final Listener listener;

	public UrlTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params) {
		final String url = params[0];
		return read(retriever -> {
			// http and https, in any letter case, go through the overload that takes headers, here
			// an empty map. Other strings, such as file paths, go to the plain setDataSource.
			if (url.matches("(?i)https?://.*")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
		});
	}

	@Override
	protected void onPostExecute(String[] info) {
		// read always returns four entries, so these indexes stay in range even when the track
		// couldn't be read.
		listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
	}
}
