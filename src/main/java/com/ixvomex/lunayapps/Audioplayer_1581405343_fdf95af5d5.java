package com.ixvomex.lunayapps;

import android.content.Intent;

/**
 * The audio player screen fdf9, on the playlist of Audioplayer_1581405343_fdf95af5d5_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581405343_fdf95af5d5 extends AudioplayerActivity {

	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
	boolean showingTrackInfo;
	String detailsError;

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1581405343_fdf95af5d5_PlaylistManager.newLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1581405343_fdf95af5d5_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581405343_fdf95af5d5_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audioplayer_1581405343_fdf95af5d5$17(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1581405343_fdf95af5d5$18(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new Audioplayer_1581405343_fdf95af5d5$19(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new Audioplayer_1581405343_fdf95af5d5$16(this, item);
	}

	@Override
	CharSequence getTrackInfoText() {
		return formatTrackInfo(R.string.label_year, R.string.label_path,
			infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	/** Empties the track-info fields. */
	static void access$5300(Audioplayer_1581405343_fdf95af5d5 screen) {
		screen.infoTitle = screen.infoArtist = screen.infoAlbum = screen.infoYear = screen.infoComment = screen.infoLocation = "";
	}

	/** Shows the track-info fields. */
	static void access$5100(Audioplayer_1581405343_fdf95af5d5 screen) {
		screen.refreshTrackFields();
	}

	static void access$5500(Audioplayer_1581405343_fdf95af5d5 screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void access$3300(Audioplayer_1581405343_fdf95af5d5 screen, AudioItem item, LoadedPlaylist loaded) {
		screen.playLoadedPlaylist(item, loaded, screen.detailsError);
	}
}
