package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen dc58, on the playlist of Audioplayer_1611041003_dc580ec6ec_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1611041003_dc580ec6ec extends AudioplayerActivity {

	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	boolean trackInfoLoaded;
	String loadErrorMessage;

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1611041003_dc580ec6ec_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1611041003_dc580ec6ec_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1611041003_dc580ec6ec_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audioplayer_1611041003_dc580ec6ec$17(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1611041003_dc580ec6ec$18(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new Audioplayer_1611041003_dc580ec6ec$19(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new Audioplayer_1611041003_dc580ec6ec$16(this, item);
	}

	@Override
	CharSequence getTrackInfoText() {
		return formatTrackInfo(R.string.label_genre, R.string.label_path,
			trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
	}

	@Override
	void onTrackInfoDismissed() {
		trackInfoLoaded = false;
	}

	/** Empties the track-info fields. */
	static void access$5300(Audioplayer_1611041003_dc580ec6ec screen) {
		screen.trackTitle = screen.trackArtist = screen.trackAlbum = screen.trackGenre = screen.trackComment = screen.trackPath = "";
	}

	/** Shows the track-info fields. */
	static void access$5100(Audioplayer_1611041003_dc580ec6ec screen) {
		screen.refreshTrackFields();
	}

	static void access$5500(Audioplayer_1611041003_dc580ec6ec screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void access$3300(Audioplayer_1611041003_dc580ec6ec screen, AudioItem item, LoadedPlaylist loaded) {
		screen.playLoadedPlaylist(item, loaded, screen.loadErrorMessage);
	}
}
