/*
 * Robolectric tests for the Track info menu entry on the player screens, built on the fixture's
 * playlist saving, launching, menu choosing and cache service. Each screen gets a four-entry
 * playlist of two audio files and two playlists. Track info is checked before caching, after
 * caching with injected metadata, and with an unreadable cached file. Then the playlist entries
 * are tapped: one should start a player and the other should report that it has nothing playable.
 * A second test checks the fields one screen sets while dialog 2 shows.
 */
package com.ixvomex.lunayapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends ScreenFixture {

	private AudioplayerActivity open(Class<? extends AudioplayerActivity> type) throws Exception {
		savePlaylist(type, new String[] { url("/track.wav"), url("/other.wav"), url("/list.m3u"), url("/empty.m3u") },
			new String[] { "audio", "audio", "playlist", "playlist" });
		return launch(type).get();
	}

	/** Chooses Track info for the track and waits for dialog 2 or a toast. */
	private String trackInfo(AudioplayerActivity screen, int position) {
		// Resetting the toast first keeps a toast from an earlier step from being taken as this
		// call's answer.
		ShadowToast.reset();
		// The result is dialog 2's message, or the latest toast when no such dialog shows.
		chooseFromMenu(screen, position, 3);
		app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || trackInfoDialog() != null);
		if (trackInfoDialog() == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		final String text = message(trackInfoDialog());
		trackInfoDialog().dismiss();
		return text;
	}

	/** Dialog 2, where it is showing. */
	private static AlertDialog trackInfoDialog() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog whose message begins with Title: counts, so other alert dialogs
		// and dismissed ones give null.
		return dialog != null && dialog.isShowing() && message(dialog).startsWith("Title:") ? dialog : null;
	}

	/** The text the dialog shows. */
	private static String message(AlertDialog dialog) {
		final TextView view = dialog.findViewById(android.R.id.message);
		// With no message view this returns an empty string, so the startsWith check gives false
		// instead of failing.
		return view != null ? view.getText().toString() : "";
	}

	private void download(AudioplayerActivity screen, int position) {
		// Clearing the received broadcasts keeps one from an earlier download from ending the wait
		// below. Menu item 0 starts the download.
		app.received.clear();
		chooseFromMenu(screen, position, 0);
		app.await(AudioCacheService.BROADCAST_DOWNLOADED);
	}

	@Test
	public void everyScreenShowsTrackInfoAndPlaysRemotePlaylists() throws Exception {
		// Index 0 of the screen list is skipped, and each other name is taken as a class in this
		// package.
		for (int i = 1; i < PlaylistManagerTest.SCREENS.length; i++) {
			final String name = PlaylistManagerTest.SCREENS[i];
			@SuppressWarnings("unchecked")
			final AudioplayerActivity screen = open((Class<? extends AudioplayerActivity>) Class.forName("com.ixvomex.lunayapps." + name));
			final String track = url("/track.wav");
			// A screen whose name ends in this suffix shows a Year line where the others show
			// Genre.
			final boolean year = name.endsWith("fdf95af5d5");

			// Before caching, the title is the URL and the artist and album are empty, and the
			// text ends with the URL after a colon.
			final String notDownloaded = trackInfo(screen, 0);
			assertTrue(name, notDownloaded.startsWith("Title: " + track + "\nArtist: \nAlbum: \n"));
			assertTrue(name, notDownloaded.endsWith(": " + track));

			download(screen, 0);
			final String path = cacheService.getCachePath(track);
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The artist");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The album");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
			// Only the prefix up to the empty Comment line is compared. For the year screen that
			// is Title, Artist, Album, then Year: 2020.
			assertEquals(name, "Title: " + track + "\nArtist: The artist\nAlbum: The album\n"
				+ (year ? "Year: 2020" : "Genre: Tones") + "\nComment: \n", trackInfo(screen, 0).substring(0,
					("Title: " + track + "\nArtist: The artist\nAlbum: The album\n" + (year ? "Year: 2020" : "Genre: Tones") + "\nComment: \n").length()));

			download(screen, 1);
			// Making the retriever throw for the second cached file checks that the screen reports
			// the unable-to-get-track-info string as a toast.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cacheService.getCachePath(url("/other.wav"))),
				new IllegalArgumentException("unreadable"));
			assertEquals(name, screen.getString(R.string.unable_to_get_track_info), trackInfo(screen, 1));

			final int played = players.size();
			// Tapping the remote playlist entry must add a player, and the test then waits for one
			// playing track.wav.
			itemView(screen, 2).performClick();
			app.waitFor(() -> players.size() > played);
			awaitPlayer(track);

			ShadowToast.reset();
			// The empty playlist must give a toast naming its URL instead of starting a player.
			itemView(screen, 3).performClick();
			app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(name, "Nothing playable in " + url("/empty.m3u"), ShadowToast.getTextOfLatestToast());
			screen.finish();
		}
	}

	@Test
	public void dialogTwoShowsTheFieldsAndDismissingItClearsTheFlag() throws Exception {
		final Audioplayer_1581345246_53b233b2a1 screen = (Audioplayer_1581345246_53b233b2a1) open(Audioplayer_1581345246_53b233b2a1.class);
		// The item is preset so the test can see that opening the dialog clears it.
		screen.playingItem = new AudioItem("t", "d", "p", "audio");
		chooseFromMenu(screen, 0, 3);
		app.waitFor(() -> trackInfoDialog() != null);
		// While the dialog shows, the flag is set, the track title is the first entry's URL, and
		// the playing item has been cleared.
		assertTrue(screen.showingTrackInfo);
		assertEquals(url("/track.wav"), screen.trackTitle);
		assertEquals(null, screen.playingItem);
		trackInfoDialog().dismiss();
		// The flag may clear only after dismiss returns, so the test waits for it.
		app.waitFor(() -> !screen.showingTrackInfo);
	}
}
