package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen 4479, on the playlist of Audioplayer_1581405241_447914203f_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581405241_447914203f extends AudioplayerActivity {

	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean infoDialogPending;
	String lastError;

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1581405241_447914203f_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1581405241_447914203f_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581405241_447914203f_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audioplayer_1581405241_447914203f$17(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1581405241_447914203f$18(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new Audioplayer_1581405241_447914203f$19(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new Audioplayer_1581405241_447914203f$16(this, item);
	}

	@Override
	CharSequence getTrackInfoText() {
		return formatTrackInfo(R.string.label_genre, R.string.label_path,
			infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	@Override
	void onTrackInfoDismissed() {
		infoDialogPending = false;
	}

	/** Empties the track-info fields. */
	static void access$5300(Audioplayer_1581405241_447914203f screen) {
		screen.infoTitle = screen.infoArtist = screen.infoAlbum = screen.infoGenre = screen.infoComment = screen.infoPath = "";
	}

	/** Shows the track-info fields. */
	static void access$5100(Audioplayer_1581405241_447914203f screen) {
		screen.refreshTrackFields();
	}

	static void access$5500(Audioplayer_1581405241_447914203f screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void access$3300(Audioplayer_1581405241_447914203f screen, AudioItem item, LoadedPlaylist loaded) {
		screen.playLoadedPlaylist(item, loaded, screen.lastError);
	}
}
