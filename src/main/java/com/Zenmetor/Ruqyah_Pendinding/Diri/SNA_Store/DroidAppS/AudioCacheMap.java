/*
 * Keeps the state of cached audio files, keyed by track URI, in an access-ordered LinkedHashMap
 * bounded by capacity. The item helper creates entries lazily, with a file name built from the
 * URI's SHA-1 and its extension. An insertion past capacity evicts the least recently accessed
 * entry and deletes that entry's file if it was downloaded. read and write persist the whole map
 * as JSON in the app's private files, and merge combines one map into another. All maps share one
 * static directory, set by setDirectory, from which getPath and eviction both build paths.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URI, least recently used first, up to the capacity; the eldest item is evicted
 * past it, and its file deleted when downloaded. Methods are synchronized because the saver reads
 * a map on a worker thread while the main thread changes it.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String fromURI, String toPath, boolean deleted);
	}

	/**
	 * With capacity 0, any item put into this map is evicted again straight away, so EMPTY stays
	 * empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** The app's folder for cached audio, shared by every map. */
	private static String directory = "";

	public DeleteListener deleteListener;
	public CacheController.StatusListener statusListener;
	private final int capacity;
	/**
	 * The third argument true orders entries by access: get and put move a key to the end, so the
	 * eldest entry is the least recently used one.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Called by put after each insertion; e.g. with capacity 2, a third distinct key makes
			// size 3, so the least recently used entry is removed.
			if (size() <= capacity) return false;
			// Only downloaded items have a file to remove; the listener gets the key, the path and
			// whether File.delete succeeded.
			if (eldest.getValue().downloaded) {
				String path = directory + "/" + eldest.getValue().fileName;
				boolean deleted = new File(path).delete();
				if (deleteListener != null) deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener listener) {
		this.capacity = capacity;
		deleteListener = listener;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean contains(String key) {
		// containsKey is not an access, so checking for a key leaves the eviction order unchanged.
		return items.containsKey(key);
	}

	/** The item, or CacheItem.empty() when the key is absent. */
	public synchronized CacheItem getItem(String key) {
		// get counts as an access and moves the key to the most recent end; a missing key is not
		// added.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			// item adds a missing key, so setting a status on an unknown key creates its item and
			// may evict the eldest entry.
			CacheItem item = item(key);
			changed = item.status != status;
			item.status = status;
		}
		// The listener is called after the lock is released, and only when the status actually
		// changed.
		if (changed && statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public void setIndexAndStatus(String key, int index, CacheItem.Status status) {
		setIndex(key, index);
		setStatus(key, status);
	}

	public synchronized void setIndex(String key, int index) {
		item(key).index = index;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public synchronized void setResumePosition(String key, int position) {
		item(key).resumePosition = position;
	}

	public synchronized String getExtension(String key) {
		CacheItem item = items.get(key);
		// For an unknown key the extension is derived from the URI, and no item is added.
		return item != null ? item.extension : extensionOf(key);
	}

	public synchronized void setExtension(String key, String extension) {
		CacheItem item = item(key);
		item.extension = extension;
		// The file name embeds the extension, so it is rebuilt whenever the extension changes.
		item.fileName = fileNameOf(key, extension);
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : fileNameOf(key, extensionOf(key));
	}

	public String getPath(String key) {
		// directory is read without the lock; only getFileName takes it.
		return directory + "/" + getFileName(key);
	}

	/** Adds the items of other absent here, and takes those downloaded there but not here. */
	public synchronized void merge(AudioCacheMap other) {
		// Holds both locks so other's entries cannot change during iteration; iterating entrySet
		// does not alter other's access order.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem item = items.get(entry.getKey());
				// && binds tighter than ||, so an entry is taken when the key is absent here, or
				// when it is not downloaded here but is downloaded there; when both are
				// downloaded, the local item stays. The same CacheItem object is then held by both
				// maps, and each put may evict here.
				if (item == null || !item.downloaded && entry.getValue().downloaded) items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** The item of key, added when absent. The caller holds the lock. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// A new item takes the URI's own extension and the matching hashed file name; every
			// other field keeps what CacheItem's constructor sets.
			item = new CacheItem();
			item.extension = extensionOf(key);
			item.fileName = fileNameOf(key, item.extension);
			items.put(key, item);
		}
		return item;
	}

	/** The extension of the URI path's last segment, "mp3" when there is none. */
	private static String extensionOf(String key) {
		String segment = Uri.parse(AudioItem.normalizeUri(key)).getLastPathSegment();
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		return dot < 0 || dot == segment.length() - 1 ? "mp3" : segment.substring(dot + 1);
	}

	/** The SHA-1 of the normalized URI in hex, then "." and the extension. */
	private static String fileNameOf(String key, String extension) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(AudioItem.normalizeUri(key).getBytes("UTF-8"));
			// Signum 1 makes BigInteger read the 20 digest bytes as unsigned, and %040x pads to 40
			// hex digits, so hashes with leading zero bytes keep the same length.
			return String.format("%040x", new BigInteger(1, hash)) + "." + extension;
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// SHA-1 and UTF-8 are required on every Java platform, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}

	/** Reads a map saved by write from the app's files; a missing file throws FileNotFoundException. */
	static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
		// The whole file is buffered because JSONObject parses from a String.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(name);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// The loaded map has no delete listener, but eviction still deletes files if the file
		// holds more items than its capacity.
		AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.fileName = o.getString("fileName");
			item.extension = o.getString("extension");
			item.downloaded = o.getBoolean("downloaded");
			// valueOf throws IllegalArgumentException on an unknown status name, which makes the
			// whole read fail.
			item.status = CacheItem.Status.valueOf(o.getString("status"));
			item.index = o.getInt("index");
			item.resumePosition = o.getInt("resumePosition");
			// Putting items in file order, which write saved eldest first, rebuilds the same
			// recency order.
			map.items.put(o.getString("key"), item);
		}
		return map;
	}

	/** Writes the map as JSON to the app's files, eldest item first. */
	void write(Context context, String name) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// Only building the JSON holds the lock, so disk output does not hold the map's lock.
		synchronized (this) {
			// Iterating entrySet is not an access, so saving leaves the recency order unchanged.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
						.put("extension", item.extension).put("downloaded", item.downloaded)
						.put("status", item.status.name()).put("index", item.index)
						.put("resumePosition", item.resumePosition));
			}
		}
		// MODE_PRIVATE replaces any earlier file of that name.
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(new JSONObject().put("capacity", capacity).put("items", array).toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
