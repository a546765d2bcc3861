/*
 * Handles each request on the IntentService worker thread. It reads the AudioItem, folder and
 * ringtone type from the extras and copies the track's bytes into the matching public sounds
 * directory. The source can be an asset, an http(s) URL or a file. The copy is then registered
 * with the media store and made the system default for that type. Any exception along the way
 * becomes an ERROR broadcast carrying its message, so each request ends in exactly one local
 * broadcast.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to shared storage and sets it as the default ringtone, notification or alarm
 * sound. Broadcasts RINGTONE_SET when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result;
		try {
			// A missing AUDIO_ITEM gives null, and the exception that follows is reported as ERROR
			// like any other failure.
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
					intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
			result = new Intent(PREFIX + "RINGTONE_SET");
		} catch (Exception e) {
			e.printStackTrace();
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// The extension comes from the URI's last path segment: "tracks/song.mp3" gives "mp3", and
		// a segment without a dot gives no extension.
		String name = Uri.parse(item.uri).getLastPathSegment();
		String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
		String directory;
		String flag;
		// Each type picks the matching public folder and media store flag; any other type value
		// falls back to ringtone.
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		} else {
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result of mkdirs is not checked. A directory that still doesn't exist surfaces as an
		// IOException from FileOutputStream below.
		dir.mkdirs();
		// Characters a file name can't hold are replaced
		File file = new File(dir, item.title.replaceAll("[/\\\\:*?\"<>|]", "_")
				+ (extension.length() > 0 ? "." + extension : ""));

		// The input is opened before the output, so a source that can't be opened leaves no empty
		// file behind.
		InputStream in = open(item, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(flag, true);
		// getContentUriForPath picks the internal or external audio table from where the path
		// lies.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		Uri uri = getContentResolver().insert(contentUri, values);
		// insert returns null when the media store does not take the row. That null becomes an
		// ERROR broadcast instead of being set as the default.
		if (uri == null) {
			throw new IOException("Media store refused " + path);
		}
		// Writing the system default needs the app to be allowed to change system settings. A
		// SecurityException here is caught in onHandleIntent and sent as ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/** The track's data: an asset in the playlist folder, an http(s) URL, or a file path or URI. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Assets are looked up relative to the playlist folder when one is given: folder
			// "audio" and uri "a.mp3" open "audio/a.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isShareableUrl()) {
			// HTTP failures surface as an IOException from getInputStream and end in ERROR.
			return ((HttpURLConnection)new URL(item.uri).openConnection()).getInputStream();
		}
		// A file: URI is turned into its path; anything else is taken as a plain path.
		return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
	}
}
