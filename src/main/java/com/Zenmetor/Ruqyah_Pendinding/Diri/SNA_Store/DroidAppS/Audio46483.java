/*
 * Shows a list of audio tracks and drives playback, downloads and playlist persistence through two
 * bound services and a playlist manager service. onStart binds the audio service and the cache
 * service and registers three local broadcast receivers; onStop saves the playlist if needed,
 * cancels the cache-sync task, unbinds both services and unregisters the receivers. When the audio
 * service connects, the activity reconciles its playlist with the service's copy and may auto-play
 * a track. When the cache service connects, it selects the shared cache file and starts
 * PlaylistCacheSyncTask to align cache states with files on disk and the playing track. Broadcasts
 * from the audio service and the playlist manager then update the seek bar, title, buttons and
 * list, while context-menu groups carry the per-track actions.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for one audio list; the track adapter calls back into onTrackClick and
 * onCreateTrackContextMenu, and the player buttons route through onClick.
 */
public class Audio46483 extends AndromoActivity implements View.OnClickListener,
		AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener {

	/**
	 * Extra keys placed on intents sent to the audio service; the track index tells the service
	 * which playlist position to play, and the playlist id identifies the list for an autoplay
	 * started after a download.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.PLAYLIST_ID";

	private static boolean firstStart = true;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	private Playlist currentPlaylist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshItem;
	private Toast toast = null;

	/**
	 * True when the playlist is built and stored by Audio46483_PlaylistManager rather than from
	 * the resource arrays in onCreate; it makes onStop save the list and onRestart reload or
	 * re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set and clears both, so each bind is matched by one
	 * unbind.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioService audioService = null;
	private boolean cacheBound;
	private AudioCacheService cacheService = null;
	private CacheController cacheController = null;

	/**
	 * Receiver for playback broadcasts; non-null exactly while registered, which is how onStart
	 * and onStop avoid registering or unregistering it twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Connection to the audio service; the callback runs after bindService in onStart or
	 * playTrack, and it is where the activity first gets a service reference to read state from.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands over the service through serviceReference; the null checks that
			// follow cover the case where get() yields no instance.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// The player controls are refreshed first, so the seek bar and buttons reflect the
			// service's state even when the playlist reconciliation below changes nothing.
			refreshPlayerUi();
			// If current playlist is active and we're paused, start the blink
			// timer.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}

			// Make sure the audio service plays the same playlist as this
			// activity shows.
			if (currentPlaylist != null && audioService != null) {
				// Reconcile playlists: an empty or missing service list receives this activity's
				// list; a list that isSamePlaylist reports as equal replaces this activity's list
				// so both share one object and current index; a different list is left playing
				// untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Handing over the list also clears the service's error count and resume request,
				// so playback of this list starts without earlier failures or a pending resume.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.errorCount = 0;
					audioService.setResumeRequested(false);
				} else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
					// Lists are the same, so use the service's copy
					currentPlaylist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setResumeRequested(false);
					// Make sure the adapter gets it
					AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra; it is reset
				// to -1 after one use so a later reconnect does not start the same track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// Indicators are redrawn after the service is known because repeatMode() and
			// shuffleMode() can fall back to the service's modes.
			updateShuffleIndicator(shuffleMode());
			updateRepeatIndicator(repeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; audioService keeps its reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}

	};

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Connection to the download cache service; on connect it opens the shared cache file, merges
	 * this activity's own cache file into it and starts the cache-sync task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Open the shared cache, saving any other cache that is open
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				// With a map already loaded for another file, that file is saved and its map entry
				// cleared before switching, so its state is kept on disk; with no file open, the
				// switch passes true instead of false to setCurrentFile.
				if (cacheService.cacheMap != null) {
					if (!cacheFileName.equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.setCurrentFile(cacheFileName, true);
						} else {
							cacheService.saveCache(cacheService.currentFileName);
							AudioCacheService.putCacheMap(cacheService.currentFileName, null);
							cacheService.setCurrentFile(cacheFileName, false);
						}
					}
				} else {
					cacheService.setCurrentFile(cacheFileName, false);
				}
			}

			// Merge this activity's own cache into the shared one
			String internalCacheFileName = "Audio46483_cache.dat";
			// The activity's own cache file is merged into the shared one by AudioCacheLoader with
			// MERGE_AND_DELETE set; it is skipped when the cache service holds a not-found marker
			// for that name or when it already is the current file.
			if (internalCacheFileName.length() > 0 && !AudioCacheService.hasNotFoundMarker(cacheService, internalCacheFileName)
					&& !internalCacheFileName.equals(cacheService.currentFileName)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.FILENAME",
						internalCacheFileName);
				intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Bring the cache items of the list's tracks in line with their files and the player
			cacheSyncTask = new PlaylistCacheSyncTask();
			// The task reads the activity's playlist and services through this reference from its
			// background thread; onStop cancels it before the services are unbound.
			cacheSyncTask.activity = Audio46483.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService itself stays set, so code that tests it for null still sees the last
			// instance after a disconnect.
			cacheBound = false;
			cacheController = null;
		}

	};

	/**
	 * Running cache-sync task, kept so onStop can cancel it; null when none has been started since
	 * the last stop.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Sound request waiting for a permission round trip: the type is the context-menu group (1
	 * ringtone, 2 notification, 3 alarm) and the position is the track; -1 in either means nothing
	 * is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * The trackInfo fields hold what dialog 2 displays; they are written before showDialog(2),
	 * read in onPrepareDialog and saved with the instance state so the dialog can be rebuilt after
	 * a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is shown; onPrepareDialog reads
	 * it to start the fetch, and a restored non-null value makes onCreate load the playlist with a
	 * zero maximum age.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned nothing; hasNewHtml compares
	 * against it so that stream is not queried again. volatile makes a write from any thread
	 * visible to the UI thread.
	 */
	volatile String lastHtml;

	/**
	 * Feature switches for the context menu and toolbar; nothing in this class changes them, so
	 * each option they guard is offered.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	boolean showingTrackInfo;
	/**
	 * Whether the options menu keeps its refresh item; it is true when the playlist is expandable
	 * and survives restarts through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean progressWhenReady;

	/**
	 * Track index to play once the service and list are ready; -1 means no automatic start.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1; // one of the Surface.ROTATION_* values
	private boolean playFirstTrack;
	private boolean retainingInstance;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private int toolbarColor;
	/**
	 * Placeholder colours for the controls until applyThemeColors replaces them with theme-derived
	 * values.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	private boolean blinkOn = false;
	/**
	 * Each tick toggles the current-time view and flips blinkOn, so consecutive ticks alternate
	 * between visible and invisible while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Handler bound to the thread that creates the activity; task callbacks post dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar and time label to the service position, then reposts itself every 1000 ms
	 * while the service is playing; once playback stops the chain ends until refreshPlayerUi posts
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00 rather than formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The next update is scheduled on the seek bar, so it is tied to that view's
					// message queue.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Colours the player controls. A swatch colour other than -1 becomes the accent; with -1 the
	 * accent is the readable text colour for the toolbar theme's background, and if the theme has
	 * no toolbar_theme attribute the previous accent is kept.
	 */
	private void applyThemeColors(int toolbarThemeColor) {
		// -1 is the value onCreate passes when no toolbar swatch colour is known yet.
		if (toolbarThemeColor != -1) {
			accentColor = toolbarThemeColor;
		} else {
			int type = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (type != 0) {
				int background = ThemeUtils.getThemeBackgroundColor(this, type);
				accentColor = ThemeUtils.getTextColorForBackground(background);
			}
		}

		iconColor = accentColor;

		// The icon colour is derived from the toolbar background on every call, even when a swatch
		// supplied the accent, so shuffle and repeat icons stay readable on that background.
		int type = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (type != 0) {
			int background = ThemeUtils.getThemeBackgroundColor(this, type);
			iconColor = ThemeUtils.getIconColorForBackground(background, accentColor);
		}

		// Set colors
		ImageView controlView = findViewById(R.id.play);
		if (controlView != null) {
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = findViewById(R.id.pause);
		if (controlView != null) {
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		controlView = findViewById(R.id.prev);
		if (controlView != null) {
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = findViewById(R.id.next);
		if (controlView != null) {
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators take iconColor; the play, pause, previous and next buttons
		// and the text views take the accent colour.
		controlView = findViewById(R.id.indicator_shuffle);
		if (controlView != null) {
			controlView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = findViewById(R.id.indicator_repeat);
		if (controlView != null) {
			controlView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	int fallbackTitleId = -1;
	/**
	 * Builds the sharing text for a track. Example: title "Song", album "A", no artist, year
	 * "2001" gives "Song (A, 2001)", then a space and the uri when the item is a shareable URL;
	 * without a title the uri is used instead.
	 */
	private String describeItem(AudioItem item) {
		String itemTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist and year is
				// non-empty, and the present parts are joined by ", " in the order album, artist,
				// year.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
								title += year;
						}
					}
					title += ")";
				}

				// A shareable URL is appended after the descriptive text so the recipient gets a
				// link to the track.
				if (item.isShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				itemTitle = title;

			} else {
				// With no title the uri alone is the item text; a null item or an empty uri leaves
				// it empty.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					itemTitle = item.uri;
				}
			}
		}
		// The text is wrapped in the listening_to format string in every case, including when the
		// item text is empty.
		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * Plays the tapped row; a negative position such as RecyclerView.NO_POSITION is ignored before
	 * playTrack is reached.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrack(position);
		Analytics.logEvent("Audio", "Play", "Audio46483");
	}

	/**
	 * Builds the per-track menu: the group id selects the action and the item id carries the track
	 * position, and onContextItemSelected decodes both. Track info is offered only for a non-null
	 * item, and the ringtone entry only on a device with a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (currentPlaylist != null) {
			if (currentPlaylist.isValidIndex(position)) {
				AudioItem item = currentPlaylist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					// Group 6 leads onContextItemSelected to store the item and show the progress
					// dialog that fetches its details.
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// A ringtone entry on a device without telephony would have no effect, so
				// isPhoneCapable gates it; notification and alarm sounds need no phone.
				if (canSetRingtone) {
					if (isPhoneCapable()) {
						contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (canSetNotification) {
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarm) {
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio46483_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Shared across every instance of this activity, since it is static.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Request code 50 is the one requestWriteSettings uses when it opens the system's
     * write-settings screen. On return the pending sound request runs if the permission was
     * granted, otherwise it is dropped; super still receives the result in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case 50:  // WRITE_SETTINGS
                // canWriteSettings is checked again because the user may have left the settings
                // screen without granting anything.
                if(canWriteSettings()) {
                    if(pendingType != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play hands this activity's playlist to the service and sends
	 * a play intent; pause and stop send the matching actions; previous and next go to the service
	 * only when it is playing this list.
	 */
	@Override
	public void onClick(View v) {

		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.errorCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track index sent is the playlist's current index, or 0 when there is no
				// playlist.
				playIntent.putExtra(EXTRA_TRACK_INDEX, (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
				playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(playIntent);

				Analytics.logEvent("Audio", "Play", "Audio46483");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list it changes the track; otherwise only this
			// list's current index moves and the rows are redrawn, with no playback change.
			if (isPlaylistActive()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggling shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast naming the
			// new state.
			if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
				// each new mode.
				Playlist.RepeatMode mode = repeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
		}
	}

	/**
	 * Decodes a per-track menu choice: the item id is the track position and the group id the
	 * action. A position of -1 or an unknown group falls through to super; handled groups return
	 * true and may log a play event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position was stored as the item id when the menu was built, so no separate lookup of
		// the selected row is needed.
		final int position = item.getItemId();
		if (position != -1) {
			String description = null;
			Intent intent = null;
			boolean needUpdateUi = false;
			boolean logPlay = false;
			switch(item.getGroupId()) {
				case 1: // Set as phone ringtone
					if (canSetRingtone) {
						// Writing system sounds needs the write-settings permission; without it
						// the request is parked in pendingType and pendingPosition and the user is
						// sent to the settings screen.
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2: // Set as notification sound
					if (canSetNotification) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3: // Set as alarm sound
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4: // Share
					if (canShare) {
						if (currentPlaylist != null) {
							AudioItem ai = currentPlaylist.getItem(position);
							if (ai != null) {
								// describeItem always applies the listening_to format, so the
								// app-name fallback is used only when that result is empty.
								description = describeItem(ai);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppInfo.getName(this, fallbackTitleId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // Show track info dialog
					if (currentPlaylist != null) {
						final AudioItem ai = currentPlaylist.getItem(position);
						if (ai != null) {
							// The fetch itself starts in onPrepareDialog for dialog 3, which reads
							// gettingTrackInfo; the item is stored first so the dialog finds it.
							gettingTrackInfo = ai;
							showDialog(3);
						}
					}
					break;
				case 11: // Download item and play it when done
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						// Only downloadable, non-live items are fetched; a live stream has no
						// finite file to store.
						if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {

							// Set up pending intents
                            int autoplayId = RequestCodes.next();
							Playlist autoplayPlaylist = currentPlaylist;
							String trackTitle = audioItem.title;
							// The autoplay intent carries the track index, playlist id,
							// playlist-manager prefix, title and a pending load of the saved
							// playlist, so the service can play the track after the download even
							// if this activity is gone.
							Intent autoplayIntent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.audio.action.PLAY",
									null, this, AudioService.class);

							autoplayIntent.putExtra(EXTRA_TRACK_INDEX, position);
							autoplayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

							if (autoplayPlaylist != null) {
								autoplayIntent.putExtra(EXTRA_PLAYLIST_ID, autoplayPlaylist.playlistId);
							}

							autoplayIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.PLAYLIST_MANAGER_PREFIX",
									Audio46483_PlaylistManager.getPackagePrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoplayIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.TITLE", trackTitle);
							}

							// The nested PendingIntent loads this activity's saved playlist file
							// through the playlist manager, letting the service rebuild the list
							// before it plays.
							Intent getPlaylist = Audio46483_PlaylistManager.createLoadIntent(this, "Audio46483_playlist.json");
							autoplayIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), getPlaylist, 0));

							// Each PendingIntent gets its own request code from
							// RequestCodes.next(); intents differing only in extras would
							// otherwise match an existing PendingIntent, which flag 0 returns with
							// its old extras.
							PendingIntent pi = PendingIntent.getService(this, autoplayId, autoplayIntent, 0);

							if (pi != null) {
								// A bound cache service takes the download directly; otherwise a
								// DOWNLOAD intent starts the service with the same uri and
								// autoplay PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pi);
								} else {
									// Set up download request for this file
									intent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUTOPLAY", true);
									intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
								logPlay = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download item
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
							// Set up download request for this file
							if (cacheService != null) {
								cacheService.downloadIfNeeded(audioItem.uri);
							} else {
								intent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel download
					if (currentPlaylist != null && cacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
								CacheItem.Status state = cacheService.cacheMap.getStatus(uri);
								// Only a queued or running download can be cancelled; any other
								// status leaves the request unsent.
								if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.FROM_URI", uri);
									// The timestamp and current cache file name travel with the
									// cancel request to FileDownloader.
									cancelIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFileName);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				case 14: // Play
				case 15:
					// Groups 14 and 15 both start the track at the chosen position.
					playTrack(position);
					logPlay = true;
					break;
				case 16: // Pause
					if (audioService != null && currentPlaylist != null) {
						// Pause and stop act only when the chosen row is the service's current
						// track in this same list, so pausing another row cannot stop unrelated
						// playback.
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
							audioService.errorCount = 0;
							audioService.setResumeRequested(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // Stop
					if (audioService != null && currentPlaylist != null) {
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
							audioService.errorCount = 0;
							audioService.setResumeRequested(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // Restart from the beginning
					if (audioService != null && currentPlaylist != null) {
						// For the playing track the service seeks to 0 and the stored resume
						// position is reset; for any other track only the stored resume position
						// is reset, which needs the cache service.
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(position)) {
							audioService.errorCount = 0;
							audioService.setResumeRequested(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setResumePosition(currentPlaylist.getUri(position), 0);
							}
							needUpdateUi = true;
						} else if (cacheService != null) {
							// Only the stored resume point changes here, so that track starts from
							// its beginning the next time it plays.
							cacheService.setResumePosition(currentPlaylist.getUri(position), 0);
							needUpdateUi = true;
						}
						if (needUpdateUi) {
							// Refresh the UI
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: { // Delete downloaded file
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								// Deletion goes through the bound cache service when present,
								// otherwise through a DELETE intent to the same service class.
								cacheService.delete(audioItem.uri);
							} else {
								intent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Group ids not listed above belong to the base class.
				default:
					return super.onContextItemSelected(item);
			}
			// Play-type choices (download-and-play, play) are logged once here after the switch.
			if (logPlay) {
				Analytics.logEvent("Audio", "Play", "Audio46483");
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen in order: controls inflated before their buttons are looked up, list
	 * view, restored state, then the playlist. An expandable list not yet loaded is requested
	 * asynchronously, a fixed list is built at once from four resource arrays, and an already
	 * loaded list is left to the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Analytics and the toolbar use the same activity title resource.
        setToolbarTitle(R.string.Audio46483_activity_title);

		// Get the media control UI elements
		ViewStub controlStub = findViewById(R.id.music_controls);
		// The music controls are inflated from a ViewStub so the button lookups below find their
		// views; if inflation yields nothing the stub is hidden.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View inflated = controlStub.inflate();
			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Set up the player controls
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		// Get the list view
		recyclerView = findViewById(R.id.recycler);
		// setHasFixedSize lets the list skip relayout of its own size when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);

		// Fetch the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app-name resource id is looked up once per instance and used as the share-text
		// fallback.
		if (fallbackTitleId == -1) {
			fallbackTitleId = AppInfo.getNameResId(this);
		}

		// Check for instance state saved bundles
		boolean needStart = false;
		// State saved by onSaveInstanceState is restored under the same keys; a non-null
		// GettingTrackInfo means a fetch was pending when the activity was destroyed.
		if (savedInstanceState != null) {
			// Check if we were showing the track info dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// needStart records that a track-info fetch was in progress, which changes the maximum
			// age used when the playlist is loaded below.
			needStart = (gettingTrackInfo != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check intent for things like autoplay track
		Intent intent = getIntent();
		// A launching intent may name a track to start automatically; -1 means none.
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstTrack = false;
		// isPlaylistLoaded tells whether the playlist manager already holds this activity's list,
		// for example after a rotation.
		if (!Audio46483_PlaylistManager.isPlaylistLoaded(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			// An expandable list is loaded from its saved file, accepting a copy up to one day
			// old; with the info dialog showing or a fetch pending, 0 is passed as the maximum
			// age.
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist is loaded with a maximum age of one day. While the track info
				// dialog is shown or a fetch is pending, the age passed is 0.
				loadPlaylist(!(showingTrackInfo || needStart) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Fixed playlist: built synchronously from the four parallel resource arrays of
				// files, titles, descriptions and types, entry i of each describing track i.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio46483/playlist_0";
				builder.status = Playlist.Builder.Status.IN_PROGRESS;

				// Load static tracks from resources
				Resources res = getResources();
				String[] trackFiles = res.getStringArray(R.array.Audio46483_track_files);
				String[] trackTitles = res.getStringArray(R.array.Audio46483_track_titles);
				String[] trackDescriptions = res.getStringArray(R.array.Audio46483_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Audio46483_track_types);

				builder.items = null;
				// The labelled block lets the loop abandon the build; leaving it early skips the
				// timestamp and the COMPLETE status.
				loadTracks: {
					// All four arrays must be non-null and of equal length; otherwise items stays
					// null and the playlist is built with no tracks.
					if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
							&& trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
							&& trackFiles.length == trackTypes.length) {
						builder.items = new ArrayList<>(trackFiles.length);
						int length = trackFiles.length;
						for (int i = 0; i < length; i++) {
							// Checked on each iteration, so a build marked CANCELLED stops before
							// adding the next track.
							if (builder.status == Playlist.Builder.Status.CANCELLED) {
								break loadTracks;
							}
							String trackFile = trackFiles[i];
							// valueOf throws IllegalArgumentException if a type string is not an
							// AudioItem.Type constant name.
							AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = trackFile;
							itemBuilder.title = trackTitles[i];
							itemBuilder.description = trackDescriptions[i];
							itemBuilder.type = type;
							AudioItem track = itemBuilder.build();
							builder.items.add(track);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.status = Playlist.Builder.Status.COMPLETE;
				}

				// The list adopts the shuffle and repeat modes resolved by shuffleMode() and
				// repeatMode(), so saved preferences carry over to a freshly built list.
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = shuffleMode();
				builder.repeatMode = repeatMode();
				// The class name serves as the list id.
				builder.id = getClass().getName();
				currentPlaylist = builder.build();

				// refreshList attaches the adapter and applies any pending auto-play now that the
				// list exists.
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability; after a restart the values restored
			// from the bundle are kept.
			if (savedInstanceState == null) {
				// The playlist was loaded before this activity was created
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is still expanding the list, the refresh spinner is shown until
			// PLAYLIST_EXPANDED or an expand error arrives.
			if (Audio46483_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad support
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Remember the display rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The display rotation is recorded at creation time.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colours are applied from the theme now; onToolbarSwatchReady applies them again once a
		// swatch colour is known.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track details from the trackInfo fields and dialog 3 is an indeterminate
	 * progress dialog shown while details are fetched; both are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: { // Track Info
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing showingTrackInfo on OK or cancel keeps a later save and
							// restore from showing the dialog again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			case 3: { // Getting track info
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and forgets the item.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							// Removing the dialog rather than dismissing it means the next
							// showDialog(3) creates a new one and onPrepareDialog starts a new
							// fetch.
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar with its own icon; the refresh item is kept only for
	 * expandable playlists, and a spinner requested earlier is started once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is cached so startRefreshAnimation and stopRefreshAnimation can swap its
		// action view later.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels a pending track-info fetch so its result is not applied to a destroyed activity.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		// Dropping the service reference makes callbacks that arrive afterwards find no service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Toolbar menu actions. Shuffle choices leave handled false, so super.onOptionsItemSelected
	 * also receives them; repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before expanding, because refreshList restores it
				// when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio46483");
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				// This menu entry shows the no_current_track message regardless of playback state.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share: {
				// Get song information
				String shareInfo = "";
				// A prepared service supplies the now-playing text, skipped when it equals the
				// no_track string, and a shareable URL of its current item is appended after a
				// space.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					// The no_track text means nothing is loaded, so it is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareInfo = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableUrl()) {
						if (shareInfo.length() > 0) {
							shareInfo += " ";
						}
						shareInfo += currentItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					// Without a prepared service, the list's current item is described instead,
					// provided the list has a current index.
					AudioItem currentItem = currentPlaylist.getCurrentItem();
					shareInfo = describeItem(currentItem);
				}
				// Any empty result falls back to sharing the app name.
				if (shareInfo.length() == 0) {
					shareInfo = getString(R.string.listening_to, AppInfo.getName(this, fallbackTitleId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false so the base class also sees the selection after the mode is
				// applied.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Without a playlist, the repeat mode is not changed here and the selection goes
				// to super.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves where the list was scrolled so refreshList can restore it on return.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Also stores the player state and current track index of the playlist, through
		// saveListPosition.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills a dialog before each showing. Dialog 2 gets its text fields; dialog 3 starts the fetch
	 * of details for gettingTrackInfo and removes itself when there is nothing to fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // Track info
			// Nothing is filled unless the dialog is meant to be showing and its view was inflated
			// in onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View heading;
				View line;

				tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description each show their heading, divider and
				// text only when the value is non-empty; otherwise all three views are GONE so no
				// empty section remains.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position of the description
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The description's saved scroll offset is reapplied so a restored dialog
						// opens where the user left it.
						if (scrollView != null) {
							// Posting defers the scroll until the view has been laid out with the
							// new text, when a scroll offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // Getting track info
			// Three fetch paths: live streams query stream metadata, asset tracks read tags from
			// an asset file descriptor, and other tracks read tags from their URL.
			final AudioItem ai = gettingTrackInfo;
			if (ai != null) {
				if (ai.type.isLiveStream()) {
					// A stream whose uri equals lastHtml returned no metadata before, so its info
					// is shown at once with empty metadata instead of querying again.
					if (hasNewHtml(ai.uri)) {
						final ShoutcastInfoTask.Listener fetchListener = new ShoutcastInfoTask.Listener() {
								@Override
								public void onMetadataLoaded(StreamMetadata metadata) {
									// Recording the uri of a failed query makes the next request
									// for the same stream take the shortcut above.
									if (metadata == null) {
										// Remember the address that gave no metadata
										lastHtml = ai.uri;
									}
									showTrackInfo(ai, metadata);
								}
							};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(fetchListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {ai.uri});
					} else {
						// StreamMetadata.empty() is the instance fillTrackInfo compares against by
						// identity to leave the stream section blank.
						showTrackInfo(ai, StreamMetadata.empty());
					}
				} else {
					final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
								// Task and item are cleared first, so a cancel of the progress
								// dialog after this point finds no task to cancel.
								trackInfoTask = null;
								gettingTrackInfo = null;

								if (handler != null) {
									// Posted to the handler so dialog 3 is swapped for dialog 2 on
									// the handler's thread.
									handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
												// An empty or missing tag title falls back to the
												// playlist item's title; the stream section is
												// cleared and the description comes from the item.
												trackInfoTitle = (title != null && title.length() > 0 ? title : ai.title);
												trackInfoArtist = artist;
												trackInfoAlbum = album;
												trackInfoYear = year;
												trackInfoShoutcast = "";
												trackInfoDescription = ai.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
								}
							}
						};
					// Asset tracks are opened with the playlist folder prefixed, e.g. folder
					// "tracks" and uri "a.mp3" give "tracks/a.mp3".
					if (ai.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {

							AssetFileDescriptor afd;
							String filename = ai.uri;
							String folder = (currentPlaylist != null ? currentPlaylist.folder : null);
							// An empty or null folder leaves the uri as the asset path.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							afd = getAssets().openFd(filename);

							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException ioe) {
							// An unreadable asset still produces a dialog, filled from the item
							// alone through fillTrackInfo with null metadata.
							ioe.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// fillTrackInfo with null metadata uses the item's title
										// and description and empties the other fields.
										fillTrackInfo(ai, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Any other track is treated as a URL whose tags the task reads.
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(infoListener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] {ai.uri});
					}
				}
			} else {
				// With no item to fetch the progress dialog is removed through a post, after the
				// current prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shuffle
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleSubMenu = shuffle.getSubMenu();
			if (shuffleSubMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem active = shuffleSubMenu.findItem((shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (active != null) {
					active.setChecked(true);
				}
			}
		}

		// Repeat
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatSubMenu = repeat.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = repeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem active = repeatSubMenu.findItem(itemId);
				if (active != null) {
					active.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending sound type (1 ringtone, 2 notification, 3 alarm), as passed
	 * by setSoundWithPermission, so each case maps back to a RingtoneManager type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// The sound is set only when the first requested permission was granted; a denial or
			// an empty result leaves it unset.
			case 1: { // WRITE_EXTERNAL_STORAGE for ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: { // WRITE_EXTERNAL_STORAGE for notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: { // WRITE_EXTERNAL_STORAGE for alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared after every result, granted or not, including results
		// routed to super.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * On return to this activity an expandable list is brought up to date: an EXPANDED status
	 * triggers a new expansion, a SAVED status reloads the saved file accepting up to one day of
	 * age, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Check if playlist is latest
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus pls = Audio46483_PlaylistManager.readStatus(this);
			if (pls == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (pls == PlaylistStatus.SAVED) {
				// Load from the last saved state
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Records that a configuration change is retaining this instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog and player title state under the keys onCreate reads; an item
	 * still being fetched is saved as a Parcelable so its fetch restarts after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save items we're working on in the track info dialog
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// The trackInfo strings are saved even when null, so a restored activity sees the same
		// null or empty values.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !serviceBinding) {
			// The flag is set before binding so a second onStart before the connection arrives
			// does not bind again.
			serviceBinding = true;
			Intent playIntent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if needed; its result arrives in
			// audioConnection.onServiceConnected.
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the download cache service
		if (!cacheBound) {
			// The cache service is bound the same way; the connection callback sets cacheBound and
			// starts the sync task.
			Intent cacheIntent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcast receivers
		// (1) AudioService broadcasts
		if (audioReceiver == null) {
			// Create the broadcast receiver
			IntentFilter filter = new IntentFilter("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.STATE_CHANGED");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.POSITION_CHANGED");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.TRACK_CHANGED");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.ERROR");
			// CATEGORY_DEFAULT is added so broadcasts sent with that category match the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// Registration goes through LocalBroadcastManager, so only broadcasts sent within this
			// app through the same manager reach the receiver.
			broadcastManager.registerReceiver(audioReceiver, filter);
		}

        // (2) Ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// (3) Playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Controls are refreshed now; the service's state is picked up again when the connection
		// callback runs.
		refreshPlayerUi();
	}

	/**
	 * Undoes onStart in order: saves an unsaved expandable list, cancels the sync task, unbinds
	 * both services, unregisters the three receivers and drops cached views and the refresh
	 * spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// isSaved lets the save be skipped when the manager's copy is already on disk.
		if (playlistExpandable) {
			if (!Audio46483_PlaylistManager.isSaved(this)) {
				savePlaylist();
			}
		}

		// Stop any running cache-sync task
		if (cacheSyncTask != null) {
			// Cancelling marks the task so its loop stops at the next isCancelled check and
			// onPostExecute skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while serviceBinding is still set also covers a bind whose connection has not
		// arrived yet.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Broadcast receivers:
		// (1) AudioService broadcasts
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// (2) Ringtone broadcasts
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// (3) Playlist manager broadcasts
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again in the current layout.
		titleView = null;
		seekBar = null;

		// Clears the spinner and any spinner request still waiting for the menu.
		stopRefreshAnimation();
	}

	/**
	 * Receives the toolbar colours once known; -1 as the background means none, leaving the
	 * controls' background unchanged, and the theme colour is passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultBackground, int themeColor) {

		// The music controls bar takes the toolbar's background colour so both read as one
		// surface.
		if (defaultBackground != -1) {
			toolbarColor = defaultBackground;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Call when user leaves the activity (presses home or recents, etc.), but not when screen turns off or an incoming call rings
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background job that aligns the cache service's record for each playlist track with the files
	 * on external storage and with the track the audio service plays. It returns whether any
	 * record changed, and onPostExecute redraws the list only in that case.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio46483 activity;

		@Override
		protected void onCancelled() {}

		// Refresh the UI
		@Override
		protected void onPostExecute(Object changedCache) {
			// No redraw after cancellation, and none when the background pass changed nothing.
			if (!isCancelled() && (Boolean)changedCache && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Sync the download cache states of the playlist items with the
		 * downloaded files and with the playing item.
		 */
		@Override
		protected Object doInBackground(final Object[] params) {
			// Any change to a cache record sets this flag; it becomes the task's result.
			boolean changedCache = false;
			// Without a playlist or a cache service there is nothing to compare, and the result is
			// false.
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				// Check if local external storage (SDCard) is available for reading
				boolean externalStorageMounted = false;
				// Both read-write and read-only mounted storage count, because only the existence
				// of files is checked.
				String externalStorageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(externalStorageState)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
					externalStorageMounted = true;
				}

				// Connectivity is read once per pass; queued downloads are restarted only when
				// connected.
				boolean connected = ConnectivityChecker.isConnected();

				// Is there an audio service running?
				if (activity.audioService != null) {
					// Playing states apply only when the service plays this same list; otherwise a
					// placeholder item stands in for the playing one.
					boolean playingCurrentList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem playingItem;
					if (playingCurrentList) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						// The placeholder keeps the per-item comparison below well defined when
						// the service plays another list.
						playingItem = AudioItem.empty();
					}

					final int listCount = activity.currentPlaylist.size();
					for (int i = 0; i < listCount; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean itemIsPlaying = false;
							// The playing track is found by normalised uri, compared without
							// regard to case.
							if (playingItem != null && item.uri != null && playingItem.uri != null) {
								itemIsPlaying = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
							}

							// Only tracks the cache already knows about get their download state
							// corrected.
							if (activity.cacheService.contains(fileName)) {
								CacheItem ci = activity.cacheService.getItem(fileName);

								// Remove the download if its file is missing
								if (ci.downloaded) {
									// A record marked downloaded whose file is missing, or whose
									// storage is unmounted, loses its downloaded flag.
									if (!(externalStorageMounted && activity.cacheService != null
										&& ci.fileName != null && ci.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(ci.fileName)).exists())) {
										activity.cacheService.setDownloaded(fileName, false);
										changedCache = true;
									}
								} else {
									// A record with DOWNLOADED status but no downloaded flag is
									// fixed in one of two ways: the flag is set when the file
									// exists, otherwise the status returns to NONE.
									if (ci.status == CacheItem.Status.DOWNLOADED) {
										boolean fileExists = externalStorageMounted &&
											activity.cacheService != null &&
											ci.fileName != null &&
											ci.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(ci.fileName)).exists();
										if (fileExists) {
											activity.cacheService.setDownloaded(fileName, true);
										} else {
											activity.cacheService.setStatus(fileName, CacheItem.Status.NONE);
										}
										changedCache = true;
									}
								}

								// The status is read from the same record object fetched above,
								// after the corrections.
								CacheItem.Status downloadState = ci.status;

								// Restart queued downloads
								if (connected && (downloadState == CacheItem.Status.QUEUED)) {
									// Queued downloads are resumed only for downloadable, non-live
									// tracks.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadIfNeeded(item.uri);
									}
								} else if (downloadState == CacheItem.Status.PLAYING || downloadState == CacheItem.Status.STREAMING) {
									// Check if this item is the one that is playing.  If not, set its state to stopped
									if (!(playingCurrentList && itemIsPlaying)) {
										// A record still marked PLAYING or STREAMING that is not
										// the service's current track of this list is set to
										// STOPPED. Example: track 1 left as PLAYING while track 2
										// now plays becomes STOPPED.
										activity.cacheService.setStatus(fileName, CacheItem.Status.STOPPED);
										changedCache = true;
									}
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused.
							if (playingCurrentList && itemIsPlaying) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setStatus(fileName, (activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING));
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fileName, CacheItem.Status.PAUSED);
								} else {
									// Any other service state leaves the record as it is and does
									// not count as a change.
									continue;
								}

								changedCache = true;
							}
						}
					}
				} else {
					// The audio service is not running.  Only check the
					// downloaded files.
					final int listCount = activity.currentPlaylist.size();
					// Without a running audio service, only the file checks are made and playing
					// states are left alone.
					for (int i = 0; i < listCount; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (activity.cacheService.contains(fileName)) {
								CacheItem ci = activity.cacheService.getItem(fileName);
								// Remove the download if its file is missing
								if (ci.downloaded) {
									boolean fileExists = externalStorageMounted &&
										activity.cacheService != null &&
										ci.fileName != null &&
										ci.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(ci.fileName)).exists();
									// A missing file clears the downloaded flag; an existing one
									// needs no change and skips the change flag.
									if (!fileExists) {
										activity.cacheService.setDownloaded(fileName, false);
									} else {
										continue;
									}
								} else {
									if (ci.status == CacheItem.Status.DOWNLOADED) {
										boolean fileExists = externalStorageMounted &&
											activity.cacheService != null &&
											ci.fileName != null &&
											ci.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(ci.fileName)).exists();
										if (fileExists) {
											activity.cacheService.setDownloaded(fileName, true);
										} else {
											activity.cacheService.setStatus(fileName, CacheItem.Status.NONE);
										}
									} else {
										// Records that are neither flagged downloaded nor
										// DOWNLOADED need no file check.
										continue;
									}
								}
								// Reached only after one of the corrections above was written.
								changedCache = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return changedCache;
		}
	}

	/**
	 * Applies playback broadcasts from the audio service to the player bar and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays a list other than this one, so its
			// track titles and positions never appear here.
			if (!isPlaylistActive())
				return;

			if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.STATE_CHANGED".equals(action)) {
				// Set track title and refresh action bar
				String stateString = intent.getStringExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.STATE");
				// valueOf throws when the STATE extra is missing or not an AudioService.State
				// name.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title, the pause button and a zeroed seek bar and
					// time, and stops any blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing refreshes the whole player bar, which also restarts the
					// once-a-second progress updates.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					// Paused shows the play button and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					// Stopped zeroes the seek bar and time and clears the title unless it already
					// shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// Comparing with the no_track string keeps that placeholder from being
						// replaced by an empty title.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Refresh the UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position from the broadcast sets both the bar and the time label; a
					// missing extra counts as 0.
					int seekPosition = intent.getIntExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = "";
				String currentTitle = intent.getStringExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.NOW_PLAYING_TEXT");
				// Non-empty text is shown unless the service is stopped and the title shows
				// something other than no_track; in that case the title is cleared. Example:
				// stopped with title "Song A" gives an empty title.
				if (currentTitle != null && currentTitle.length() != 0) {
					if (audioService == null || audioService.getState() != AudioService.State.Stopped || statusText == null || statusText.equals(getString(R.string.no_track))) {
						title = currentTitle;
					}
				} else {
					// Empty or missing now-playing text shows the no_track string.
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);

			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.broadcast.ERROR".equals(action)) {
				// Set error status
				String errorMessage = intent.getStringExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do when the sound was set
			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported
			}
		}

	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the shown one, a failed
	 * load triggers an expansion, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced, comparing the service's list with the old
				// one; a service with no list also counts as resumable.
				boolean resumePlayback = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				// The current modes are read first and copied onto the new list, so a reload keeps
				// the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = repeatMode();
				Playlist.ShuffleMode shuffleMode = shuffleMode();
				Playlist newPlaylist = Audio46483_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Called after currentPlaylist is replaced, so the new list is what the
					// service receives.
					syncServicePlaylist(currentPlaylist);

					// Safe to call notifyDataSetChanged to refresh the list
					refreshList();
					updateShuffleIndicator(shuffleMode());
					updateRepeatIndicator(repeatMode());

					// The loaded list is written back so the saved file carries the modes just
					// applied.
					savePlaylist();

					// The service's list is set again when it was playing this list or had none,
					// after syncServicePlaylist has settled the index.
					if (resumePlayback) {
						audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
					}

					// Refresh our UI
					refreshPlayerUi();

					// If current playlist is active and we're paused, start the blink timer.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}

			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no list could be loaded, it is built again from the resources and saved.
				expandPlaylist();
			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded list, without the extra save since the
				// expansion request already asked the manager to save afterwards.
				boolean resumePlayback = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				Playlist.RepeatMode repeatMode = repeatMode();
				Playlist.ShuffleMode shuffleMode = shuffleMode();
				Playlist newPlaylist = Audio46483_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					// Safe to call notifyDataSetChanged to refresh the list
					refreshList();
					updateShuffleIndicator(shuffleMode());
					updateRepeatIndicator(repeatMode());

					// The spinner stops on every expansion result, even one that yields no list.
					if (resumePlayback) {
						audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
					}
				}

				// Stop the animation
				stopRefreshAnimation();

			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the animation
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the
	 * service's current track if the new playlist contains it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The caller has already stored the new list in currentPlaylist, so currentPlaylist and
		// newPlaylist are the same object here.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				boolean playlistsAreEqual;
				// When the objects differ, every listed field is compared with ObjectUtils.equal,
				// so playlists that match field by field need no index search.
				if (currentPlaylist != servicePlaylist) {
					playlistsAreEqual = currentPlaylist != null
						&& ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
						&& ObjectUtils.equal(servicePlaylist.playlistId, currentPlaylist.playlistId)
						&& ObjectUtils.equal(servicePlaylist.updateMode, currentPlaylist.updateMode)
						&& ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
						&& ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
						&& ObjectUtils.equal(servicePlaylist.label, currentPlaylist.label)
						&& ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
						&& ObjectUtils.equal(servicePlaylist.timestamp, currentPlaylist.timestamp)
						&& ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
						&& ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
				} else {
					playlistsAreEqual = true;
				}

				// A different list that isSamePlaylist reports as unrelated is not handed over,
				// and the service keeps playing its own list.
				if (!playlistsAreEqual) {
					// Returning here skips the state copy and setPlaylist below.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Try to find the service's playing item in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched for in the new list, first by equals
					// and then by uri ignoring case.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// The uri fallback matches a track whose other fields changed.
							// Example: the service plays "a.mp3" at old index 4 and the new list
							// has it at index 2, so the index becomes 2.
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Update the status
				newPlaylist.playerState = audioService.getState();
			}
			// Reached both after a match and when the service had no list at all.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track
	 * resources and save it.
	 */
	private void expandPlaylist() {
		// Sends an EXPAND request to the playlist manager with the four resource array ids and the
		// save file name; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent managerIntent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio46483_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio46483/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.id = getClass().getName();
		// The manager is given a template list with name, modes and id before the intent is sent,
		// so the expanded list carries them.
		Audio46483_PlaylistManager.setCurrentPlaylist(builder.build());
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio46483_track_files);
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio46483_track_titles);
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio46483_track_descriptions);
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio46483_track_types);
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
				"Audio46483_playlist.json");
		// Asks the manager to save the list once expanded, which is why the EXPANDED handler does
		// not save it again.
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(managerIntent);
		// The spinner runs until the expand result broadcast stops it.
		startRefreshAnimation();
	}

	/**
	 * Load the playlist data from persistent storage.
	 * @param maxAgeMillis maximum age of the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED when the manager cannot
		// supply a list; the maximum age is passed through for the manager to apply.
		Intent managerIntent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.action.LOAD",
				null, this, Audio46483_PlaylistManager.class);
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
				"Audio46483_playlist.json");
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(managerIntent);
	}

	/**
	 * Refresh the view with the current playlist
	 */
	private void refreshList() {
		// Attaches an adapter on first use, otherwise gives the existing adapter the current list.
		if (recyclerView != null) {
			// The activity serves as the adapter's context, click listener and context-menu
			// listener.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, currentPlaylist));
			} else {
				AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}

			// Restore the list position. If list position hasn't been
			// saved yet, it will show at the top.
			restoreListPosition();

			if (currentPlaylist != null && audioService != null) {
				// Auto-play runs only when the service is stopped, or paused on a different list;
				// a paused copy of this list is left for the user to resume. The request is
				// consumed either way.
				if (autoPlayTrack >= 0) {
					boolean resumePlayback = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so this reads stopped, or paused and not this
					// list.
					if (audioService.isStopped() || audioService.isPaused() && !resumePlayback) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (playFirstTrack) {
					boolean resumePlayback = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !resumePlayback) {
						playTrack(0);
					}
				} else {
					// Without a pending auto-play request, playFirstTrack is left unchanged.
					return;
				}
				playFirstTrack = false;
			}
		}
	}

	/**
	 * Preferences that keep the shuffle and repeat modes.
	 */
	private SharedPreferences prefs() {
		// A named preference file holds the shuffle and repeat modes, separate from the
		// activity-private preferences used for the list position.
		return getSharedPreferences("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the repeat mode from saved preferences, then the current list, then the service,
	 * then OFF.
	 */
	private Playlist.RepeatMode repeatMode() {
		// savedRepeatMode supplies OFF when nothing is stored, so the later fallbacks are used
		// only when prefs() returns null.
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Return the shuffle mode to use for the current playlist.  This is
	 * presumed to be the following, in order:
	 * 
	 * 1. Saved shuffle mode
	 * 2. Current list's shuffle mode
	 * 3. Current player's shuffle mode
	 * 4. Sequential
	 */
	private Playlist.ShuffleMode shuffleMode() {
		// savedShuffleMode supplies SEQUENTIAL when nothing is stored, so the later fallbacks are
		// used only when prefs() returns null.
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Return the repeat mode saved with setRepeatMode, if any.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = prefs();
		// valueOf throws if the stored text is not a RepeatMode name.
		return (prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null);
	}

	/**
	 * Return the shuffle mode saved with setShuffleMode, if any.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = prefs();
		// Stored under PLAYLIST_MODE; valueOf throws if the text is not a ShuffleMode name.
		return (prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null);
	}

	/**
	 * Restore the saved list position.
	 */
	private void restoreListPosition() {
		// Uses this activity's private preferences, where saveListPosition writes listIndex.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With nothing saved the list scrolls to position 0, the top.
			final int savedPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPosition);
			}
		}
	}

	/**
	 * Save the list position and the playlist's player state.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// The first completely visible row is the one restored later.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) { 
						// The playlist's player state and current index are stored beside the
						// scroll position.
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// pauses further.
					editor.commit();
				}
			}
		}

	}

	/**
	 * True for a non-null uri that differs from the last one that returned no metadata, e.g. a new
	 * stream uri gives true and the failed one gives false.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastHtml));
	}

	private boolean isPlaylistActive() {
		// True only when the service is bound and plays a list that isSamePlaylist reports as this
		// one.
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Reports whether the device can hold a phone ringtone, based on its phone type.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = false;
		TelephonyManager tm =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				phoneCapable = true;
			}
		} else {
			// Without a telephony service the device is treated as phone capable.
			phoneCapable = true;
		}
		return phoneCapable;
	}

	/**
	 * Only read-write mounted storage counts here, unlike the sync task which also accepts
	 * read-only.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument; back or
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Parks the sound request and asks the user to grant write-settings access; accepting opens
	 * the system screen for this package with request code 50, and declining or cancelling clears
	 * the request.
	 */
	private void requestWriteSettings(final int type, final int pos) {
		this.pendingType = type;
		this.pendingPosition = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
                    @Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case Dialog.BUTTON_POSITIVE:
						// Launch settings, allow permission, set sound
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri names this app so the settings screen opens on its own
                        // permission toggle.
                        intent.setData(Uri.parse("package:com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS"));
                        // The result returns to onActivityResult with request code 50.
                        startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

    /**
     * Sets a track as ringtone, notification or alarm sound once storage-write permission is held,
     * requesting it otherwise. The sound type doubles as the permission request code so
     * onRequestPermissionsResult can finish the request.
     */
    private void setSoundWithPermission(final int type, final int pos) {
        this.pendingType = type;
        this.pendingPosition = pos;

        // Without the permission the request stays pending in pendingType and pendingPosition.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees an explanation before the
            // permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
     			showConfirmDialog(getString(R.string.file_save_permission_request),
     					new DialogInterface.OnClickListener() {
                        @Override
				public void onClick(DialogInterface dialog, int which) {
     				switch(which) {
     					case Dialog.BUTTON_POSITIVE:
     						// pendingType, still holding the type, is the request code.
     						ActivityCompat.requestPermissions(Audio46483.this,
     								new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
     						break;
     					case Dialog.BUTTON_NEGATIVE:
     						pendingType = -1;
     						pendingPosition = -1;
     						break;
     					default:
     						pendingType = -1;
     						pendingPosition = -1;
     				}
     			}
				}, new DialogInterface.OnCancelListener() {
                        @Override
     			public void onCancel(DialogInterface dialog) {
     				pendingType = -1;
     				pendingPosition = -1;
     			}
     		});
            } else {
	            // No rationale needed, so the permission prompt appears directly.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
            }
        } else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
            switch (type) {
                case 1:
                    setSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so nothing remains pending.
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

	/**
	 * Tells whether the app may change system settings.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 (API 23) this permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

    /**
     * Set the specified track's audio file as the ringtone, notification tone,
     * or alarm sound.
     */
    private void setSound(int position, int type) {

        // Checks mounted storage, a playlist, a valid index, a non-live track and, for ringtones,
        // phone capability, each failure showing its own toast; when all pass, SetRingtoneService
        // receives the item, the playlist folder and the RingtoneManager type.
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs a phone.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_TYPE", type);
                            // The outcome is broadcast back and handled by SetRingtoneReceiver.
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName(type)),
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Return the display name of a ringtone type.
	 */
	private String typeName(int type) {
		// Maps a RingtoneManager type to its display string for the error toasts.
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				// Any value other than the three RingtoneManager types throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Set the repeat mode of the audio service and the current playlist,
	 * update the indicator and save the mode. Show a toast with the
	 * message if not null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// Keep the audio service in sync
		if (audioService != null) {
			// The service, the playlist and the indicator are updated together so the next track
			// choice follows the new mode.
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save the preferred repeat mode
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// Saved under REPEAT_MODE, where savedRepeatMode reads it.
				editor.commit();
			}
		}

		// Show the status message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Draws the repeat indicator: OFF shows the repeat icon in the icon colour, ONE_TRACK the
	 * repeat-one icon in the accent colour, ALL_TRACKS the repeat icon in the accent colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

		// Update the indicator
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			boolean useColor = true;
			int color = iconColor;
			// For the three known modes the chosen colour is applied after the switch with SRC_IN.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					useColor = false;
					color = iconColor;
			}
			if (useColor) {
				indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Show a toast to the user with the specified text message.
	 */
	private void showToast(String message) {
		// One Toast is reused, so rapid mode changes replace its text instead of queueing a toast
		// per tap.
		if (message != null && message.length() > 0) {
			// The toast is created lazily with empty text on first use.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Set the shuffle mode of the current playlist and of the audio
	 * service's playlist, update the indicator and save the mode. Show a
	 * toast with the message if not null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// Turning shuffle on reshuffles this list, so a new order is drawn each time.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching back to SEQUENTIAL only changes the mode and leaves any previous order
				// in place.
				currentPlaylist.shuffle();
			}
		}

		// Keep the audio service in sync
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Copy the shuffle order of the current playlist if its size
				// fits, otherwise shuffle the service's playlist on its own
				if (currentPlaylist == null
						|| currentPlaylist.shuffleOrder == null
						|| (audioServicePlaylist.items != null
						&& audioServicePlaylist.items.size() != 0
						&& currentPlaylist.shuffleOrder.size() != audioServicePlaylist.items.size())) {
					// The service's list is shuffled on its own when there is no current list or
					// order, or when the order's length differs from its item count. Example: an
					// order of 10 entries and a service list of 12 items.
					audioServicePlaylist.shuffle();
				} else {
					// A copy of the order is given, so the two lists do not share one list object.
					audioServicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the preferred shuffle mode
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the status message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the shuffle indicator icon for the specified shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Draws the shuffle indicator; SEQUENTIAL resets the shuffle icon in the icon colour,
		// SHUFFLE keeps the icon and uses the accent colour.
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			boolean needColor = true;
			int color = iconColor;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				// The drawable is not reset here, only recoloured.
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					needColor = false;
					break;
			}
			if (needColor) {
				indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Show the pause button while the current playlist is playing,
	 * otherwise show the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service is playing this list, the play button
		// otherwise, so exactly one of them is visible. Example: playing another list shows play.
		boolean isActive = (isPlaying && isPlaylistActive());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The time and title setters look their view up lazily, since onStop and playTrack clear some
	 * cached views.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the text is remembered even when no title
	 * view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Plays one track of this list: sets the current index, hands the list to the service with
	 * errors and resume cleared, and sends a play intent with the position.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			// The index is set first so the service receives a list that already points at the new
			// track.
			currentPlaylist.setCurrentIndex(position);
		}
		AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
		AudioItem playItem = null;
		if (adapter != null) {
			// Nothing is sent when the adapter has no item at the position or no service is bound.
			playItem = adapter.getItem(position);
		}
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.errorCount = 0;
			audioService.setResumeRequested(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(playIntent);
			// The title view is looked up again the next time a title is set.
			titleView = null;
			// An unbound service is bound with the play intent; when bound, the controls are
			// refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Shows the refresh spinner on the toolbar item; without the item yet, progressWhenReady is
	 * set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean waitForAction;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			waitForAction = false;
		} else {
			// Start once the refresh action exists
			waitForAction = true;
		}
		// The flag is true only while the spinner waits for the menu item.
		progressWhenReady = waitForAction;
	}

	/**
	 * Clears both the spinner and any pending request to start it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Rebuilds the player bar from the service. With the service playing this list the seek bar is
	 * enabled with the track's duration and position and progress updates start; otherwise
	 * everything resets to 0:00 and the no_track title.
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up on every refresh, since onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's maximum is the track duration, so progress values are positions in
					// the same units the service reports.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached, no title was set,
					// or it shows no_track, so an error or status message already shown stays.
					if (titleView == null 
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					pos = audioService.getDuration();
					setTotalTime((pos != -1 ? TimeFormatter.format(pos) : "0:00"));
					// Updates start only while playing; a paused track keeps its static position.
					if (audioService.isPlaying()) {
						// Kick off the update since we know the total running time
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this list; the time label
				// follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar view, int progress, boolean fromUser) { 
						// Programmatic progress changes are ignored, which keeps the progress
						// updater from seeking the service.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar view) {}
					@Override
					public void onStopTrackingTouch(SeekBar view) {}
				});

				// Set up play/ pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The bar is disabled so the user cannot seek a track this screen is not playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				String time = "0:00";
				setCurrentTime(time);
				setTotalTime(time);

				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts the paused-time blink.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the blink and leaves the time visible; nothing happens until the time view has been
	 * looked up.
	 */
	private void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Save the current playlist to persistent storage.
	 */
	private void savePlaylist() {
		// Asks the playlist manager to write the current list to the activity's playlist file.
		Intent managerIntent = new Intent("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483.PlaylistManager.action.SAVE",
				null, this, Audio46483_PlaylistManager.class);
		managerIntent.putExtra("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
				"Audio46483_playlist.json");
		// The manager reads the list from its static current-playlist slot, so it is set before
		// the SAVE intent is sent.
		Audio46483_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(managerIntent);
	}

	/**
	 * Fill the track info fields from the item and the stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Fills the dialog fields for an item, adding stream status when real metadata is given;
		// artist, album and year are emptied in every case.
		String allInfo;
		// Metadata counts as present unless it is null or the shared empty() instance, compared by
		// identity.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String ls = System.getProperty("line.separator");
			// A known song title goes under the item title after two line separators, e.g. "Radio
			// X", blank line, "Song".
			trackInfoTitle = (metadata.getSongTitle().length() > 0
				? item.title + ls + ls + metadata.getSongTitle()
				: item.title);
			// A non-zero streamStatus reads as online; listener counts and bitrate follow on
			// separate lines.
			allInfo = getString((metadata.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				+ ls + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ ls + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ ls + getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ ls + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			allInfo = "";
		}
		trackInfoShoutcast = allInfo;
		// Stream items carry no tags, so these fields are emptied to hide their sections in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state, then posts the switch from the progress dialog to the filled info
	 * dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			// Posted so the dialogs change on the handler's thread whichever thread the metadata
			// callback ran on.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
}
