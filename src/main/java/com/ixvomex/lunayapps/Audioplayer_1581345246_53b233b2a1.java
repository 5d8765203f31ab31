package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen 53b2, on the playlist of Audioplayer_1581345246_53b233b2a1_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581345246_53b233b2a1 extends AudioplayerActivity {

	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean showingTrackInfo;
	String lastErrorMessage;

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1581345246_53b233b2a1_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1581345246_53b233b2a1_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581345246_53b233b2a1_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audioplayer_1581345246_53b233b2a1$17(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1581345246_53b233b2a1$18(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new Audioplayer_1581345246_53b233b2a1$19(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new Audioplayer_1581345246_53b233b2a1$16(this, item);
	}

	@Override
	CharSequence getTrackInfoText() {
		return formatTrackInfo(R.string.label_genre, R.string.label_description,
			trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	/** Empties the track-info fields. */
	static void access$5300(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.trackTitle = screen.trackArtist = screen.trackAlbum = screen.trackGenre = screen.trackComment = screen.trackDescription = "";
	}

	/** Shows the track-info fields. */
	static void access$5100(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.refreshTrackFields();
	}

	static void access$5500(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void access$3300(Audioplayer_1581345246_53b233b2a1 screen, AudioItem item, LoadedPlaylist loaded) {
		screen.playLoadedPlaylist(item, loaded, screen.lastErrorMessage);
	}
}
