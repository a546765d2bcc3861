/*
 * Runs downloads one at a time on the IntentService worker thread. Each URL is streamed into
 * toPath plus ".part", and that file is renamed into place only on success. Progress and outcome
 * go out as local broadcasts named FileDownloader.broadcast.<event>, each carrying a copy of the
 * request's extras. Cancellation crosses threads through the shared cancelled set. onStartCommand,
 * on the main thread, adds the URI at once, so both a running download and a queued one see it.
 * The CANCEL intent removes the URI again when its turn comes in the worker queue.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP through a temporary file. Every broadcast carries all
 * the extras the download was started with.
 */
public class FileDownloader extends IntentService {
	private static final String PKG = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.";
	private static final String ACTION_CANCEL = PKG + "FileDownloader.action.CANCEL";
	/**
	 * Progress broadcasts go out at most once per 64 KiB written, not once per 8 KiB buffer.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	/** URIs cancelled on the main thread; the CANCEL intent clears its flag when its turn comes in the queue. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a download already in progress
		// sees the flag at its next buffer.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Reached only after every intent queued before this cancel has been handled, so
			// clearing the flag here lets a later request for the same URI run.
			cancelled.remove(uri);
			return;
		}
		// A download queued before its cancel arrived is reported as cancelled without connecting.
		if (cancelled.contains(uri)) {
			send(reply(intent, "CANCELLED"));
			return;
		}
		send(reply(intent, "DOWNLOADING"));
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// Writing to a side file means a partial download never appears under toPath.
		File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(PKG + "extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Integer division keeps only the status class: 204 / 100 = 2 passes, while 304 / 100
			// = 3 throws.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(PKG + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared. "Audio/MPEG; charset=x" becomes "audio/mpeg" before
			// it is looked up in the refused list.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type);
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0, reported = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked once per buffer, so a cancel stops the copy within one 8 KiB read.
					if (cancelled.contains(uri)) break;
					out.write(buffer, 0, n);
					done += n;
					// Example with full 8192-byte reads: done reaches 65536 on the eighth read and
					// one PROGRESS goes out; the next one goes out at 131072.
					if (done - reported >= PROGRESS_STEP) {
						reported = done;
						send(reply(intent, "PROGRESS").putExtra(PKG + "extra.PROGRESS_BYTES", done)
								.putExtra(PKG + "extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Checked again because the loop may have ended by break. In that case the partial
			// file is discarded instead of renamed.
			if (cancelled.contains(uri)) {
				temp.delete();
				send(reply(intent, "CANCELLED"));
			} else if (temp.renameTo(new File(toPath))) {
				send(reply(intent, "DOWNLOADED"));
			} else {
				throw new IOException("Unable to rename " + temp);
			}
		} catch (IOException e) {
			// Covers failures of the URL, the connection, the HTTP status, the content type, the
			// copy and the rename. The part file is removed and the message is sent with ERROR.
			temp.delete();
			send(reply(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private Intent reply(Intent request, String event) {
		// putExtras copies every extra of the request, so receivers get FROM_URI, TO_PATH and any
		// other extras the starter added.
		return new Intent(PKG + "FileDownloader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
