/*
 * Exercises the screen through AppHost in Robolectric. Each test launches a fresh host and screen,
 * acts through views, menu items and context items, then checks texts, tints, toasts, menu check
 * marks, share intents and the audio service's modes. savePlaylist writes a playlist ahead of
 * launch into the file the screen uses, so launch shows those items instead. controller keeps the
 * last launched screen, so the after-hook can tear it down. assertChecked rebuilds the options
 * menu before reading it, so the check marks reflect the current modes.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * ACCENT is the tint expected on an active control and on the track title; ICON is the tint
	 * expected on an inactive control.
	 */
	private static final int ACCENT = Color.WHITE, ICON = 0x8AFFFFFF;
	private AppHost host;
	private ActivityController<Audio46483> controller;

	@After
	public void closeScreen() {
		// The support library's broadcast manager outlives a test: unregister the screen
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void opensWithTitleTracksAndPlayerAtRest() {
		Audio46483 screen = launch();

		assertEquals("Audio", screen.getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertTint(ACCENT, screen.findViewById(R.id.play));
		assertTint(ICON, screen.findViewById(R.id.indicator_shuffle));
		assertEquals(ACCENT, ((TextView)screen.findViewById(R.id.track_title)).getCurrentTextColor());
		// The playlist file exists after a plain launch, even though this test never saved one.
		assertTrue(screen.getFileStreamPath("Audio46483_playlist.json").exists());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorAndMenuAreKeptForTheNextStart() {
		Audio46483 screen = launch();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertTint(ACCENT, screen.findViewById(R.id.indicator_shuffle));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertTint(ACCENT, screen.findViewById(R.id.indicator_repeat));
		assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);

		// Tearing the first screen down and launching again with a new host shows that the modes
		// come back from stored state, not from the old screen.
		controller.pause().stop().destroy();
		screen = launch();
		assertTint(ACCENT, screen.findViewById(R.id.indicator_shuffle));
		assertTint(ACCENT, screen.findViewById(R.id.indicator_repeat));
		assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);
		// The restored repeat mode reaches the service as well as the indicator and the menu.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());

		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertTint(ICON, screen.findViewById(R.id.indicator_shuffle));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertTint(ICON, screen.findViewById(R.id.indicator_repeat));
		assertChecked(screen, R.id.shuffle_mode_off, R.id.repeat_mode_off);
	}

	@Test
	public void shareTellsTheCurrentTrackOrTheAppAndGotoAnswers() {
		Audio46483 screen = launch();
		shadowOf(screen).clickMenuItem(R.id.share);
		// Before anything has played, the share text names the app.
		assertEquals("Listening to Ruqyah Audio", shared());

		row(screen, 1).performClick();
		// run lets the service start the tapped second track and report back to the screen.
		host.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Track 2", shared());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		// After stop, the share text still names the last track played.
		assertEquals("Listening to Track 2", shared());

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Go-to-current answers with a toast, because nothing is playing after stop.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreationKeepsListScrollAndTitle() throws Exception {
		List<AudioItem> items = new ArrayList<>();
		// Thirty rows give the list enough length that position 20 can become the first fully
		// visible row.
		for (int i = 0; i < 30; i++) {
			items.add(item(AudioItem.Type.ASSET, "track1.wav", "Song " + i, null, null, null));
		}
		savePlaylist(null, null, items);
		Audio46483 screen = launch();
		// Playing row 0 sets the title to "Song 0", which must survive the recreation.
		row(screen, 0).performClick();
		host.run();
		RecyclerView list = screen.findViewById(R.id.recycler);
		((LinearLayoutManager)list.getLayoutManager()).scrollToPositionWithOffset(20, 0);
		host.run();

		// recreate destroys and rebuilds the activity under the same controller, so controller.get
		// returns the new screen.
		controller.recreate();
		host.run();
		screen = controller.get();
		list = screen.findViewById(R.id.recycler);
		assertEquals(30, list.getAdapter().getItemCount());
		assertEquals(20, ((LinearLayoutManager)list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		assertEquals("Song 0", text(screen, R.id.track_title));
	}

	@Test
	public void describeItemJoinsTitleAlbumArtistYearAndUrl() throws Exception {
		// Each expected text matches the item at the same index. Non-null album, artist and year
		// are joined in that order inside parentheses. The HTTPS URI (whatever its letter case) is
		// appended, but the file URI at index 6 is not. The empty title at index 7 leaves only the
		// URI.
		AudioItem.Type asset = AudioItem.Type.ASSET, url = AudioItem.Type.URL;
		List<AudioItem> items = new ArrayList<>();
		items.add(item(asset, "a.wav", "T", "A", "R", "Y"));
		items.add(item(asset, "a.wav", "T", "A", null, "Y"));
		items.add(item(asset, "a.wav", "T", "A", "R", null));
		items.add(item(asset, "a.wav", "T", null, "R", "Y"));
		items.add(item(asset, "a.wav", "T", null, null, "Y"));
		items.add(item(url, "HTTPS://x.org/s.mp3", "T", null, "R", null));
		items.add(item(url, "file:///s.mp3", "T", null, null, null));
		items.add(item(url, "http://x.org/b.mp3", "", "A", null, null));
		String[] expected = {"T (A, R, Y)", "T (A, Y)", "T (A, R)", "T (R, Y)", "T (Y)", "T (R) HTTPS://x.org/s.mp3",
				"T", "http://x.org/b.mp3"};
		savePlaylist(null, null, items);
		Audio46483 screen = launch();
		for (int i = 0; i < expected.length; i++) {
			// The item id selects the row and group 4 selects sharing; this follows from the texts
			// the loop expects.
			RoboMenuItem share = new RoboMenuItem(i);
			share.setGroupId(4);
			screen.onContextItemSelected(share);
			assertEquals("Listening to " + expected[i], shared());
		}
	}

	@Test
	public void repeatIndicatorCyclesOffOneAllOff() {
		Audio46483 screen = launch();
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		int[] tints = {ACCENT, ACCENT, ICON};
		// Three clicks step OFF to ONE_TRACK to ALL_TRACKS to OFF. The last step shows the plain
		// repeat icon again, but in the inactive tint.
		for (int i = 0; i < 3; i++) {
			repeat.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], host.service(AudioService.class).getRepeatMode());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertTint(tints[i], repeat);
		}
	}

	@Test
	public void savedModesWinOverTheLoadedPlaylistsOwn() throws Exception {
		// The stored preference says ONE_TRACK, while the saved playlist asks for ALL_TRACKS and
		// SHUFFLE.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppHost.PKG + ".AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").commit();
		List<AudioItem> items = new ArrayList<>();
		items.add(item(AudioItem.Type.ASSET, "track1.wav", "Song", null, null, null));
		savePlaylist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, items);
		Audio46483 screen = launch();
		// Repeat comes from the preference, and shuffle stays SEQUENTIAL, so neither of the
		// playlist's own modes is used here.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());
		assertChecked(screen, R.id.repeat_mode_single, R.id.shuffle_mode_off);
	}

	@Test
	public void timeFormatterShowsMinutesAndHours() {
		// Milliseconds are cut to whole seconds (999 gives 0:00, 59999 gives 0:59). Below an hour,
		// minutes have no leading zero. From 3600000 on, hours appear with two-digit minutes:
		// 43384000 is 12 h, 3 min and 4 s, which gives 12:03:04.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("10:05", TimeFormatter.format(605000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("12:03:04", TimeFormatter.format(43384000));
	}

	private Audio46483 launch() {
		// A new host per launch resets the static state, while files and preferences written
		// earlier in the test stay.
		host = new AppHost();
		controller = host.launch();
		return controller.get();
	}

	private void savePlaylist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, List<AudioItem> items) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = Audio46483.class.getName();
		builder.items = items;
		builder.repeatMode = repeat;
		builder.shuffleMode = shuffle;
		// The playlist is written under the file name the screen is shown to create, so the next
		// launch loads these items.
		new Playlist.Persister(builder.build()).save(app, "Audio46483_playlist.json");
	}

	private static AudioItem item(AudioItem.Type type, String uri, String title, String album, String artist, String year) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.type = type;
		builder.uri = uri;
		builder.title = title;
		builder.album = album;
		builder.artist = artist;
		builder.year = year;
		return builder.build();
	}

	private static View row(Audio46483 screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only rows that are laid out have a view holder, so a position off screen would give null
		// here.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Audio46483 screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private static void assertTint(int colour, View view) {
		// Expects the ImageView's filter to be an SRC_IN tint of exactly this colour.
		assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN), ((ImageView)view).getColorFilter());
	}

	private void assertChecked(Audio46483 screen, int... ids) {
		// Invalidating the menu and running the host rebuilds the menu, so its check marks reflect
		// the modes at this moment.
		screen.invalidateOptionsMenu();
		host.run();
		Menu menu = shadowOf(screen).getOptionsMenu();
		for (int id : ids) {
			assertTrue(menu.findItem(id).isChecked());
		}
	}

	private String shared() {
		// Each share starts one activity, and each call takes the next one from the queue, so
		// calls must match shares one for one.
		Intent sent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
