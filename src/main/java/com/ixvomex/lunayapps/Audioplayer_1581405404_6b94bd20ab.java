/*
 * Connects AudioplayerActivity to this screen's playlist storage and per-item helpers. The load
 * intent and the playlist getter and setter go through the static PlaylistManager. The four
 * factory methods return new helpers bound to this activity, three of them also to the AudioItem.
 * getTrackInfoText builds text from six track fields with genre and description labels.
 * handleTrackResult passes statusMessage on to playLoadedPlaylist.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen 6b94, on the playlist of Audioplayer_1581405404_6b94bd20ab_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581405404_6b94bd20ab extends AudioplayerActivity {

	/**
	 * The sixth field goes under the description label, not a path label.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	/**
	 * Cleared in onTrackInfoDismissed. Nothing in this class sets it true.
	 */
	boolean trackInfoReady;
	/**
	 * Read by handleTrackResult at call time. Nothing in this class writes it, so it stays null
	 * unless set from elsewhere.
	 */
	String statusMessage;

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1581405404_6b94bd20ab_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1581405404_6b94bd20ab_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581405404_6b94bd20ab_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new TrackInfoHandler(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new RefreshTrackRunnable(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new ErrorToastRunnable(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new TrackResultListener(this, item);
	}

	@Override
	CharSequence getTrackInfoText() {
		return formatTrackInfo(R.string.label_genre, R.string.label_description,
			trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}

	@Override
	void onTrackInfoDismissed() {
		trackInfoReady = false;
	}

	/** Empties the track-info fields. */
	static void clearTrackInfo(Audioplayer_1581405404_6b94bd20ab screen) {
		// Chained assignment gives all six fields the same empty string in one statement.
		screen.trackTitle = screen.trackArtist = screen.trackAlbum = screen.trackGenre = screen.trackComment = screen.trackDescription = "";
	}

	/** Shows the track-info fields. */
	static void updateDisplayedTrack(Audioplayer_1581405404_6b94bd20ab screen) {
		screen.refreshTrackFields();
	}

	static void resetPlayback(Audioplayer_1581405404_6b94bd20ab screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void handleTrackResult(Audioplayer_1581405404_6b94bd20ab screen, AudioItem item, LoadedPlaylist loaded) {
		screen.playLoadedPlaylist(item, loaded, screen.statusMessage);
	}
}
