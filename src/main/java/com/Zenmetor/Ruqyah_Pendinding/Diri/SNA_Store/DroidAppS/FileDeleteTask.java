/*
 * Removes one file on a background thread and passes whether the deletion succeeded to the
 * callback on the main thread.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given path off the main thread and reports the outcome on the main thread. */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onFinished(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. File.delete returns false, without throwing, when the file
		// is absent or can't be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onFinished(deleted);
	}
}
