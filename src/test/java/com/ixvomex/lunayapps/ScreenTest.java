/*
 * Runs the real screens in Robolectric on top of ScreenFixture. The tests cover each screen's
 * first and second launch, and a tap that downloads then plays followed by a second tap that plays
 * from the cache. They also cover the long-press menu's download, cancel and delete, AudioService
 * moving from one track to the next, and the column count of ColumnGridLayoutManager on large and
 * ordinary screens. Progress is read from the started intents, broadcasts and player shadows the
 * fixture collects.
 */
package com.ixvomex.lunayapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends ScreenFixture {

	@Test
	public void everyScreenListsItsPlaylistOnTheFirstAndTheSecondRun() throws Exception {
		for (String name : PlaylistManagerTest.SCREENS) {
			@SuppressWarnings("unchecked")
			final Class<AudioplayerActivity> type = (Class<AudioplayerActivity>) Class.forName("com.ixvomex.lunayapps." + name);
			final AppRunner saved = new AppRunner("com.ixvomex.lunayapps." + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			final ActivityController<AudioplayerActivity> first = launch(type);
			// On the first run the screen saves its playlist, so PLAYLIST_SAVED shows that the
			// first run has finished.
			app.waitFor(() -> !saved.received.isEmpty());
			// Example: for Audioplayer_1581345210_ca10e905bf the characters from length-10 to
			// length-6 are "ca10", so the title is "Audio player ca10".
			assertEquals("Audio player " + name.substring(name.length() - 10, name.length() - 6), first.get().getTitle().toString());
			assertEquals("Tone", ((TextView) itemView(first.get(), 0).findViewById(R.id.track_title)).getText().toString());
			assertEquals("A remote playlist that plays the tone",
				((TextView) itemView(first.get(), 1).findViewById(R.id.track_description)).getText().toString());
			first.destroy();

			final ActivityController<AudioplayerActivity> second = launch(type);
			// The second launch finds the saved playlist marked FRESH and lists the same two
			// tracks.
			assertEquals("FRESH", application.getSharedPreferences("com.ixvomex.lunayapps." + name + ".PlaylistManager",
				Context.MODE_PRIVATE).getString("STATUS", null));
			assertEquals(2, list(second.get()).getAdapter().getItemCount());
			second.destroy();
			saved.close();
		}
	}

	@Test
	public void aTapDownloadsThenPlaysATrackAndPlaysADownloadedOneAtOnce() throws Exception {
		final String url = url("/track.wav");
		savePlaylist(Audioplayer_1581345246_53b233b2a1.class, new String[] { url }, new String[] { "audio" });
		final AudioplayerActivity screen = launch(Audioplayer_1581345246_53b233b2a1.class).get();

		itemView(screen, 0).performClick();
		final String cachePath = cacheService.getCachePath(url);
		// The first tap downloads, then plays from the cache path, so the file exists by the time
		// the player starts.
		awaitPlayer(cachePath);
		assertTrue(new File(cachePath).exists());
		assertTrue(cacheService.isDownloaded(url));

		// Only intents started after this point are checked, which shows that the second tap plays
		// without starting a download.
		final int before = app.startedIntents.size();
		itemView(screen, 0).performClick();
		app.waitFor(() -> app.startedIntents.size() > before
			&& AudioService.ACTION_PLAY.equals(app.startedIntents.get(app.startedIntents.size() - 1).getAction()));
		for (Intent started : app.startedIntents.subList(before, app.startedIntents.size())) {
			assertFalse(AudioCacheService.ACTION_DOWNLOAD.equals(started.getAction()));
		}
		assertEquals(cachePath, app.startedIntents.get(app.startedIntents.size() - 1).getStringExtra(AudioService.EXTRA_PATH));
		awaitPlayer(cachePath);
		// One player is created per play, so there are two in all.
		assertEquals(2, players.size());
	}

	@Test
	public void theLongPressMenuDownloadsCancelsAndDeletes() throws Exception {
		final String track = url("/track.wav");
		final String slow = url("/slow.wav");
		savePlaylist(Audioplayer_1581345210_ca10e905bf.class, new String[] { track, slow, url("/missing.wav") },
			new String[] { "audio", "audio", "audio" });
		final AudioplayerActivity screen = launch(Audioplayer_1581345210_ca10e905bf.class).get();

		// Menu indexes as used here: 0 downloads, 1 cancels and 2 deletes.
		chooseFromMenu(screen, 0, 0);
		app.await(AudioCacheService.BROADCAST_DOWNLOADED);
		assertTrue(cacheService.isDownloaded(track));
		chooseFromMenu(screen, 0, 2);
		app.await(AudioCacheService.BROADCAST_DELETED);
		assertTrue(!new File(cacheService.getCachePath(track)).exists());

		chooseFromMenu(screen, 1, 0);
		// /slow.wav stalls half-way, holding the item in DOWNLOADING until the cancel has been
		// handled and the latch is released.
		app.waitFor(() -> cacheService.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING);
		chooseFromMenu(screen, 1, 1);
		app.waitFor(() -> shadowOf(application).peekNextStartedService() == null);
		release.countDown();
		app.waitFor(() -> cacheService.getCacheItem(slow).status == CacheItem.Status.CANCELLED);

		chooseFromMenu(screen, 2, 0);
		app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The 404 for /missing.wav shows up as a toast beginning "HTTP 404".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
	}

	@Test
	public void audioServiceGoesOnToTheNextTrack() {
		final Playlist playlist = new Playlist("p", "P");
		playlist.files = new String[] { url("/a.wav"), url("/b.wav") };
		AudioService.onPlaylistLoaded(playlist);
		app.start(AudioService.createPlayIntent(application, playlist.files[0], playlist.files[0]));
		awaitPlayer(playlist.files[0]);
		// Each track lasts 1000 ms, so 1500 ms of looper time takes playback past the end of the
		// first track and into a second player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(2, players.size());
		awaitPlayer(playlist.files[1]);
		// A further 1000 ms ends the second and last track, whose player reaches END without a
		// third being created.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	/**
	 * Makes the content view 1.5 times the display width and 500 px high, lets layout run and, if
	 * reattach is set, removes and re-adds the list before reading the span count.
	 */
	private static int columns(boolean reattach) {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(manager);
		activity.setContentView(view, new ViewGroup.LayoutParams(DisplayUtils.getDisplayWidth(activity) * 3 / 2, 500));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (reattach) {
			final ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
			parent.addView(view);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void aGridOnALargeScreenTakesMoreColumns() {
		// On an xlarge screen the manager, created with 2, reports 3 columns, and still reports 3
		// after reattaching.
		assertEquals(3, columns(false));
		assertEquals(3, columns(true));
	}

	@Test
	public void aGridOnASmallScreenKeepsItsColumns() {
		// Without the xlarge qualifier the count stays at the 2 it was given.
		assertEquals(2, columns(false));
	}
}
