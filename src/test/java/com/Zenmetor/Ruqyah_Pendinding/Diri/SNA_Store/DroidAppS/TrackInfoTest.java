/*
 * Tests the track info dialog, which is managed dialog 2, and sharing from a row's context menu.
 * Before launching, tests save a playlist file whose id is the screen's class name, so the screen
 * shows exactly those items. Tag metadata comes from Robolectric's ShadowMediaMetadataRetriever;
 * for live streams it comes from a local HttpServer that serves a stream status page whose text is
 * held in page. rows() turns the five heading and text pairs into text or null, and close() shuts
 * down the activity and the server after each test.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog title joins the track title and the stream's song title with the platform line
	 * separator.
	 */
	private static final String LS = System.getProperty("line.separator");
	private AppHost host;
	private ActivityController<Audio46483> controller;
	private HttpServer server;
	/**
	 * The server handler runs on the server's own threads: it counts requests in pageHits and
	 * reads page, which is volatile so that changes made by the test are seen there.
	 */
	private final AtomicInteger pageHits = new AtomicInteger();
	private volatile String page;

	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void assetInfoShowsFilledRowsAndAnUnopenableFileItsOwnFields() throws Exception {
		// Every asset descriptor is one data source
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Tagged");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2001");
		// gone.wav is not in the assets, so its info has to fall back on the item's own fields.
		savePlaylist(item(AudioItem.Type.ASSET, "track1.wav", "Song", "About it"), item(AudioItem.Type.ASSET, "gone.wav", "Lost", null));
		Audio46483 screen = launch();

		Dialog info = info(screen, 0);
		assertEquals("Tagged", text(info, R.id.title_text));
		// The tag title replaces the item title, the artist and year rows come from the tags, and
		// the description comes from the item; album and stream rows stay hidden.
		assertEquals(Arrays.asList("Singer", null, "2001", null, "About it"), rows(info));

		info = info(screen, 1);
		assertEquals("Lost", text(info, R.id.title_text));
		// Even the description row is hidden, because this item has no description.
		assertEquals(Arrays.asList(null, null, null, null, null), rows(info));
	}

	@Test
	public void urlAndStreamInfoAndAFailedPageIsNotAskedAgain() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			pageHits.incrementAndGet();
			byte[] body = (page != null ? page.getBytes("UTF-8") : new byte[0]);
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Tag metadata is keyed by the full URL, the same string stored as the item's uri.
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_ARTIST, "Band");
		savePlaylist(item(AudioItem.Type.URL, base + "/song.mp3", "Song", null), item(AudioItem.Type.LIVE_STREAM, base + "/live", "Radio", null));
		Audio46483 screen = launch();

		Dialog info = info(screen, 0);
		assertEquals("Song", text(info, R.id.title_text));
		assertEquals(Arrays.asList("Band", null, null, null, null), rows(info));

		page = "<html><body>12,1,30,100,9,128,Artist - Tune, live</body></html>";
		info = info(screen, 1);
		assertEquals("Radio" + LS + LS + "Artist - Tune, live", text(info, R.id.title_text));
		// The fields 12,1,30,100,9,128 are listed in the order current, status, peak, max, unique
		// and bitrate; a status of 1 shows as "Stream is online".
		assertEquals("Stream is online" + LS + "Listeners: 12 (9 unique)" + LS + "Peak listeners: 30" + LS
				+ "Max listeners: 100" + LS + "Bitrate: 128 kbps", rows(info).get(3));

		page = null;
		// After one failed fetch the page is not asked for again: the success and the failure give
		// exactly two hits, and the two later opens add none.
		for (int i = 0; i < 2; i++) {
			info = info(screen, 1);
			assertEquals("Radio", text(info, R.id.title_text));
			assertNull(rows(info).get(3));
		}
		assertEquals(2, pageHits.get());
	}

	@Test
	public void shareOnARowSendsTheListeningToText() {
		Audio46483 screen = launch();
		contextItem(screen, 2, "Share");
		Intent sent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Listening to Track 3", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void infoDialogAndARunningFetchSurviveRecreation() {
		Audio46483 screen = launch();
		contextItem(screen, 0, "Track info");
		// While the fetch is still running, a progress dialog is showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The info dialog is showing after the first recreation, and it still is after a second
		// one, by which time the description row has been filled.
		screen = recreate();
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Track 1", text(info, R.id.title_text));

		screen = recreate();
		info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("A short placeholder tone.", rows(info).get(4));
	}

	@Test
	public void streamPageParsing() {
		// The first six comma-separated numbers fill the counters in order; everything after the
		// sixth comma, including commas, is the song title.
		StreamMetadata m = StreamMetadata.parse("<html><body>12,1,30,100,9,128,A, B - C</body></html>");
		assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128),
				Arrays.asList(m.currentListeners, m.streamStatus, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
		assertEquals("A, B - C", m.getSongTitle());
		// Without html tags and with nothing after the last comma, the page still parses, with an
		// empty title.
		assertEquals("", StreamMetadata.parse("0,0,0,0,0,0,").getSongTitle());
		// Too few fields, or a field that is not a number, gives null instead of a partial result.
		assertNull(StreamMetadata.parse("<html><body>12,1,30</body></html>"));
		assertNull(StreamMetadata.parse("x,1,30,100,9,128,Song"));
		// empty() always returns the same instance, with an empty title.
		assertSame(StreamMetadata.empty(), StreamMetadata.empty());
		assertEquals("", StreamMetadata.empty().getSongTitle());
	}

	private Audio46483 launch() {
		host = new AppHost();
		controller = host.launch();
		return controller.get();
	}

	/** Robolectric's managed dialogs don't outlive re-creation: show again those that were up, as Android does. */
	private Audio46483 recreate() {
		List<Integer> showing = new ArrayList<>();
		// Only managed dialogs 2 and 3 are checked, and only those showing before recreation are
		// shown again.
		for (int id = 2; id <= 3; id++) {
			Dialog dialog = shadowOf(controller.get()).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				showing.add(id);
			}
		}
		controller.recreate();
		for (int id : showing) {
			controller.get().showDialog(id);
		}
		// Lets any fetch restarted by the recreation finish before the new screen is returned.
		host.run();
		return controller.get();
	}

	/** Track info on a row. Robolectric prepares a managed dialog only when it creates it: drop the last one first. */
	private Dialog info(Audio46483 screen, int row) {
		screen.removeDialog(2);
		contextItem(screen, row, "Track info");
		host.run();
		Dialog info = ShadowDialog.getLatestDialog();
		// The newest dialog has to be managed dialog 2 itself, not some other dialog opened on top
		// of it.
		assertSame(shadowOf(screen).getDialogById(2), info);
		assertTrue(info.isShowing());
		return info;
	}

	private static void savePlaylist(AudioItem... items) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = Audio46483.class.getName();
		builder.items = Arrays.asList(items);
		new Playlist.Persister(builder.build()).save(app, "Audio46483_playlist.json");
	}

	private static AudioItem item(AudioItem.Type type, String uri, String title, String description) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.type = type;
		builder.uri = uri;
		builder.title = title;
		builder.description = description;
		return builder.build();
	}

	private static void contextItem(Audio46483 screen, int row, String title) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries in the menu adapter are MenuItems and are matched by their title; if no
			// entry matches, the test fails and names the missing title.
			if (title.equals(((MenuItem)items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no " + title);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	/** Artist, album, year, stream and description rows: the text when shown with its heading, else null. */
	private static List<String> rows(Dialog dialog) {
		int[][] ids = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
				{R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_text}};
		List<String> rows = new ArrayList<>();
		for (int[] row : ids) {
			boolean shown = dialog.findViewById(row[1]).getVisibility() == View.VISIBLE;
			// A heading must be visible exactly when its text is visible, so a row can never show
			// one without the other.
			assertEquals(shown, dialog.findViewById(row[0]).getVisibility() == View.VISIBLE);
			rows.add(shown ? text(dialog, row[1]) : null);
		}
		return rows;
	}
}
