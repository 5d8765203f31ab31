/*
 * Tests the per-screen playlist managers, one class per entry in SCREENS named
 * "<screen>_PlaylistManager". The tests drive the managers with intents run by an AppRunner and
 * reach their static current playlist through reflection. Actions and broadcasts are built from
 * the screen name, while all extras share the one EXTRA prefix. Every test starts with no current
 * playlist in any manager, and each case uses a fresh AppRunner so an earlier broadcast cannot
 * satisfy a later await. The file also covers Playlist.PlaylistLoader directly and the readers of
 * the stored STATUS preference.
 */
package com.ixvomex.lunayapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Also used by ScreenFixture and ScreenTest to loop over every screen and its cache file.
	 */
	static final String[] SCREENS = { "Audioplayer_1581345210_ca10e905bf", "Audioplayer_1581345246_53b233b2a1",
		"Audioplayer_1581345316_5d1b242d56", "Audioplayer_1581405241_447914203f", "Audioplayer_1581405343_fdf95af5d5",
		"Audioplayer_1581405404_6b94bd20ab", "Audioplayer_1611041003_dc580ec6ec", "Audioplayer_1611041131_1f4199eeae",
		"Audioplayer_1621784828_0824e040f5" };
	/**
	 * Extras are not per screen: every manager reads and writes its keys under this one prefix.
	 */
	private static final String EXTRA = "com.ixvomex.lunayapps.PlaylistManager.extra.";
	/**
	 * Action and broadcast prefix of the manager for SCREENS[0], used by the tests that look at
	 * that screen only.
	 */
	private static final String CA10 = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.";

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void clearCurrentPlaylists() throws Exception {
		for (String screen : SCREENS) {
			setCurrent(screen, null);
		}
	}

	/**
	 * Example: SCREENS[0] gives the class
	 * com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf_PlaylistManager.
	 */
	private static Class<?> manager(String screen) throws ClassNotFoundException {
		return Class.forName("com.ixvomex.lunayapps." + screen + "_PlaylistManager");
	}

	/**
	 * Looks up a static method by its exact parameter types and makes it callable whatever its
	 * declared access; invoke gets null as the target.
	 */
	private static Object callStatic(String screen, String name, Class<?>[] types, Object... args) throws Exception {
		final Method method = manager(screen).getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	private static void setCurrent(String screen, Playlist playlist) throws Exception {
		callStatic(screen, "setCurrentPlaylist", new Class<?>[] { Playlist.class }, playlist);
	}

	private static Playlist getCurrent(String screen) throws Exception {
		return (Playlist) callStatic(screen, "getCurrentPlaylist", new Class<?>[0]);
	}

	/**
	 * The class is set explicitly, so the intent goes to that screen's manager; the action carries
	 * the screen name, for example
	 * ...Audioplayer_1581345210_ca10e905bf.PlaylistManager.action.SAVE.
	 */
	private Intent intent(String screen, String action) throws Exception {
		return new Intent("com.ixvomex.lunayapps." + screen + ".PlaylistManager.action." + action)
			.setClass(context, manager(screen));
	}

	/**
	 * Records the five broadcasts a manager can send, for this screen only.
	 */
	private static AppRunner broadcasts(String screen) {
		final String prefix = "com.ixvomex.lunayapps." + screen + ".PlaylistManager.broadcast.";
		return new AppRunner(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED",
			prefix + "PLAYLIST_SAVED", prefix + "ERROR");
	}

	/**
	 * Has two tracks of different types, so a round trip covers both an audio track and a nested
	 * playlist.
	 */
	private static Playlist playlist(String id) {
		final Playlist playlist = new Playlist(id, "Title " + id);
		playlist.description = "description";
		playlist.author = "author";
		playlist.artwork = "artwork";
		playlist.files = new String[] { "http://localhost/a.wav", "http://localhost/b.m3u" };
		playlist.titles = new String[] { "A", "B" };
		playlist.descriptions = new String[] { "a", "b" };
		playlist.trackTypes = new String[] { "audio", "playlist" };
		return playlist;
	}

	@Test
	public void savesThePlaylistAndLoadsItBack() throws Exception {
		final String screen = SCREENS[0];
		final AppRunner received = broadcasts(screen);
		setCurrent(screen, playlist("saved"));
		received.start(intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
		// The SAVED broadcast echoes the file name it was given.
		assertEquals("saved.playlist", received.await(CA10 + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Clearing the current playlist first makes the load the only source of what getCurrent
		// returns below.
		setCurrent(screen, null);
		received.start(Audioplayer_1581345210_ca10e905bf_PlaylistManager.createLoadIntent(context, "saved.playlist"));
		assertEquals("saved", received.await(CA10 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist loaded = getCurrent(screen);
		assertEquals("Title saved", loaded.title);
		assertEquals("author", loaded.author);
		assertArrayEquals(playlist("saved").files, loaded.files);
		assertArrayEquals(playlist("saved").trackTypes, loaded.trackTypes);
		// After a successful load the stored status is FRESH.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1581345210_ca10e905bf_PlaylistManager.readStatus((ContextWrapper) context));
	}

	@Test
	public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
		for (String screen : SCREENS) {
			final String prefix = "com.ixvomex.lunayapps." + screen + ".PlaylistManager.broadcast.";
			final AppRunner received = broadcasts(screen);
			final Playlist unexpanded = playlist(screen);
			// With files null the manager must fill the tracks from the resource arrays named by
			// the extras, and SAVE_AFTER_EXPANDING makes it also write screen + ".playlist".
			unexpanded.files = null;
			setCurrent(screen, unexpanded);
			received.start(intent(screen, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILENAME", screen + ".playlist"));
			assertEquals(screen, received.await(prefix + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			received.await(prefix + "PLAYLIST_SAVED");
			final Playlist expanded = getCurrent(screen);
			assertArrayEquals(screen, context.getResources().getStringArray(R.array.files), expanded.files);
			// The expanded playlist is also handed to AudioService, whose static field must hold
			// the same object.
			final Field played = AudioService.class.getDeclaredField("playlist");
			played.setAccessible(true);
			assertSame(screen, expanded, played.get(null));
			assertArrayEquals(context.getResources().getStringArray(R.array.track_types), expanded.trackTypes);

			setCurrent(screen, null);
			received.start(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + ".playlist"));
			received.await(prefix + "PLAYLIST_LOADED");
			final Playlist loaded = getCurrent(screen);
			assertEquals(screen, loaded.id);
			assertEquals(expanded.title, loaded.title);
			assertEquals(expanded.description, loaded.description);
			assertEquals(expanded.author, loaded.author);
			assertEquals(expanded.artwork, loaded.artwork);
			assertEquals(expanded.metadata, loaded.metadata);
			assertArrayEquals(expanded.files, loaded.files);
			assertArrayEquals(expanded.titles, loaded.titles);
			assertArrayEquals(expanded.descriptions, loaded.descriptions);
			assertArrayEquals(expanded.trackTypes, loaded.trackTypes);
		}
	}

	@Test
	public void aCancelledManagerCancelsTheLoadsItIsGiven() throws Exception {
		final String screen = SCREENS[0];
		final AppRunner received = broadcasts(screen);
		// After CANCEL, the next LOAD is refused with an ERROR broadcast of status
		// CANCELLED_LOADING rather than a PLAYLIST_NOT_LOADED.
		received.start(intent(screen, "CANCEL"));
		received.start(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "any.playlist"));
		assertEquals("CANCELLED_LOADING", received.await(CA10 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(received.find(CA10 + "broadcast.PLAYLIST_NOT_LOADED"));
	}

	@Test
	public void aCancelledLoaderReadsNothing() throws Exception {
		new Playlist.PlaylistLoader(playlist("p")).save(context, "p.playlist");
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Marked cancelled before load, so load reads nothing and getPlaylist returns null
		// although the file exists.
		loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		loader.load(context, "p.playlist");
		assertTrue(loader.isCancelled());
		assertNull(loader.getPlaylist(context));
	}

	@Test
	public void loadsThatGiveNoPlaylistSayWhy() throws Exception {
		new Playlist.PlaylistLoader(playlist("old")).save(context, "old.playlist");
		// Worked case: old.playlist is at least 5 ms old when it is read and MAX_AGE_MILLISECS is
		// 1, so its load reports STALE instead of loading it.
		Thread.sleep(5);
		try (FileOutputStream out = context.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
			out.write("no playlist".getBytes(StandardCharsets.UTF_8));
		}
		// Each file name is paired with the status expected in PLAYLIST_NOT_LOADED;
		// broken.playlist exists but does not hold a playlist.
		final String[][] cases = { { "old.playlist", "STALE" }, { "missing.playlist", "NOT_FOUND" },
			{ "broken.playlist", "ERROR_LOADING" } };
		for (String screen : SCREENS) {
			for (String[] c : cases) {
				final AppRunner received = broadcasts(screen);
				received.start(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", c[0]).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
				assertEquals(screen + " " + c[0], c[1], received.await("com.ixvomex.lunayapps." + screen
					+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
				// None of these loads sets a current playlist.
				assertNull(getCurrent(screen));
			}
		}
	}

	@Test
	public void requestsWithoutFileOrPlaylistAreErrors() throws Exception {
		final String screen = SCREENS[0];
		// LOAD without a file name, and EXPAND or SAVE with no current playlist (cleared before
		// each test), each end in ERROR with a status of their own.
		final Object[][] cases = { { intent(screen, "LOAD"), "ERROR_LOADING" },
			{ intent(screen, "EXPAND").putExtra(EXTRA + "FILENAME", "x.playlist"), "ERROR_EXPANDING" },
			{ intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", "x.playlist"), "ERROR_SAVING" } };
		for (Object[] c : cases) {
			final AppRunner received = broadcasts(screen);
			received.start((Intent) c[0]);
			assertEquals(c[1], received.await(CA10 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void statusReadersAnswerFromTheStoredStatus() {
		final ContextWrapper wrapper = (ContextWrapper) context;
		assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1581345210_ca10e905bf_PlaylistManager.readStatus(wrapper));
		// Columns are the stored status, then the expected isExpanding, isLoadingOrExpanding and
		// isSavingOrExpanding; for example, LOADING gives false, true, false and SAVED gives false
		// for all three.
		final String[][] cases = { { "EXPANDING", "true", "true", "true" }, { "LOADING", "false", "true", "false" },
			{ "SAVING", "false", "false", "true" }, { "SAVED", "false", "false", "false" } };
		for (String[] c : cases) {
			// The status is stored as a string under STATUS in preferences named after the
			// manager, and commit writes it before the readers run.
			context.getSharedPreferences("com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
			assertEquals(c[0], Audioplayer_1581345210_ca10e905bf_PlaylistManager.readStatus(wrapper).name());
			assertEquals(c[0], Boolean.parseBoolean(c[1]), Audioplayer_1581345210_ca10e905bf_PlaylistManager.isExpanding(wrapper));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), Audioplayer_1581345210_ca10e905bf_PlaylistManager.isLoadingOrExpanding(wrapper));
			assertEquals(c[0], Boolean.parseBoolean(c[3]), Audioplayer_1581345210_ca10e905bf_PlaylistManager.isSavingOrExpanding(wrapper));
		}
	}
}
