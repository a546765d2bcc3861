/*
 * Plays the current playlist through one MediaPlayer at a time. Commands arrive as start intents
 * (play, pause, stop, previous, next), and bound clients call the getters and seekTo. A static
 * instance lets playlist reloads from worker threads be swapped in on the main looper. play
 * replaces the player for each track and prepares it asynchronously; onPrepared starts playback,
 * onCompletion advances through Playlist.next, and onError or an I/O failure stops playback and
 * broadcasts an error. Every state change is copied into playlist.playerState and sent as a
 * STATE_CHANGED local broadcast.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist the screen hands it with a MediaPlayer and reports its state as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String PKG = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS";
	private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PKG + ".audio.action.STOP";
	private static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";

	/** The running instance, which the playlist manager's static calls reach. */
	private static AudioService instance;

	/**
	 * Counts playback failures; fail is the only code here that increments it.
	 */
	public int errorCount;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem item;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; getPosition, getDuration and seekTo check
	 * it before touching the player.
	 */
	private boolean prepared;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set here and cleared in onDestroy, so adopt only reaches a live service.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as having no action.
		String action = (intent != null ? intent.getAction() : null);
		// Commands that arrive before any playlist is set are ignored.
		if (playlist != null) {
			if (ACTION_PLAY.equals(action)) {
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				// Without an explicit index, the playlist's manual next picks the track; the
				// paused player is resumed below only when that index holds the paused item.
				if (index == -1) {
					index = playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				// Resumes the paused player in place, instead of reloading it, when the requested
				// track equals the current one by value.
				if (state == State.Paused && AudioItem.isSame(playlist.getItem(index), item)) {
					player.start();
					setState(State.Playing);
				} else {
					play(index);
				}
			} else if (ACTION_PAUSE.equals(action)) {
				// Pause only applies while playing; a pause while preparing or stopped is ignored.
				if (state == State.Playing) {
					player.pause();
					setState(State.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				play(playlist.previous());
			} else if (ACTION_NEXT.equals(action)) {
				play(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		// The service is not restarted by the system after its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Marked prepared before start, so position queries work as soon as the state reads
		// Playing.
		prepared = true;
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// next with COMPLETED chooses the following track; -1 means the list has ended, so
		// playback stops.
		int index = playlist.next(Playlist.AdvanceReason.COMPLETED);
		if (index == -1) {
			stop();
		} else {
			play(index);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Loads the track at index into a new player and prepares it; an invalid index does nothing. */
	private void play(int index) {
		AudioItem next = playlist.getItem(index);
		// When getItem gives null, the current player and state stay untouched.
		if (next == null) {
			return;
		}
		// The old player is released before the index moves, so at most one MediaPlayer exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		item = next;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The state and track broadcasts go out before the data source is set, so listeners see
		// Preparing even if loading then fails.
		setState(State.Preparing);
		send(broadcast("TRACK_CHANGED"));
		send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PKG + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset URIs are relative to the playlist's folder; a null or empty folder means
				// the assets root, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The caller may close the descriptor as soon as setDataSource returns; the player
				// keeps what it needs.
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	private void fail() {
		// The name is read before stop and falls back to the URI when the title is null or empty;
		// e.g. a null title and uri "x.mp3" give "x.mp3".
		String name = (item.title != null && !item.title.isEmpty() ? item.title : item.uri);
		stop();
		errorCount++;
		send(broadcast("ERROR").putExtra(PKG + ".extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, name)));
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is reset even when there was no player, so every release leaves the position
		// and duration getters returning -1.
		prepared = false;
	}

	private void setState(State newState) {
		state = newState;
		// Needs a playlist to be set: setPlaylist never clears it, and every path here runs after
		// one is set.
		playlist.playerState = newState;
		send(broadcast("STATE_CHANGED").putExtra(PKG + ".extra.STATE", newState.name()));
	}

	private static Intent broadcast(String name) {
		// The action is PKG + ".broadcast." + name, e.g. ending in ".broadcast.STATE_CHANGED", and
		// the default category lets default-category filters match.
		return new Intent(PKG + ".broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void send(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	/** A reloaded list replaces the running service's copy of the same playlist. */
	static void playlistLoaded(Playlist newPlaylist) {
		adopt(newPlaylist);
	}

	/** An expanded list replaces the running service's copy of the same playlist. */
	static void playlistExpanded(Playlist newPlaylist) {
		adopt(newPlaylist);
	}

	/** Called from a worker thread: the swap runs on the main looper, keeping the current track. */
	private static void adopt(final Playlist newPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Does nothing unless a service is running with a playlist that isSamePlaylist
				// accepts as the same list.
				if (service == null || service.playlist == null || !service.playlist.isSamePlaylist(newPlaylist)) {
					return;
				}
				AudioItem current = service.item;
				if (current != null) {
					// The current track is looked up first by full equality, then by
					// case-insensitive URI; e.g. an item whose title changed in the reload is
					// still found by its URI. If neither finds it, the new list keeps the current
					// index it came with.
					int index = -1;
					int size = newPlaylist.size();
					for (int i = 0; i < size && index == -1; i++) {
						if (current.equals(newPlaylist.getItem(i))) {
							index = i;
						}
					}
					for (int i = 0; i < size && index == -1 && current.uri != null; i++) {
						if (current.uri.equalsIgnoreCase(newPlaylist.getUri(i))) {
							index = i;
						}
					}
					if (index != -1) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// setPlaylist also copies the service's state into the new list's playerState.
				service.setPlaylist(newPlaylist);
			}
		});
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** A null list (the screen's, before it has loaded) leaves the service's list in place. */
	public void setPlaylist(Playlist playlist) {
		if (playlist != null) {
			this.playlist = playlist;
			playlist.playerState = state;
		}
	}

	/** This service keeps no saved resume position, so there is no request to clear. */
	public void setResumeRequested(boolean requested) {
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** True while playing a track that is not an asset. */
	public boolean isStreaming() {
		// item is set whenever the state is Playing, because only onPrepared after play and the
		// resume path set Playing.
		return isPlaying() && !item.isAsset();
	}

	public String getNowPlayingText() {
		// Returns the title as is, which may be null for an untitled track; the no-track string is
		// used only before any track has been loaded.
		return (item != null ? item.title : getString(R.string.no_track));
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	/** Milliseconds into the track, or -1 when not prepared. */
	public int getPosition() {
		return (prepared ? player.getCurrentPosition() : -1);
	}

	/** Length of the track in milliseconds, or -1 when not prepared. */
	public int getDuration() {
		return (prepared ? player.getDuration() : -1);
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			// The broadcast carries the requested position, not the one the player actually lands
			// on.
			send(broadcast("POSITION_CHANGED").putExtra(PKG + ".extra.SEEK_POSITION", ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}
}
