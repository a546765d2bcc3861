/*
 * Holds a list of audio items and the state of their play order. It moves through them by index,
 * either in sequence or through a shuffled permutation, under one of three repeat modes. Builder
 * collects fields, and build() turns them into a Playlist. Expander produces a Builder from
 * parallel resource arrays. Persister writes a Playlist to a private JSON file, or reads one back
 * into a Builder plus the order, index and player state, which the Playlist(Persister, Context)
 * constructor then applies. Persister and Expander expose a volatile state that another thread can
 * set to CANCELLED, which stops a load or expansion between items.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of the screen with the play order, the current track and the player state.
 */
public class Playlist {
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum UpdateMode { MANUAL, AUTOMATIC }

	/**
	 * COMPLETED: the track played to its end.
	 */
	enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Shared by all playlists and created lazily by initialize(), which shuffle() always calls
	 * first.
	 */
	private static Random random;

	public String playlistId, name, label, folder, dirPath, audioExtension, imageBasename, albumName, artistName;
	public UpdateMode updateMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public long timestamp;
	public List<AudioItem> items;
	public List<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * -1 means no current track. setCurrentIndex stores any value, so getItem and step treat an
	 * out-of-range index as no current track.
	 */
	private int currentIndex = -1;

	private Playlist(Builder builder) {
		playlistId = builder.id;
		name = builder.name;
		label = builder.label;
		folder = builder.folder;
		dirPath = builder.dirPath;
		audioExtension = builder.audioExtension;
		imageBasename = builder.imageBasename;
		albumName = builder.albumName;
		artistName = builder.artistName;
		items = builder.items;
		timestamp = builder.timestamp;
		updateMode = builder.updateMode;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
	}

	/**
	 * Requires a Persister whose load has run to its end. Its builder supplies the fields, and the
	 * order, index and player state come straight from the loaded file.
	 */
	Playlist(Persister persister, Context context) {
		this(persister.builder);
		shuffleOrder = persister.shuffleOrder;
		currentIndex = persister.currentIndex;
		playerState = persister.playerState;
	}

