/*
 * Runs AudioCacheService inside Robolectric against a local HTTP server started by serve, with
 * java.io.tmpdir pointed at a temporary folder so every cache file lands there. setUp clears the
 * registered maps, builds the service and hands it to an AppRunner that records the service's
 * broadcasts, then waits for the first load of current.cache to settle. Each test drives the
 * service directly and waits on those broadcasts or on an item's status. download is the shared
 * success path: request, wait for DOWNLOADED and SAVED, then clear the record. The last test
 * exercises AudioCacheMap on its own, without the service.
 */
package com.ixvomex.lunayapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Filled by serve with values from 1 to 251, never zero, so a file of zeros of the right
	 * length cannot pass the byte comparisons.
	 */
	static final byte[] AUDIO = new byte[40000];
	/**
	 * Compared as a string with the component of the intent that startDownloadWithOptions starts.
	 */
	private static final String FILE_DOWNLOADER = "com.ixvomex.lunayapps.FileDownloader";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Holds /slow* responses half-way until counted down; tearDown counts it down so a blocked
	 * handler can finish before the server stops.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String previousTmpDir;
	private AppRunner app;
	private AudioCacheService service;

	/**
	 * Serves audio for *.wav, a page for *.html, a playlist naming /track.wav for *.m3u (an empty
	 * one for /empty*), 404 for /missing* and the rest; /slow* waits half-way.
	 */
	static HttpServer serve(CountDownLatch release) throws Exception {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) (i % 251 + 1);
		}
		// Port 0 lets the system pick a free port, which url reads back through getAddress.
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final boolean audio = path.endsWith(".wav");
			// Playlists are answered before the 404 check, which would reject them because they
			// end in neither .wav nor .html.
			if (path.endsWith(".m3u")) {
				final byte[] list = (path.startsWith("/empty") ? "#EXTM3U\n" : "#EXTM3U\n#EXTINF:1,Track\ntrack.wav\n")
					.getBytes(java.nio.charset.StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "audio/x-mpegurl");
				exchange.sendResponseHeaders(200, list.length);
				exchange.getResponseBody().write(list);
				exchange.close();
				return;
			}
			// Example: /missing.wav is rejected by its prefix despite the .wav suffix, while
			// /page.html gets the same 40000 bytes as audio and differs only in content type.
			if (path.startsWith("/missing") || !audio && !path.endsWith(".html")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", audio ? "audio/x-wav" : "text/html; charset=utf-8");
			// The full length is declared before any body is written, so a client cut off half-way
			// sees a short body rather than a shorter declared length.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, AUDIO.length / 2);
				out.flush();
				// The first half is flushed before waiting, so the client is already receiving and
				// the item can reach DOWNLOADING while the rest is held back.
				if (path.startsWith("/slow")) {
					release.await();
				}
				out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		return server;
	}

	@Before
	public void setUp() throws Exception {
		server = serve(release);
		// Registering null under each name used here clears any map an earlier test left under
		// that name.
		for (String name : new String[] { "current.cache", "next.cache", "other.cache" }) {
			AudioCacheService.registerCacheMap(name, null);
		}
		previousTmpDir = System.getProperty("java.io.tmpdir");
		// Moves the cache directory into the temporary folder; tearDown puts the old value back.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		app = new AppRunner(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
			AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
			AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_STATUS_CHANGE);
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// Keyed by class name, the way the runner's services are looked up, so intents for
		// AudioCacheService reach this instance.
		app.services.put(AudioCacheService.class.getName(), controller);
		service = controller.get();
		service.setCurrentFile("current.cache");
		// current.cache does not exist yet, so the first load ends in an error broadcast; waiting
		// for it and then clearing the record keeps that error out of the tests' own awaits.
		app.waitFor(() -> app.find(AudioCacheService.BROADCAST_ERROR) != null);
		app.received.clear();
	}

	@After
	public void tearDown() {
		app.close();
		release.countDown();
		server.stop(0);
		System.setProperty("java.io.tmpdir", previousTmpDir);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Checks that the request is accepted and that DOWNLOADED names the same URL, waits for the
	 * map to be saved, then clears the record so later awaits start fresh.
	 */
	private String download(String path) {
		final String url = url(path);
		assertTrue(service.download(url));
		assertEquals(url, app.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		app.await(AudioCacheService.BROADCAST_SAVED);
		app.received.clear();
		return url;
	}

	@Test
	public void downloadsATrackToTheCache() throws Exception {
		final String url = download("/track.wav");
		assertTrue(service.isDownloaded(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
		// No partial .tmp file may be left beside the finished one.
		assertFalse(new File(service.getCachePath(url) + ".tmp").exists());
		assertEquals(folder.getRoot().getPath() + "/audio_cache", service.getCacheDirectory());
	}

	@Test
	public void aCachedTrackIsNotDownloadedAgain() {
		final String url = download("/track.wav");
		// A second request is still accepted, but it is answered with ALREADY_IN_CACHE carrying
		// the existing path, and no downloader service is started.
		assertTrue(service.download(url));
		app.waitFor(() -> app.find(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
		assertEquals(service.getCachePath(url),
			app.find(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertNull(shadowOf(application).getNextStartedService());
		// An empty URL is refused, and by then the service has left the foreground.
		assertFalse(service.download(""));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() {
		final String url = url("/slow.wav");
		service.download(url);
		// /slow.wav stalls half-way, so the item stays DOWNLOADING until the latch is released.
		app.waitFor(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(url);
		// Waits until the cancel intent has left the started-service queue before letting the
		// server finish the body, so the cancel is handled first.
		app.waitFor(() -> shadowOf(application).peekNextStartedService() == null);
		release.countDown();
		app.waitFor(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getCachePath(url)).exists());
		assertFalse(new File(service.getCachePath(url) + ".tmp").exists());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void deletesACachedFile() {
		final String url = download("/track.wav");
		final String path = service.getCachePath(url);
		assertTrue(service.deleteCache(url));
		assertEquals(path, app.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(url));
		assertFalse(service.deleteCache(url("/never.wav")));
	}

	@Test
	public void aFileThatCannotBeDeletedIsAnError() throws Exception {
		final String url = url("/track.wav");
		// Marks the URL downloaded without fetching it, then puts a non-empty directory at its
		// cache path so that deleting the path fails.
		service.setItemFlag(url, true);
		final File path = new File(service.getCachePath(url));
		assertTrue(new File(path, "inside").mkdirs());
		// deleteCache still returns true; the failure comes back as an ERROR broadcast whose
		// message is unable_to_delete_file formatted with the path.
		assertTrue(service.deleteCache(url));
		assertEquals(application.getString(R.string.unable_to_delete_file, path.getPath()),
			app.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void downloadsThatFailAreErrors() {
		// /page.html is served with status 200 and a text/html type, /missing.wav with a 404; both
		// end in ERROR status and leave no cache file.
		for (String path : new String[] { "/page.html", "/missing.wav" }) {
			final String url = url(path);
			service.download(url);
			assertNotNull(app.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
			assertFalse(new File(service.getCachePath(url)).exists());
			app.received.clear();
		}
	}

	@Test
	public void savesTheCacheFileAndLoadsItBack() throws Exception {
		final String url = download("/track.wav");
		Thread.sleep(2);
		// A QUEUED item gives the map a change to save, and the read-back below shows that queued
		// URLs count as cached.
		service.setItemStatus(url("/queued.wav"), CacheItem.Status.QUEUED);
		app.start(new Intent(application, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE)
			.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		app.await(AudioCacheService.BROADCAST_SAVED);
		assertTrue(AudioCacheLoader.read(application, "current.cache").isCached(url("/queued.wav")));

		// With the registration cleared, the LOADED broadcast and the checks below show that the
		// second service restored the map from the saved file.
		AudioCacheService.registerCacheMap("current.cache", null);
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		app.services.put("restarted", controller);
		final AudioCacheService restarted = controller.get();
		restarted.setCurrentFile("current.cache");
		app.await(AudioCacheService.BROADCAST_LOADED);
		assertTrue(restarted.isDownloaded(url));
		assertEquals(service.getCachePath(url), restarted.getCachePath(url));
	}

	@Test
	public void mergesAnotherCacheFileOnce() throws Exception {
		// The first argument bounds the number of entries, as the eviction test shows with 2;
		// there is no eviction listener here.
		final AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFlag("http://localhost/other.wav", true);
		AudioCacheSaver.write(application, "other.cache", other);

		// The first call merges other.cache into the current map and the file is then removed, so
		// the second call starts no service.
		service.loadFileIfNeeded("other.cache");
		app.await(AudioCacheService.BROADCAST_LOADED);
		assertTrue(service.isDownloaded("http://localhost/other.wav"));
		app.waitFor(() -> !application.getFileStreamPath("other.cache").exists());
		service.loadFileIfNeeded("other.cache");
		assertNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
		// Every media source reports 1000 ms, so the autoplayed track can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final String url = url("/track.wav");
		final PendingIntent autoplay = PendingIntent.getService(application, 0,
			AudioService.createPlayIntent(application, "/cached.wav", url), PendingIntent.FLAG_IMMUTABLE);
		// This only queues the FileDownloader intent; it is run after the current file has been
		// switched to next.cache.
		assertTrue(service.startDownloadWithOptions(url, false, true, autoplay));
		final Intent downloaderIntent = shadowOf(application).getNextStartedService();
		assertEquals(FILE_DOWNLOADER, downloaderIntent.getComponent().getClassName());
		service.setCurrentFile("next.cache");

		app.start(downloaderIntent);
		app.await(AudioCacheService.BROADCAST_DOWNLOADED);
		app.waitFor(() -> app.services.containsKey(AudioService.class.getName()));
		// The finished download is recorded in the map and file that were current when it started,
		// not in the service's new current map.
		assertTrue(AudioCacheService.getCacheMap("current.cache").isDownloaded(url));
		assertTrue(AudioCacheLoader.read(application, "current.cache").isDownloaded(url));
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void aFullMapDropsTheEntryUsedLongestAgoWithItsFile() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that logs each dropped key and its flag in order.
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
		final File first = new File(map.getPath("http://h/1.wav"));
		first.getParentFile().mkdirs();
		assertTrue(first.createNewFile());
		map.setFlag("http://h/1.wav", true);
		map.setFlag("http://h/2.wav", true);
		// Touching 1 makes 2 the entry used longest ago, so adding 3 drops 2; 2 had no file, yet
		// the listener reports true, and the file for 1 survives.
		map.getItem("http://h/1.wav");
		map.setFlag("http://h/3.wav", true);
		assertEquals(List.of("http://h/2.wav true"), deleted);
		assertTrue(first.exists());
		// Adding 4 now drops 1, which was last used before 3 was added, and its file is deleted
		// with it.
		map.setFlag("http://h/4.wav", true);
		assertEquals(List.of("http://h/2.wav true", "http://h/1.wav true"), deleted);
		assertTrue(map.isCached("http://h/3.wav"));
		assertFalse(first.exists());
	}
}
