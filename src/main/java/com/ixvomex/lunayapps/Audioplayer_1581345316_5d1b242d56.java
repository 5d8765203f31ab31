package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen 5d1b, on the playlist of Audioplayer_1581345316_5d1b242d56_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581345316_5d1b242d56 extends AudioplayerActivity {

	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean showingTrackInfo;
	String errorMessage;

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1581345316_5d1b242d56_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1581345316_5d1b242d56_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581345316_5d1b242d56_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audioplayer_1581345316_5d1b242d56$17(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1581345316_5d1b242d56$18(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new Audioplayer_1581345316_5d1b242d56$19(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new Audioplayer_1581345316_5d1b242d56$16(this, item);
	}

	@Override
	CharSequence getTrackInfoText() {
		return formatTrackInfo(R.string.label_genre, R.string.label_path,
			infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	/** Empties the track-info fields. */
	static void access$5300(Audioplayer_1581345316_5d1b242d56 screen) {
		screen.infoTitle = screen.infoArtist = screen.infoAlbum = screen.infoGenre = screen.infoComment = screen.infoPath = "";
	}

	/** Shows the track-info fields. */
	static void access$5100(Audioplayer_1581345316_5d1b242d56 screen) {
		screen.refreshTrackFields();
	}

	static void access$5500(Audioplayer_1581345316_5d1b242d56 screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void access$3300(Audioplayer_1581345316_5d1b242d56 screen, AudioItem item, LoadedPlaylist loaded) {
		screen.playLoadedPlaylist(item, loaded, screen.errorMessage);
	}
}
