/*
 * Connects this player screen to a shared playlist store and to the callback objects that fill in
 * its track info. Playlist reads, writes and load intents go to static methods of
 * Audioplayer_1621784828_0824e040f5_PlaylistManager. Each factory method gives a new callback this
 * screen, so the callback can write trackName through trackUri, infoReady and errorMessage. The
 * static helpers let those callbacks call screen methods, and getTrackInfoText reads the six
 * fields back for display.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen 0824, on the playlist of Audioplayer_1621784828_0824e040f5_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1621784828_0824e040f5 extends AudioplayerActivity {

	/**
	 * These are package-private so the callback classes can set them directly. clearTrackInfo sets
	 * all six to empty strings, not null.
	 */
	String trackName, artist, album, genre, trackComment, trackUri;
	boolean infoReady;
	String errorMessage;

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1621784828_0824e040f5_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1621784828_0824e040f5_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1621784828_0824e040f5_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new TrackInfoRunnable(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new TrackInfoFailureRunnable(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new TrackLoadCallback(this, item);
	}

	@Override
	CharSequence getTrackInfoText() {
		return formatTrackInfo(R.string.label_genre, R.string.label_path,
			trackName, artist, album, genre, trackComment, trackUri);
	}

	@Override
	void onTrackInfoDismissed() {
		// After the dialog is dismissed, the info counts as not ready until something sets the
		// flag again.
		infoReady = false;
	}

	/** Empties the track-info fields. */
	static void clearTrackInfo(Audioplayer_1621784828_0824e040f5 screen) {
		screen.trackName = screen.artist = screen.album = screen.genre = screen.trackComment = screen.trackUri = "";
	}

	/** Shows the track-info fields. */
	static void updateDisplayedTrack(Audioplayer_1621784828_0824e040f5 screen) {
		screen.refreshTrackFields();
	}

	static void resetPlayback(Audioplayer_1621784828_0824e040f5 screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void handleTrackResult(Audioplayer_1621784828_0824e040f5 screen, AudioItem item, LoadedPlaylist loaded) {
		// The screen's current errorMessage is passed on together with the loaded playlist.
		screen.playLoadedPlaylist(item, loaded, screen.errorMessage);
	}
}
