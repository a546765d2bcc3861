/*
 * Base for background tasks that read a track's tags. Subclasses supply a Source that points a
 * MediaMetadataRetriever at the track, call read() from doInBackground, and deliver the four
 * strings to a listener.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background load of a track's info, for the track info dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface Listener {
		void onTrackInfoLoaded(String title, String artist, String album, String year);
	}

	/** Points a retriever at a track. */
	interface Source {
		void setOn(MediaMetadataRetriever retriever);
	}

	/**
	 * Title, artist, album and year of the track, or nulls when it can't be read: the listener is
	 * still called, so the screen shows its dialog.
	 */
	static String[] read(Source source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.setOn(retriever);
			// extractMetadata returns null for a tag the file doesn't carry, so single entries can
			// be null even on success.
			return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
			};
		} catch (RuntimeException e) {
			// A source that can't be opened throws a runtime exception, and four nulls are
			// returned instead.
			return new String[4];
		} finally {
			try {
				// release runs even after a failure; an IOException from it is only printed.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
