/*
 * Tests the audio cache service and its map against a local HTTP server on a free loopback port.
 * The server sends SIZE bytes, typed as HTML for .html paths and as audio otherwise, answers 404
 * for /missing paths, and for /slow paths pauses after the first 1000 bytes until the test
 * releases it. start builds a fresh host and records the last word of every cache and downloader
 * broadcast in heard, keeping the download notification seen at each progress event. Most tests
 * first open audio_cache.dat, then deliver intents and run the host until the services settle.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import static com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Announced length and total body size per response: 1000 bytes first, then the remaining
	 * 99000.
	 */
	private static final int SIZE = 100000;
	private static final String CACHE = "audio_cache.dat";

	private final List<String> heard = new ArrayList<>();
	/**
	 * requested opens once a slow response has begun, and release lets that response finish; each
	 * counts down only once.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	private HttpServer server;
	private AppHost host;
	private AudioCacheService service;
	private Notification progress;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				if (path.startsWith("/slow")) {
					requested.countDown();
					// Waiting is capped at 5 seconds, so a handler that is never released still
					// returns.
					release.await(5, TimeUnit.SECONDS);
				}
				out.write(new byte[SIZE - 1000]);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		start();
	}

	@After
	public void tearDown() {
		// Releasing here lets any slow handler that is still waiting finish before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	/** A fresh run: a new host and its cache service, every cache broadcast heard. */
	private void start() {
		host = new AppHost();
		service = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter(PKG + ".FileDownloader.broadcast.PROGRESS");
		for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "DELETED", "ERROR"}) {
			filter.addAction(PKG + ".AudioCache.broadcast." + event);
		}
		// An intent passes a filter only if the filter lists every category the intent carries, so
		// DEFAULT is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the last dotted segment, so an action ending in ".broadcast.SAVED" is
				// recorded as "SAVED".
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				if (intent.getAction().endsWith("PROGRESS")) {
					// Capturing the notification at each progress event keeps its last state, even
					// after the service has removed it.
					progress = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
				}
			}
		}, filter);
	}

	private NotificationManager notifications() {
		return (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action, String uri) {
		return new Intent(PKG + ".AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
	}

	/** Opens audio_cache.dat as the screen does. */
	private void open() {
		// Running the host afterwards lets the load started for audio_cache.dat finish before the
		// test goes on.
		service.setCurrentFile(CACHE, false);
		host.run();
	}

	@Test
	public void downloadsIntoTheCacheAndSavesIt() throws Exception {
		open();
		String uri = url("/song.mp3");
		host.deliver(cacheIntent("DOWNLOAD", uri));
		host.run();

		File file = new File(service.getPath(uri));
		assertEquals(service.getDirectory(), file.getParent());
		assertEquals(SIZE, file.length());
		// The progress notification's maximum equals the announced length, and its text is the
		// cached file's name, not the URI.
		assertEquals(SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(heard.contains("DOWNLOADED"));
		assertTrue(service.isDownloaded(uri));
		assertTrue(heard.contains("SAVED"));
		// Reading the file back shows that SAVED means the entry was written to disk.
		assertTrue(AudioCacheMap.read(host.app, CACHE).isDownloaded(uri));
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

		// A second download of a cached URI ends in ALREADY_IN_CACHE, leaves the item READY and
		// posts no notification.
		host.deliver(cacheIntent("DOWNLOAD", uri));
		host.run();
		assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void deletesTheDownloadedFile() throws Exception {
		open();
		String uri = url("/song.mp3");
		File file = new File(service.getPath(uri));
		// The file is made by hand and marked downloaded, so DELETE has something to remove
		// without a real download.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		service.setDownloaded(uri, true);

		host.deliver(cacheIntent("DELETE", uri));
		host.run();
		assertFalse(file.exists());
		assertTrue(heard.contains("DELETED"));
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void failedDownloadsEndInError() throws Exception {
		open();
		// A 404 and an HTML reply both end in ERROR and leave no file behind.
		for (String path : new String[] {"/missing.mp3", "/page.html"}) {
			heard.clear();
			host.deliver(cacheIntent("DOWNLOAD", url(path)));
			host.run();
			assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
			assertTrue(heard.contains("ERROR"));
			assertFalse(new File(service.getPath(url(path))).exists());
		}
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

		// With no active network, downloadIfNeeded returns false, starts no service and adds no
		// entry.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadIfNeeded(url("/song.mp3")));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertFalse(service.contains(url("/song.mp3")));
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void cancelStopsADownloadUnderWay() throws Exception {
		open();
		String uri = url("/slow.mp3");
		// Delivering the DOWNLOAD makes the cache service start the downloader, and the test
		// passes that started intent to the downloader itself as start id 1.
		host.deliver(cacheIntent("DOWNLOAD", uri));
		FileDownloader downloader = host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		// The latch opening means the first 1000 bytes were sent and the transfer is under way.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		// Cancel arrives as a second start, id 2, while the first download is still blocked.
		downloader.onStartCommand(new Intent(PKG + ".FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
		release.countDown();
		// After the server is released, idling the downloader's worker looper runs the cancelled
		// download to its end before the host settles.
		shadowOf((Looper)ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		host.run();

		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(service.isDownloaded(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		// Neither the final file nor its ".part" partial file may remain after a cancel.
		assertFalse(new File(service.getPath(uri) + ".part").exists());
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void savedCacheIsThereInTheNextRunAndMissingFileIsNotFound() throws Exception {
		open();
		service.setDownloaded("http://h/a.mp3", true);
		// The same state is saved to audio_cache.dat and to other.dat, and onDestroy then ends
		// this run's service.
		host.deliver(cacheIntent("SAVE_CACHE", null).putExtra(AudioCacheService.EXTRA_FILENAME, CACHE));
		host.run();
		assertTrue(heard.contains("SAVED"));
		host.deliver(cacheIntent("SAVE_CACHE", null).putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
		host.run();
		service.onDestroy();

		heard.clear();
		// A fresh run reopens audio_cache.dat, and the entry saved before comes back with a LOADED
		// broadcast.
		start();
		open();
		assertTrue(service.isDownloaded("http://h/a.mp3"));
		assertTrue(heard.contains("LOADED"));

		heard.clear();
		host.deliver(cacheIntent("LOAD_CACHE", null).putExtra(AudioCacheService.EXTRA_FILENAME, "missing.dat"));
		host.run();
		// A missing cache file gives exactly one ERROR and nothing else.
		assertEquals("[ERROR]", heard.toString());
		heard.clear();
		// Loading the same file twice announces LOADED both times.
		for (int i = 0; i < 2; i++) {
			host.deliver(cacheIntent("LOAD_CACHE", null).putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
			host.run();
		}
		assertEquals("[LOADED, LOADED]", heard.toString());
		assertTrue(AudioCacheService.getCacheMap("other.dat").isDownloaded("http://h/a.mp3"));
		// Asking the loader to merge and delete a file that does not exist leaves a not-found
		// marker for that name.
		host.deliver(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "gone.dat")
				.putExtra(PKG + ".extra.MERGE_AND_DELETE", true));
		host.run();
		assertTrue(AudioCacheService.hasNotFoundMarker(host.app, "gone.dat"));
	}

	@Test
	public void screenStartOpensMergesOnceAndSyncs() throws Exception {
		// Capacity 10, no eviction listener; this map plays the screen's own older cache file.
		AudioCacheMap own = new AudioCacheMap(10, null);
		own.setDownloaded("track1.wav", true);
		own.setStatus("track2.wav", CacheItem.Status.PLAYING);
		own.setStatus("track3.wav", CacheItem.Status.DOWNLOADED);
		own.write(host.app, "Audio46483_cache.dat");
		ActivityController<Audio46483> screen = host.launch();

		service = host.service(AudioCacheService.class);
		// Launch switches the service to audio_cache.dat, merges the screen's old file in, deletes
		// it and leaves a not-found marker for it.
		assertEquals(CACHE, service.currentFileName);
		assertTrue(service.contains("track1.wav"));
		assertFalse(host.app.getFileStreamPath("Audio46483_cache.dat").exists());
		assertTrue(AudioCacheService.hasNotFoundMarker(host.app, "Audio46483_cache.dat"));

		// The old file is written again with a new entry, and the restart must not merge it a
		// second time.
		own.setDownloaded("http://h/later.mp3", true);
		own.write(host.app, "Audio46483_cache.dat");
		// track3 now has a file and storage is reported mounted, so the sync on restart can find
		// it.
		File track3 = new File(service.getPath("track3.wav"));
		track3.getParentFile().mkdirs();
		assertTrue(track3.createNewFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.pause().stop().restart().resume();
		host.run();
		// After the restart, the later entry stays absent. track1, which has no file, loses its
		// downloaded flag. PLAYING becomes STOPPED. track3, whose file exists, counts as
		// downloaded.
		assertFalse(service.contains("http://h/later.mp3"));
		assertFalse(service.isDownloaded("track1.wav"));
		assertEquals(CacheItem.Status.STOPPED, service.getItem("track2.wav").status);
		assertTrue(service.isDownloaded("track3.wav"));
	}

	@Test
	public void mapEvictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
		final List<String> told = new ArrayList<>();
		// Capacity 2; the listener records the URI, the path and the deleted flag of each
		// eviction.
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> told.add(uri + " " + path + " " + deleted));
		map.setStatus("http://h/a.mp3", CacheItem.Status.READY);
		map.setDownloaded("http://h/b.mp3", true);
		File b = new File(map.getPath("http://h/b.mp3"));
		b.getParentFile().mkdirs();
		assertTrue(b.createNewFile());
		// Reading a makes b the least recently used, so adding c evicts b, deletes b's file and
		// reports deleted as true.
		map.getItem("http://h/a.mp3");
		map.setStatus("http://h/c.mp3", CacheItem.Status.READY);
		assertTrue(map.contains("http://h/a.mp3"));
		assertFalse(map.contains("http://h/b.mp3"));
		assertFalse(b.exists());
		assertEquals("[http://h/b.mp3 " + b.getPath() + " true]", told.toString());
	}

	@Test
	public void mapMergeAddsAbsentAndTakesDownloaded() {
		AudioCacheMap map = new AudioCacheMap(10, null), other = new AudioCacheMap(10, null);
		// Merge rules: x takes other's downloaded flag, y keeps its own downloaded entry with
		// status NONE rather than other's ERROR, and z, which was absent, is added as READY.
		map.setStatus("x", CacheItem.Status.QUEUED);
		map.setDownloaded("y", true);
		other.setDownloaded("x", true);
		other.setStatus("y", CacheItem.Status.ERROR);
		other.setStatus("z", CacheItem.Status.READY);
		map.merge(other);
		assertTrue(map.isDownloaded("x"));
		assertEquals(CacheItem.Status.NONE, map.getStatus("y"));
		assertTrue(map.isDownloaded("y"));
		assertEquals(CacheItem.Status.READY, map.getStatus("z"));
	}

	@Test
	public void pathIsDirectoryHashAndExtension() {
		// The cache directory lies under the app's external files directory.
		assertTrue(service.getDirectory().startsWith(host.app.getExternalFilesDir(null).getPath()));
		AudioCacheMap map = new AudioCacheMap(10, null);
		// The name is word characters plus the extension from the URL path, ignoring the query.
		// Surrounding spaces in the URI do not change the path, a different path gives a different
		// name, and a URL without an extension gets ".mp3".
		String ogg = map.getPath("http://h/a/song.ogg?x=1");
		assertEquals(service.getDirectory(), new File(ogg).getParent());
		assertTrue(ogg, new File(ogg).getName().matches("\\w+\\.ogg"));
		assertEquals(ogg, map.getPath(" http://h/a/song.ogg?x=1 "));
		assertTrue(map.getPath("http://h/b/song.ogg").endsWith(".ogg"));
		assertFalse(ogg.equals(map.getPath("http://h/b/song.ogg")));
		assertTrue(map.getPath("http://h/live").endsWith(".mp3"));
	}
}
