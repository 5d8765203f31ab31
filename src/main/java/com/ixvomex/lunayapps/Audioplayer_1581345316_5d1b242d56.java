/*
 * Connects AudioplayerActivity to this screen's playlist storage and to per-item helpers that fill
 * six info fields. The playlist and load-intent methods delegate to the static PlaylistManager.
 * The factory methods return helpers holding this activity and, except FailureRunnable, the
 * AudioItem. TrackInfoFiller and NoInfoRunnable remove DIALOG_GETTING_TRACK_INFO, write all six
 * fields, refresh, set showingTrackInfo, reset playback and then show DIALOG_TRACK_INFO, whose
 * text getTrackInfoText builds from those fields. PlaylistLoadCallback may store errorMessage,
 * which a later onLoaded passes to playLoadedPlaylist.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen 5d1b, on the playlist of Audioplayer_1581345316_5d1b242d56_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581345316_5d1b242d56 extends AudioplayerActivity {

	/**
	 * getTrackInfoText reads these six fields. Both helpers that show DIALOG_TRACK_INFO set all
	 * six before that call, so the dialog text comes from one item.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	/**
	 * Set true only by the two helpers that show the info dialog, and set false only in
	 * onTrackInfoDismissed.
	 */
	boolean showingTrackInfo;
	/**
	 * Starts null and is written only by PlaylistLoadCallback.onError. Nothing in this class
	 * clears it, so a message stays until a later qualifying error replaces it.
	 */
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
		return new TrackInfoFiller(this, item);
	}

	@Override
	Runnable newNoInfoRunnable(AudioItem item) {
		return new NoInfoRunnable(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new FailureRunnable(this);
	}

	@Override
	MediaRequest.LoadCallback newLoadCallback(AudioItem item) {
		return new PlaylistLoadCallback(this, item);
	}

	@Override
	CharSequence getTrackInfoText() {
		// Passes the genre and path label ids with the fields in title, artist, album, genre,
		// comment, path order.
		return formatTrackInfo(R.string.label_genre, R.string.label_path,
			infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	/** Empties the track-info fields. */
	static void clearTrackInfo(Audioplayer_1581345316_5d1b242d56 screen) {
		// Chained assignment gives all six fields the same empty string, so none is left null from
		// before.
		screen.infoTitle = screen.infoArtist = screen.infoAlbum = screen.infoGenre = screen.infoComment = screen.infoPath = "";
	}

	/** Shows the track-info fields. */
	static void updateDisplayedTrack(Audioplayer_1581345316_5d1b242d56 screen) {
		screen.refreshTrackFields();
	}

	static void resetPlayback(Audioplayer_1581345316_5d1b242d56 screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void handleTrackResult(Audioplayer_1581345316_5d1b242d56 screen, AudioItem item, LoadedPlaylist loaded) {
		// errorMessage is read when the result arrives, so it holds whatever the last qualifying
		// onError stored, or null if none did.
		screen.playLoadedPlaylist(item, loaded, screen.errorMessage);
	}

	/**
	 * The item is fixed at construction, so a result is passed on with the item this request was
	 * made for.
	 */
	static final class PlaylistLoadCallback implements MediaRequest.LoadCallback {
		final Audioplayer_1581345316_5d1b242d56 activity;
		final AudioItem item;

		PlaylistLoadCallback(Audioplayer_1581345316_5d1b242d56 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadedPlaylist loaded) {
			Audioplayer_1581345316_5d1b242d56.handleTrackResult(this.activity, this.item, loaded);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 store the message as the activity's error. Other codes are dropped.
			if (code == MediaRequest.ERROR_NOTHING_PLAYABLE || code == MediaRequest.ERROR_UNREADABLE) {
				this.activity.errorMessage = message;
			}
		}
	}

	static final class TrackInfoFiller implements TrackInfoListener {
		final Audioplayer_1581345316_5d1b242d56 activity;
		final AudioItem item;

		TrackInfoFiller(Audioplayer_1581345316_5d1b242d56 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1581345316_5d1b242d56.clearTrackInfo(this.activity);
			// The title comes from the item, not from info, so it is set whether or not info is
			// null.
			this.activity.infoTitle = this.item.title;
			// A null info still shows dialog 2, with empty artist, album and genre.
			if(info != null) {
				this.activity.infoArtist = info.artist;
				this.activity.infoAlbum = info.album;
				this.activity.infoGenre = info.genre;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}

			// The comment is always cleared, whatever info holds.
			this.activity.infoComment = "";
			// The path also comes from the item, even when info is present.
			this.activity.infoPath = this.item.path;
			Audioplayer_1581345316_5d1b242d56.updateDisplayedTrack(this.activity);
			this.activity.showingTrackInfo = true;
			// Here playback is reset after the flag is set and just before the dialog is shown.
			Audioplayer_1581345316_5d1b242d56.resetPlayback(this.activity);
			// Comes last so the dialog reads the fields already written above.
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Audioplayer_1581345316_5d1b242d56 activity;
		final AudioItem item;

		NoInfoRunnable(Audioplayer_1581345316_5d1b242d56 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Fills the same fields as the null-info case of the track-info callback. Here resetPlayback
			// runs before the fields are set, not after showingTrackInfo.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1581345316_5d1b242d56.clearTrackInfo(this.activity);
			Audioplayer_1581345316_5d1b242d56.resetPlayback(this.activity);
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoPath = this.item.path;
			Audioplayer_1581345316_5d1b242d56.updateDisplayedTrack(this.activity);
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Writes no info fields and leaves showingTrackInfo unchanged, so the values from the previous
	 * item stay in place.
	 */
	static final class FailureRunnable implements Runnable {
		final Audioplayer_1581345316_5d1b242d56 activity;

		FailureRunnable(Audioplayer_1581345316_5d1b242d56 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Dialog 3 is removed first.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
