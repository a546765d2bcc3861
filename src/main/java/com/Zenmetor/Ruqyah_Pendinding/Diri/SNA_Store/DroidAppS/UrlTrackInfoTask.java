package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.media.MediaMetadataRetriever;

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
		String url = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.matches("(?i)https?://.*")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return read(retriever);
		} catch (RuntimeException e) {
			// Unreadable source: the listener still gets called, with nulls
			return new String[4];
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] info) {
		listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
	}
}
