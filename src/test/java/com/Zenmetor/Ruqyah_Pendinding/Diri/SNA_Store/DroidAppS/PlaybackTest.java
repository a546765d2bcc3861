/*
 * Drives playback through the launched screen and checks the audio service and the player bar
 * together. tap and click act and then run the host, so service broadcasts reach the screen.
 * player folds the service state, the current index and the visible play or pause control into one
 * string such as "Playing 1 pause". Time moves only through idleFor, and every track lasts
 * TRACK_MILLIS, so the end of a track is reached by idling just past 2000 ms.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AppHost host;
	private Audio46483 screen;
	private AudioService service;

	@Before
	public void setUp() {
		host = new AppHost();
		screen = host.launch().get();
		service = host.service(AudioService.class);
	}

	private void tap(int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	/** The service's state and track, and which of play and pause the player bar shows. */
	private String player() {
		// Both controls are checked, so a bar showing both or neither would give an unexpected
		// string.
		return service.getState() + " " + service.getPlaylist().getCurrentIndex()
				+ (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " play" : "")
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : "");
	}

	@Test
	public void tappingARowPlaysIt() {
		tap(1);

		assertEquals("Playing 1 pause", player());
		assertEquals("Track 2", text(R.id.track_title));
		// The 2000 ms duration shows as 0:02 and becomes the seek bar's maximum.
		assertEquals("0:02", text(R.id.time_total));
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
		host.idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(bar.getProgress() >= 1000);
	}

	@Test
	public void pauseAndPlayWithTheTimeBlinkingWhilePaused() {
		tap(0);
		host.idleFor(500);
		click(R.id.pause);

		assertEquals("Paused 0 play", player());
		int at = service.getPosition();
		View time = screen.findViewById(R.id.time_current);
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			host.idleFor(500);
			shown.add(time.getVisibility());
		}
		// While paused, the current time alternates every 500 ms, hidden first, and the position
		// does not move.
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), shown);
		assertEquals(at, service.getPosition());

		click(R.id.play);
		assertEquals("Playing 0 pause", player());
		assertEquals(View.VISIBLE, time.getVisibility());
		host.idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void previousAndNextWhilePlayingThenStop() {
		tap(1);
		click(R.id.next);
		assertEquals("Playing 2 pause", player());
		assertEquals("Track 3", text(R.id.track_title));
		click(R.id.prev);
		// From index 2, two prev clicks go back to index 0, and playback continues.
		click(R.id.prev);
		assertEquals("Playing 0 pause", player());
		assertEquals("Track 1", text(R.id.track_title));

		host.idleFor(1000);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertEquals("Stopped 0 play", player());
		// Stop resets the shown time to 0:00 and the seek bar to 0.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar)screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		final List<Integer> seeks = new ArrayList<>();
		IntentFilter filter = new IntentFilter(AppHost.PKG + ".broadcast.POSITION_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seeks.add(intent.getIntExtra(AppHost.PKG + ".extra.SEEK_POSITION", -1));
			}
		}, filter);
		tap(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();

		// A change made from code (300, fromUser false) sends nothing. A user change to 1500 sends
		// one POSITION_CHANGED and moves the service to 1500 ms, shown as 0:01.
		drag.onProgressChanged(bar, 300, false);
		drag.onProgressChanged(bar, 1500, true);
		host.run();
		assertEquals(Collections.singletonList(1500), seeks);
		assertEquals(1500, service.getPosition());
		assertEquals(1500, bar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
	}

	private String afterTheEnd(int row) {
		tap(row);
		// Idling 100 ms past the track length makes sure the completion has fired.
		host.idleFor(AppHost.TRACK_MILLIS + 100);
		return player();
	}

	@Test
	public void theEndOfATrackFollowsRepeatAndShuffle() {
		// With repeat off, track 0 ends into track 1, and the last track stops. Repeat one replays
		// track 1. Repeat all wraps from track 2 to track 0.
		assertEquals("Playing 1 pause", afterTheEnd(0));
		assertEquals("Stopped 2 play", afterTheEnd(2));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("Playing 1 pause", afterTheEnd(1));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("Playing 0 pause", afterTheEnd(2));

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// Under shuffle, the next track follows the playlist's shuffleOrder, and the last entry in
		// that order stops playback.
		List<Integer> order = service.getPlaylist().shuffleOrder;
		assertEquals("Playing " + order.get(1) + " pause", afterTheEnd(order.get(0)));
		assertEquals("Stopped " + order.get(2) + " play", afterTheEnd(order.get(2)));
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsAnError() {
		List<AudioItem> items = service.getPlaylist().items;
		// Row 0 becomes an asset with no file behind it, and row 1 becomes a URL registered with
		// the host to fail when opened.
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = "missing.wav";
		b.title = "Lost";
		items.set(0, b.build());
		b.uri = "http://127.0.0.1:9/none.mp3";
		b.title = "Gone";
		b.type = AudioItem.Type.URL;
		items.set(1, b.build());
		host.fail(b.uri);

		tap(0);
		assertEquals("Stopped 0 play", player());
		assertEquals(screen.getString(R.string.audio_unable_to_play, "Lost"), text(R.id.track_title));
		tap(1);
		assertEquals("Stopped 1 play", player());
		assertEquals(screen.getString(R.string.audio_unable_to_play, "Gone"), text(R.id.track_title));
		assertEquals(1, service.errorCount);
	}
}
