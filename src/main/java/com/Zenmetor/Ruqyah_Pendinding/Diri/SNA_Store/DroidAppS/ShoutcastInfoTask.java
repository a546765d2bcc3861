/*
 * Fetches a live stream's statistics page in the background and hands the parsed StreamMetadata,
 * or null, to the listener on the main thread. Only the scheme, host and port of the stream URL
 * are kept; its path is replaced.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a live stream's statistics page (scheme://host:port/7.html of the stream).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamMetadata> {

	public interface Listener {
		/** Gets null when the page can't be had or parsed. */
		void onMetadataLoaded(StreamMetadata metadata);
	}

	private final Listener listener;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		try {
			URL stream = new URL(params[0]);
			// getPort gives -1 when the URL names no port, and the URL constructor then uses the
			// scheme's default port.
			URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)stats.openConnection();
			// Connect and read timeouts of 5 seconds each stop a silent server from holding the
			// background thread without limit.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// These servers refuse clients that don't look like a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				try {
					// The \A delimiter makes next() return the whole body as one token. An empty
					// body throws NoSuchElementException, which is caught below as a
					// RuntimeException.
					return StreamMetadata.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