	static void initialize() {
		if (random == null)
			random = new Random();
	}

	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.Audio46483_playlist_expandable);
	}

	int size() {
		// An absent item list counts as empty, so every index check fails instead of throwing.
		return items == null ? 0 : items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return currentIndex == index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	boolean isSamePlaylist(Playlist other) {
		// Two distinct playlists match only by equal non-null ids; two playlists without ids match
		// only if they are the same object.
		return other != null && (this == other || (playlistId != null && playlistId.equals(other.playlistId)));
	}

	void shuffle() {
		initialize();
		// Builds a fresh random permutation of 0 to size-1; for 3 items it may give [2, 0, 1].
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++)
			order.add(i);
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track of the play order and returns its index, or returns -1 and keeps
	 * the index when there is none.
	 */
	int next(AdvanceReason reason) {
		// Under ONE_TRACK only a natural end repeats the track; a manual skip still moves on
		// through step.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		return step(1);
	}

	int previous() {
		return step(-1);
	}

	/**
	 * Without a current track, forwards starts at the first track of the order and backwards at
	 * the last. Past either end the order wraps only under ALL_TRACKS.
	 */
	private int step(int delta) {
		int n = size();
		if (n == 0)
			return -1;
		List<Integer> order = null;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order, or one left over from a list of another length, is rebuilt before
			// use.
			if (shuffleOrder == null || shuffleOrder.size() != n)
				shuffle();
			order = shuffleOrder;
		}
		// pos is the place of the current track in the play order. It is the index itself in
		// sequence, the track's slot in shuffleOrder under SHUFFLE, or -1 when there is no valid
		// current track.
		int pos = !isValidIndex(currentIndex) ? -1 : order == null ? currentIndex : order.indexOf(currentIndex);
		if (pos == -1) {
			pos = delta > 0 ? 0 : n - 1;
		} else {
			pos += delta;
			// Example with 4 tracks in sequence at index 3: next gives pos 4. That returns -1 and
			// keeps the index under OFF and ONE_TRACK, and wraps to 0 under ALL_TRACKS.
			if (pos < 0 || pos >= n) {
				if (repeatMode != RepeatMode.ALL_TRACKS)
					return -1;
				pos = delta > 0 ? 0 : n - 1;
			}
		}
		// Maps the position back to a track index; with shuffleOrder [2, 0, 1], position 1 gives
		// track 0.
		currentIndex = order == null ? pos : order.get(pos);
		return currentIndex;
	}

	/**
	 * Mutable fields gathered before build(). Expander sets status to report whether its expansion
	 * finished or was cancelled. The constructor does not use its context.
	 */
	static class Builder {
		enum Status { IN_PROGRESS, CANCELLED, COMPLETE }

		public Status status;
		public String id, name, label, folder, dirPath, audioExtension, imageBasename, albumName, artistName;
		public List<AudioItem> items;
		public long timestamp;
		public UpdateMode updateMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		Builder(Context context) {
		}

		Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's private storage.
	 */
	static class Persister {
		enum State { PENDING, RUNNING, COMPLETE, CANCELLED, FAILED }

		/**
		 * Volatile because another thread may set CANCELLED while save or load runs.
		 */
		volatile State state = State.PENDING;
		long savedTimeMillis;
		/**
		 * Set only by the one-argument constructor. save reads it, and without it the null access
		 * is caught and rethrown as IOException with state FAILED.
		 */
		private Playlist playlist;
		/**
		 * Filled only by load, for the Playlist(Persister, Context) constructor to read.
		 */
		private Builder builder;
		private List<Integer> shuffleOrder;
		private int currentIndex;
		private AudioService.State playerState;

		Persister() {
		}

		Persister(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				Playlist p = playlist;
				savedTimeMillis = System.currentTimeMillis();
				// playerState must not be null, since its name() is taken here. Null string fields
				// are dropped by put and come back as null through optString.
				JSONObject json = new JSONObject()
						.put("savedTimeMillis", savedTimeMillis)
						.put("playlistId", p.playlistId)
						.put("name", p.name)
						.put("label", p.label)
						.put("folder", p.folder)
						.put("dirPath", p.dirPath)
						.put("audioExtension", p.audioExtension)
						.put("imageBasename", p.imageBasename)
						.put("albumName", p.albumName)
						.put("artistName", p.artistName)
						.put("updateMode", p.updateMode)
						.put("shuffleMode", p.shuffleMode)
						.put("repeatMode", p.repeatMode)
						.put("timestamp", p.timestamp)
						.put("currentIndex", p.currentIndex)
						.put("playerState", p.playerState.name());
				if (p.items != null) {
					JSONArray items = new JSONArray();
					for (AudioItem item : p.items)
						items.put(new JSONObject()
								.put("uri", item.uri)
								.put("title", item.title)
								.put("description", item.description)
								.put("album", item.album)
								.put("artist", item.artist)
								.put("year", item.year)
								.put("type", item.type));
					json.put("items", items);
				}
				if (p.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
				// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// COMPLETE is set only after the stream has been closed without error.
				state = State.COMPLETE;
			} catch (Exception e) {
				throw failed(e);
			}
		}

		/**
		 * A missing file throws FileNotFoundException, an unreadable or unparseable one
		 * IOException. A state set to CANCELLED, before or during the load, stops it and stays.
		 */
		void load(Context context, String filename) throws IOException {
			if (!isCancelled())
				state = State.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; )
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Builder b = new Builder(context);
				b.id = json.optString("playlistId", null);
				b.name = json.optString("name", null);
				b.label = json.optString("label", null);
				b.folder = json.optString("folder", null);
				b.dirPath = json.optString("dirPath", null);
				b.audioExtension = json.optString("audioExtension", null);
				b.imageBasename = json.optString("imageBasename", null);
				b.albumName = json.optString("albumName", null);
				b.artistName = json.optString("artistName", null);
				b.updateMode = toEnum(UpdateMode.class, json.optString("updateMode", null));
				b.shuffleMode = toEnum(ShuffleMode.class, json.optString("shuffleMode", null));
				b.repeatMode = toEnum(RepeatMode.class, json.optString("repeatMode", null));
				// timestamp, currentIndex, playerState and savedTimeMillis are required. getLong,
				// getInt and getString throw when one is missing, and the whole load fails.
				b.timestamp = json.getLong("timestamp");
				JSONArray items = json.optJSONArray("items");
				if (items != null) {
					b.items = new ArrayList<>(items.length());
					for (int i = 0; i < items.length(); i++) {
						// Returning here leaves builder unset and state CANCELLED, so no Playlist
						// may be built from this Persister.
						if (isCancelled())
							return;
						JSONObject o = items.getJSONObject(i);
						AudioItem.Builder ib = new AudioItem.Builder();
						ib.uri = o.optString("uri", null);
						ib.title = o.optString("title", null);
						ib.description = o.optString("description", null);
						ib.album = o.optString("album", null);
						ib.artist = o.optString("artist", null);
						ib.year = o.optString("year", null);
						ib.type = toEnum(AudioItem.Type.class, o.optString("type", null));
						b.items.add(ib.build());
					}
				}
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					shuffleOrder = new ArrayList<>(order.length());
					for (int i = 0; i < order.length(); i++)
						shuffleOrder.add(order.getInt(i));
				}
				currentIndex = json.getInt("currentIndex");
				// valueOf throws on an unknown name, which also fails the load.
				playerState = AudioService.State.valueOf(json.getString("playerState"));
				savedTimeMillis = json.getLong("savedTimeMillis");
				// builder is assigned last, so it is set only once every field has parsed.
				builder = b;
				if (!isCancelled())
					state = State.COMPLETE;
			} catch (Exception e) {
				throw failed(e);
			}
		}

		/**
		 * Wraps failures that are not IOExceptions, such as JSONException or a bad enum name, so
		 * callers handle one exception type. The state becomes FAILED even if it was CANCELLED.
		 */
		private IOException failed(Exception e) {
			state = State.FAILED;
			return e instanceof IOException ? (IOException)e : new IOException(e);
		}

		private static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
			// A missing field gives null, but an unknown name throws IllegalArgumentException.
			return name == null ? null : Enum.valueOf(type, name);
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays of the resources.
	 */
	static class Expander {
		enum State { PENDING, RUNNING, COMPLETE, CANCELLED }

		volatile State state = State.PENDING;
		public String audioExtension, imageBasename, albumName, artistName;
		private final String playlistId, dirPath;

		Expander(String playlistId, String dirPath) {
			this.playlistId = playlistId;
			this.dirPath = dirPath;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Arrays of unequal length give a playlist without items. A cancel, before or during the
		 * expansion, stops it at the next track and leaves the builder CANCELLED.
		 */
		Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!isCancelled())
				state = State.RUNNING;
			// The Builder constructor doesn't use its context, so null is passed.
			Builder b = new Builder(null);
			b.status = Builder.Status.IN_PROGRESS;
			b.id = playlistId;
			b.folder = dirPath;
			b.dirPath = dirPath;
			b.audioExtension = audioExtension;
			b.imageBasename = imageBasename;
			b.albumName = albumName;
			b.artistName = artistName;
			int n = files.length;
			// A length mismatch leaves items null, which Playlist.size() treats as empty; the
			// result is still COMPLETE.
			if (n == titles.length && n == descriptions.length && n == types.length) {
				b.items = new ArrayList<>(n);
				for (int i = 0; i < n; i++) {
					if (isCancelled()) {
						b.status = Builder.Status.CANCELLED;
						return b;
					}
					AudioItem.Builder ib = new AudioItem.Builder();
					// The extension is appended only to names with no dot at all. With extension
					// mp3, "a" becomes "a.mp3", while "a.b" is kept as it is.
					ib.uri = !TextUtils.isEmpty(audioExtension) && files[i].indexOf('.') < 0 ? files[i] + "." + audioExtension : files[i];
					ib.title = titles[i];
					ib.description = descriptions[i];
					// Each types entry must be an exact AudioItem.Type constant name; anything
					// else throws IllegalArgumentException out of expand.
					ib.type = AudioItem.Type.valueOf(types[i]);
					// An empty album or artist name leaves the item's own value untouched.
					if (!TextUtils.isEmpty(albumName))
						ib.album = albumName;
					if (!TextUtils.isEmpty(artistName))
						ib.artist = artistName;
					b.items.add(ib.build());
				}
			}
			b.timestamp = System.currentTimeMillis();
			b.status = Builder.Status.COMPLETE;
			state = State.COMPLETE;
			return b;
		}
	}
}
