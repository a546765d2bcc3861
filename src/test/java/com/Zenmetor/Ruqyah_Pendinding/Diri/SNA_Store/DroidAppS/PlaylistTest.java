/*
 * Tests the playlist manager service, the main screen's use of it, and the Playlist model, all
 * under Robolectric. Each test drives a fresh AppHost by delivering intents or launching the
 * screen, lets the queued work finish with host.run(), and then checks two things through
 * expect(): the status stored for the app, and the exact order of local broadcasts caught by the
 * receiver set up in setUp. The got list is state shared by the receiver and the tests: it keeps
 * growing until expect clears it, so a test clears it before any step whose broadcasts it wants to
 * check alone. The last tests call Playlist navigation, JSON persistence and identity directly,
 * without the service.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import static com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.Audio46483_PlaylistManager.*;
import static com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * One file name serves both the screen's own saves and the tests that write or corrupt the
	 * file directly, so both always look at the same file.
	 */
	private static final String FILE = "Audio46483_playlist.json";
	/**
	 * Milliseconds in a day; the age tests use halves, quarters and doubles of it.
	 */
	private static final long DAY = 86400000L;
	private AppHost host;
	/**
	 * Each entry is the last dot-separated part of a broadcast action, plus a space and the status
	 * extra when there is one, for example "PLAYLIST_NOT_LOADED NOT_FOUND".
	 */
	private final List<String> got = new ArrayList<>();

	/** A new host, as on a fresh start of the app, with the manager's broadcasts recorded. */
	@Before
	public void setUp() {
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		// These are the five broadcast suffixes the manager can send; the full action is the
		// package prefix, then "broadcast.", then the suffix.
		for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" "))
			filter.addAction(getPackagePrefix() + "broadcast." + a);
		// An intent filter rejects any intent whose categories it does not list, so adding the
		// default category lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				String a = i.getAction();
				// For example, an action ending in ".broadcast.PLAYLIST_NOT_LOADED" with status
				// NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
				got.add(a.substring(a.lastIndexOf('.') + 1) + (i.hasExtra(EXTRA_STATUS) ? " " + i.getStringExtra(EXTRA_STATUS) : ""));
			}
		}, filter);
	}

	/**
	 * Runs pending work before comparing, otherwise the broadcasts of an intent just delivered
	 * would not have arrived yet; clearing afterwards means the next call sees only new
	 * broadcasts.
	 */
	private void expect(PlaylistStatus status, String... broadcasts) {
		host.run();
		assertEquals(status, readStatus(host.app));
		assertEquals(Arrays.asList(broadcasts), got);
		got.clear();
	}

	private Intent intent(String action) {
		// Builds an explicit intent aimed at the manager class, with the action written as the
		// prefix, then "action.", then the name.
		return new Intent(getPackagePrefix() + "action." + action, null, host.app, Audio46483_PlaylistManager.class);
	}

	private Intent load(long maxAge) {
		return intent("LOAD").putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
	}

	private Intent expand() {
		// Passes the resource ids of four parallel arrays; the expanded list takes its tracks from
		// these arrays.
		return intent("EXPAND").putExtra(EXTRA_FILES_RES_ID, R.array.Audio46483_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio46483_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio46483_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio46483_track_types);
	}

	private static Playlist playlist(String id, int size) {
		// The builder gets a null context here, and its items are default AudioItems, so only the
		// id and the item count vary.
		Playlist.Builder b = new Playlist.Builder(null);
		b.id = id;
		b.items = new ArrayList<>();
		while (b.items.size() < size)
			b.items.add(new AudioItem.Builder().build());
		return b.build();
	}

	private void clickMenu(Audio46483 screen, int... ids) {
		for (int id : ids)
			shadowOf(screen).clickMenuItem(id);
	}

	private static Playlist shown(Audio46483 screen) {
		// The screen and its recycler adapter must hold the very same Playlist instance; the
		// assertSame catches a list view that has drifted from the screen's model.
		Playlist p = ReflectionHelpers.getField(screen, "currentPlaylist");
		assertSame(p, ReflectionHelpers.getField(((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter(), "playlist"));
		return p;
	}

	@Test
	public void firstStartExpandsAndSavesTheList() {
		Audio46483 screen = host.launch().get();

		// On a first start no file exists yet, so the load reports NOT_FOUND, the list is expanded
		// from resources, and the result is saved.
		expect(SAVED, "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(3, shown(screen).size());
		assertEquals("Track 3", shown(screen).getItem(2).title);
	}

	@Test
	public void nextStartLoadsTheSavedListWithItsTrackAndModes() throws Exception {
		ActivityController<Audio46483> first = host.launch();
		// Repeat and shuffle are set through the menu before saving, so that the reload can be
		// checked against them.
		clickMenu(first.get(), R.id.repeat_mode_all, R.id.shuffle_mode_on);
		Playlist saved = shown(first.get());
		saved.setCurrentIndex(2);
		// Drops the broadcasts from the launch, so that only the explicit SAVE is compared.
		got.clear();
		host.deliver(intent("SAVE").putExtra(EXTRA_FILENAME, FILE));
		expect(SAVED, "PLAYLIST_SAVED");
		first.pause().stop().destroy();

		// Calling setUp again builds a new host and receiver, which acts like a restart of the app
		// over the same saved file.
		setUp();
		Playlist p = shown(host.launch().get());
		// Once a saved file is loaded, no expand happens; the loaded list is simply saved again.
		expect(SAVED, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
		assertEquals(saved.items, p.items);
		assertEquals("2 ALL_TRACKS SHUFFLE", p.getCurrentIndex() + " " + p.repeatMode + " " + p.shuffleMode);
		assertEquals(saved.shuffleOrder, p.shuffleOrder);
	}

	@Test
	public void refreshExpandsAgainWithProgressShown() throws Exception {
		ActivityController<Audio46483> started = host.launch();
		Audio46483 screen = started.get();
		Playlist before = shown(screen);
		// The options menu has to be built, and the work it starts has to finish, before the
		// refresh item can be looked up and got can be cleared.
		screen.invalidateOptionsMenu();
		host.run();
		got.clear();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

		clickMenu(screen, R.id.refresh);
		// While the refresh runs, the item shows an action view as its progress indicator; the
		// view is removed once the save broadcast has arrived.
		assertNotNull(refresh.getActionView());
		expect(SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertNull(refresh.getActionView());
		assertNotSame(before, shown(screen));

		// the player keeps up with an expand that the stopped screen does not hear
		AudioService player = host.service(AudioService.class);
		Playlist playing = player.getPlaylist();
		// The screen is stopped before the expand is delivered, so any change in the player's
		// playlist comes from the player alone.
		started.pause().stop();
		host.deliver(expand());
		host.run();
		assertNotSame(playing, player.getPlaylist());
		assertEquals(3, player.getPlaylist().size());
	}

	/** The screen reading Audio46483_playlist_expandable as false. */
	public static class FixedList extends Audio46483 {
		private Resources res;

		@Override
		public Resources getResources() {
			// The wrapping Resources object is built once and cached in res, so every lookup goes
			// through the same override.
			if (res == null) {
				Resources r = super.getResources();
				res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						// Reports false only for the expandable flag; every other boolean comes
						// from the real resources.
						return id != R.bool.Audio46483_playlist_expandable && super.getBoolean(id);
					}
				};
			}
			return res;
		}
	}

	@Test
	public void notExpandableScreenBuildsTheListItself() {
		Audio46483 screen = Robolectric.buildActivity(FixedList.class).setup().get();
		screen.invalidateOptionsMenu();
		host.run();

		// UNKNOWN with no broadcasts shows the manager was never asked to do anything: this screen
		// builds its list without loading, expanding or saving.
		expect(UNKNOWN);
		Playlist p = shown(screen);
		assertEquals(Arrays.asList("track1.wav", "Track 2", "A short placeholder tone."),
				Arrays.asList(p.getUri(0), p.getItem(1).title, p.getItem(2).description));
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertFalse(screen.getFileStreamPath(FILE).exists());
	}

	/** Writes the playlist file as saved millis ago. */
	private void savedAgo(long millis) throws Exception {
		new Playlist.Persister(playlist("p", 2)).save(host.app, FILE);
		String json = new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), "UTF-8");
		// Rewrites the first savedTimeMillis number to now minus millis; a negative millis puts
		// the stamp in the future, so savedAgo(-DAY / 2) dates the file half a day ahead.
		write(json.replaceFirst("\"savedTimeMillis\":\\d+", "\"savedTimeMillis\":" + (System.currentTimeMillis() - millis)));
	}

	private void write(String text) throws Exception {
		Files.write(host.app.getFileStreamPath(FILE).toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void loadAnswersByFileAndAge() throws Exception {
		host.deliver(load(DAY));
		expect(NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");

		// The file is half a day old: it counts as FRESH for a one-day limit and as STALE for a
		// quarter-day limit.
		savedAgo(DAY / 2);
		host.deliver(load(DAY));
		expect(FRESH, "PLAYLIST_LOADED");
		host.deliver(load(DAY / 4));
		expect(STALE, "PLAYLIST_NOT_LOADED STALE");
		savedAgo(2 * DAY);
		// With no max-age extra, the two-day-old file is still reported STALE.
		host.deliver(intent("LOAD").putExtra(EXTRA_FILENAME, FILE));
		expect(STALE, "PLAYLIST_NOT_LOADED STALE");
		// A max age of 0 loads the two-day-old file as FRESH, so zero turns the age check off.
		host.deliver(load(0));
		expect(FRESH, "PLAYLIST_LOADED");
		// A save time in the future counts as STALE even though it lies within the one-day limit.
		savedAgo(-DAY / 2);
		host.deliver(load(DAY));
		expect(STALE, "PLAYLIST_NOT_LOADED STALE");

		// Truncated JSON makes loading fail, which is reported through PLAYLIST_NOT_LOADED with
		// ERROR_LOADING.
		write("{\"items\":");
		host.deliver(load(0));
		expect(ERROR_LOADING, "PLAYLIST_NOT_LOADED ERROR_LOADING");
		// A LOAD with no file name sends the generic ERROR broadcast instead of
		// PLAYLIST_NOT_LOADED.
		host.deliver(intent("LOAD"));
		expect(ERROR_LOADING, "ERROR ERROR_LOADING");
	}

	@Test
	public void saveAndExpand() throws Exception {
		// Expanding needs a current playlist; with none, ERROR_EXPANDING is reported.
		setCurrentPlaylist(null);
		host.deliver(expand());
		expect(ERROR_EXPANDING, "ERROR ERROR_EXPANDING");

		setCurrentPlaylist(playlist("p", 0));
		host.deliver(expand().putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		expect(SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		Playlist expanded = getCurrentPlaylist();
		// The expand keeps the existing id "p" and fills in the three tracks from the resource
		// arrays.
		assertEquals("p", expanded.playlistId);
		assertEquals(3, expanded.size());
		assertEquals("track3.wav", expanded.getUri(2));
		assertTrue(host.app.getFileStreamPath(FILE).exists());

		// Deleting the file proves that the SAVE below writes it again; a SAVE with no file name
		// fails with ERROR_SAVING.
		host.app.deleteFile(FILE);
		host.deliver(intent("SAVE").putExtra(EXTRA_FILENAME, FILE));
		expect(SAVED, "PLAYLIST_SAVED");
		assertTrue(host.app.getFileStreamPath(FILE).exists());
		host.deliver(intent("SAVE"));
		expect(ERROR_SAVING, "ERROR ERROR_SAVING");
	}

	/** Cancels while the intent waits for the worker. */
	private void cancelAfter(Intent intent) throws Exception {
		// Calls onStartCommand directly with flags 0 and start id 1, then sends CANCEL through the
		// host.
		host.service(Audio46483_PlaylistManager.class).onStartCommand(intent, 0, 1);
		host.deliver(intent("CANCEL"));
	}

	@Test
	public void cancelStopsALoadOrAnExpand() throws Exception {
		// A valid file is written first, so the load would succeed if it were not cancelled.
		new Playlist.Persister(playlist("p", 2)).save(host.app, FILE);
		cancelAfter(load(0));
		expect(CANCELLED_LOADING, "ERROR CANCELLED_LOADING");

		setUp();
		// An expand needs a current playlist, so an empty one is set; setUp has already replaced
		// the host and cleared got.
		setCurrentPlaylist(playlist("p", 0));
		cancelAfter(expand());
		expect(CANCELLED_EXPANDING, "ERROR CANCELLED_EXPANDING");
	}

	@Test
	public void prevAndNextButtonsMoveTheCurrentTrack() {
		Audio46483 screen = host.launch().get();
		// With repeat off, next stops at the last index 2 and previous stops at the first index 0.
		assertEquals(Arrays.asList(0, 1, 2, 2, 1, 0, 0), presses(screen, "NNNNPPP"));
		clickMenu(screen, R.id.repeat_mode_all);
		// With repeat all, previous from 0 wraps to 2 and next from 2 wraps to 0.
		assertEquals(Arrays.asList(2, 0), presses(screen, "PN"));
		clickMenu(screen, R.id.shuffle_mode_on);
		List<Integer> order = shown(screen).shuffleOrder;
		int at = order.indexOf(0);
		// In shuffle mode, next follows shuffleOrder from the position of track 0 and wraps modulo
		// 3; for an order of [2, 0, 1], at is 1 and the expected presses are 1, 2, 0.
		assertEquals(Arrays.asList(order.get((at + 1) % 3), order.get((at + 2) % 3), order.get(at)), presses(screen, "NNN"));
	}

	private List<Integer> presses(Audio46483 screen, String keys) {
		List<Integer> at = new ArrayList<>();
		for (char c : keys.toCharArray()) {
			screen.findViewById(c == 'N' ? R.id.next : R.id.prev).performClick();
			// Each click is followed by running queued work, so the index read afterwards reflects
			// that press.
			host.run();
			at.add(shown(screen).getCurrentIndex());
		}
		return at;
	}

	@Test
	public void jsonRoundTripKeepsEveryField() throws Exception {
		Playlist.Builder b = new Playlist.Builder(null);
		for (String f : "id name label folder dirPath audioExtension imageBasename albumName artistName".split(" "))
			ReflectionHelpers.setField(b, f, f + "!");
		b.timestamp = 42L;
		b.updateMode = Playlist.UpdateMode.MANUAL;
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		AudioItem.Builder ib = new AudioItem.Builder();
		for (String f : "uri title description album artist year".split(" "))
			ReflectionHelpers.setField(ib, f, f + "!");
		ib.type = AudioItem.Type.LIVE_STREAM;
		b.items = Arrays.asList(ib.build(), new AudioItem.Builder().build());
		Playlist p = b.build();
		p.shuffleOrder = Arrays.asList(1, 0);
		p.setCurrentIndex(1);
		p.playerState = AudioService.State.Paused;
		// Separate persisters are used, so every value the loader checks comes from the file and
		// not from objects held in memory.
		Playlist.Persister saver = new Playlist.Persister(p), loader = new Playlist.Persister();
		saver.save(host.app, FILE);
		loader.load(host.app, FILE);

		assertEquals(saver.savedTimeMillis, loader.savedTimeMillis);
		Playlist q = new Playlist(loader, host.app);
		// These are the Playlist field names; the builder's id is stored as playlistId.
		for (String f : ("playlistId name label folder dirPath audioExtension imageBasename albumName artistName updateMode"
				+ " shuffleMode repeatMode timestamp items shuffleOrder playerState currentIndex").split(" "))
			assertEquals(f, (Object)ReflectionHelpers.getField(p, f), ReflectionHelpers.getField(q, f));
	}

	@Test
	public void nextPreviousAndShuffleOrder() {
		Playlist p = playlist("p", 3);
		// On an empty playlist, next returns -1.
		assertEquals(-1, playlist("e", 0).next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.previous());
		p.setCurrentIndex(-1);
		// With repeat off, next past the last track returns -1, but the current index stays at 2.
		assertEquals(Arrays.asList(0, 1, 2, -1), steps(p, "NNNN"));
		assertEquals(2, p.getCurrentIndex());
		assertEquals(Arrays.asList(1, 0, -1), steps(p, "PPP"));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, a completed track repeats (C gives 0, and later 1), a manual next still
		// moves on, and next past the end gives -1.
		assertEquals(Arrays.asList(0, 1, 1, 2, -1), steps(p, "CNCNN"));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, starting from 2, next wraps to 0, previous wraps back to 2, and
		// completion wraps to 0 again.
		assertEquals(Arrays.asList(0, 2, 0), steps(p, "NPC"));

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		List<Integer> order = new ArrayList<>(p.shuffleOrder);
		Collections.sort(order);
		// Sorting a copy shows the shuffle order is a permutation of 0 to 2.
		assertEquals(Arrays.asList(0, 1, 2), order);
		order = p.shuffleOrder;
		p.setCurrentIndex(-1);
		p.repeatMode = Playlist.RepeatMode.OFF;
		// Shuffle with repeat off walks the order and gives -1 at its end; previous then gives
		// order[1], because the index stayed on order[2].
		assertEquals(Arrays.asList(order.get(0), order.get(1), order.get(2), -1, order.get(1)), steps(p, "NNNNP"));
	}

	private static List<Integer> steps(Playlist p, String keys) {
		List<Integer> at = new ArrayList<>();
		for (char c : keys.toCharArray())
			at.add(c == 'P' ? p.previous() : p.next(c == 'C' ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL));
		return at;
	}

	@Test
	public void isSamePlaylistComparesIds() {
		Playlist p = playlist("p", 1);
		assertTrue(p.isSamePlaylist(p));
		// Playlists count as the same when their ids are equal, whatever their items.
		assertTrue(p.isSamePlaylist(playlist("p", 0)));
		assertFalse(p.isSamePlaylist(playlist("q", 1)));
		assertFalse(p.isSamePlaylist(null));
		Playlist noId = playlist(null, 1);
		// A playlist with a null id counts as the same only as itself, never as another playlist
		// that also has a null id.
		assertTrue(noId.isSamePlaylist(noId));
		assertFalse(noId.isSamePlaylist(playlist(null, 1)));
	}
}
