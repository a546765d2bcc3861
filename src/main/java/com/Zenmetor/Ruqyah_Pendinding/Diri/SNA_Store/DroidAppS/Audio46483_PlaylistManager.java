/*
 * An IntentService that loads, saves and expands playlists on its worker thread. It records each
 * step's PlaylistStatus both in a field and in a private SharedPreferences file, and reports
 * results through LocalBroadcastManager. Callers send LOAD, SAVE, EXPAND or CANCEL intents, and
 * onHandleIntent handles them one at a time. onStartCommand sees CANCEL on the main thread, so it
 * can flag a job that is already running. The static currentPlaylist is shared state: successful
 * loads and expansions replace it, and SAVE and EXPAND read it. The static is* queries read the
 * stored status, so other components can poll progress without binding.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46483_PlaylistManager extends IntentService {
	/**
	 * The trailing dot is stripped to get the SharedPreferences file name in both readStatus and
	 * putStatus, so the two always address the same file.
	 */
	private static final String PACKAGE_PREFIX = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the broadcast actions, so receivers should use these
	 * constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.";
	/**
	 * Preference key under which setStatus stores the enum name of the latest status.
	 */
	private static final String PREF_STATUS = "STATUS";

	static final String PLAYLIST_SAVED_BROADCAST_ACTION 	 	= PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED_BROADCAST_ACTION  		= PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION 		= PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION 	= PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ERROR_BROADCAST_ACTION 		= PACKAGE_PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME 				= EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID 			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A value of zero or less means no age limit. When the extra is absent, onHandleIntent falls
	 * back to one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS 				= EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_LOAD  = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE    = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL ="com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.action.EXPAND";

	/**
	 * Static, so it outlives a single service instance and is visible to the static getters and
	 * setters.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the running persister so that onStartCommand and onDestroy can mark it CANCELLED from
	 * the main thread.
	 */
	private volatile Playlist.Persister persister;
	private volatile Playlist.Expander expander;
	/**
	 * Assigned in onCreate. Every broadcast helper dereferences it, so they only work after
	 * onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the status, kept in step with preferences by setStatus. broadcastError and
	 * broadcastPlaylistNotLoaded put its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio46483_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when the load finished, was not cancelled or FAILED, and passed the
	 * age check. A cancelled or FAILED load leaves the status unchanged, normally still LOADING,
	 * and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		persister = new Playlist.Persister();
		try {
			// The time is taken before loading, so age is measured from when the request started.
			long startTimeMillis = System.currentTimeMillis();
			persister.load(this, filename);
			if (!persister.isCancelled()) {
				if (persister.state != Playlist.Persister.State.FAILED) {
					// Example: start 10,000 and saved 4,000 give an age of 6,000, which is
					// accepted under a one-day limit. A saved time later than the start gives a
					// negative age, which is rejected unless maxAge is 0 or less.
					long ageMillis = startTimeMillis - persister.savedTimeMillis;
					if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge)) {
						playlist = new Playlist(persister, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it hears about the playlist even if the load is then
						// reported as cancelled.
						AudioService.playlistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for a stored string that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is treated like a failed write: ERROR_SAVING is
	 * set and an error broadcast is sent carrying whatever filename was given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			persister = new Playlist.Persister(playlist);
			try {
				persister.save(this, filename);
				saved = true;
				// SAVED is stored before the broadcast, so receivers that call isSaved see it.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Always updates both copies, so the status in broadcasts and the status read by static
	 * queries match.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);

	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus from other
				// components sees the new value once this returns.
				prefsEd.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio46483_PlaylistManager() {
		super("Audio46483_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving for these queries.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isPlaylistLoaded(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.FRESH);
	}

	static boolean isSaved(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.SAVED);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the persister is left alone, so only a pending or running load is marked
		// CANCELLED here.
		PlaylistStatus status = this.status;
		if (status != PlaylistStatus.SAVING) {
			if (persister != null &&
					(persister.state == Playlist.Persister.State.PENDING || persister.state == Playlist.Persister.State.RUNNING))
				persister.state = Playlist.Persister.State.CANCELLED;
		}

		// An unfinished expander is cancelled whatever the status.
		if (expander != null &&
				(expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback applies only to intents built without createLoadIntent, which
				// always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a successful load, so a loaded playlist is then
					// reported as CANCELLED_LOADING. Otherwise, a null result is broadcast as not
					// loaded, carrying the status loadPlaylist left behind.
					if (cancelled || (persister != null && persister.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename, playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// source partway through.
				Playlist uncleansedPlaylist = currentPlaylist;
				if (uncleansedPlaylist != null) {
					String uncleansedPlaylistId = uncleansedPlaylist.playlistId;

					// Ids default to 0 when missing, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newlyExpandedCleansedPlaylist = null;
					// If cancel already happened, expansion is skipped and the check below reports
					// CANCELLED_EXPANDING.
					if (!cancelled) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(
									uncleansedPlaylist.playlistId,
									uncleansedPlaylist.dirPath);
							String[] tracks = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist before expand, so the
							// built playlist keeps it.
							expander.audioExtension = uncleansedPlaylist.audioExtension;
							expander.imageBasename = uncleansedPlaylist.imageBasename;
							expander.albumName = uncleansedPlaylist.albumName;
							expander.artistName = uncleansedPlaylist.artistName;

							newlyExpandedCleansedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
						}
					}
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, uncleansedPlaylistId);
					} else {
						if (newlyExpandedCleansedPlaylist != null) {
							// Order: status, AudioService, then the broadcast, which also replaces
							// currentPlaylist. The optional save runs last and reports its own
							// status.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.playlistExpanded(newlyExpandedCleansedPlaylist);
							broadcastPlaylistExpanded(newlyExpandedCleansedPlaylist);
							if (saveAfterExpanding)
								savePlaylist(newlyExpandedCleansedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, uncleansedPlaylistId);
						}
					}
				} else {
					// EXPAND needs a current playlist to take its id, directory and metadata from.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				// Set even when savePlaylist will reject the inputs, in which case it becomes
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}

	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replacing the shared playlist here means later SAVE and EXPAND intents act on the
		// expanded one.
		currentPlaylist = playlist;
		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		broadcaster.sendBroadcast(expandedIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replacing the shared playlist here means later SAVE and EXPAND intents act on the loaded
		// one.
		currentPlaylist = playlist;
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		broadcaster.sendBroadcast(loadedIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING, depending on how loadPlaylist ended.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(notLoadedIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can stop a job the
			// worker is running now. The cancelled flag stays set for the rest of this service
			// instance.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (persister != null)
					persister.state = Playlist.Persister.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The superclass still queues the intent, and onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
