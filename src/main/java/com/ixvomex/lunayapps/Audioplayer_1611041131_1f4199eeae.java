package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen 1f41, on the playlist of Audioplayer_1611041131_1f4199eeae_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1611041131_1f4199eeae extends AudioplayerActivity {

	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean showingTrackInfo;
	String errorMessage;

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1611041131_1f4199eeae_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1611041131_1f4199eeae_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1611041131_1f4199eeae_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audioplayer_1611041131_1f4199eeae$17(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1611041131_1f4199eeae$18(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new Audioplayer_1611041131_1f4199eeae$19(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new Audioplayer_1611041131_1f4199eeae$16(this, item);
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
	void clearPendingTrack() {
		trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackDescription = "";
	}

	/** Plays what a MediaRequest gave for the item. */
	void handleLoadedPlaylist(AudioItem item, LoadedPlaylist loaded) {
		playLoadedPlaylist(item, loaded, errorMessage);
	}
}
