/*
 * Implements the screen Audioplayer_1611041131_1f4199eeae on AudioplayerActivity, sending its
 * playlist calls to Audioplayer_1611041131_1f4199eeae_PlaylistManager. Its nested helpers call the
 * instance methods clearPendingTrack and handleLoadedPlaylist directly, along with
 * refreshTrackFields and resetPlaybackState, rather than going through static wrappers.
 * TrackInfoFiller and NoInfoRunnable fill six fields, with the description taken from the item,
 * set showingTrackInfo and open DIALOG_TRACK_INFO; getTrackInfoText shows those fields with the
 * genre and description labels. errorMessage carries a load error from onError into
 * handleLoadedPlaylist.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen 1f41, on the playlist of Audioplayer_1611041131_1f4199eeae_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1611041131_1f4199eeae extends AudioplayerActivity {

	/**
	 * Read in this order by getTrackInfoText; trackDescription is copied from
	 * AudioItem.description.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	/**
	 * Raised when the info dialog is requested and lowered by onTrackInfoDismissed.
	 */
	boolean showingTrackInfo;
	/**
	 * Written only in PlaylistLoadCallback.onError and never reset here, so it can be passed along
	 * with results of later loads.
	 */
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
		// Positional: the fourth value appears under the genre label and the sixth under the
		// description label.
		return formatTrackInfo(R.string.label_genre, R.string.label_description,
			trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	/** Empties the track-info fields. */
	void clearPendingTrack() {
		// Both helpers call this first, and then overwrite every field anyway.
		trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackDescription = "";
	}

	/** Plays what a MediaRequest gave for the item. */
	void handleLoadedPlaylist(AudioItem item, LoadedPlaylist loaded) {
		// errorMessage is null until a matching error has been stored.
		playLoadedPlaylist(item, loaded, errorMessage);
	}

	static final class PlaylistLoadCallback implements MediaRequest.LoadCallback {
		final Audioplayer_1611041131_1f4199eeae  audioplayer;
		final AudioItem item;

		PlaylistLoadCallback(Audioplayer_1611041131_1f4199eeae audioplayer, AudioItem audioItem) {
			this.audioplayer = audioplayer;
			this.item = audioItem;
		}

		@Override
		public final void onLoaded(LoadedPlaylist loadedPlaylist) {
			audioplayer.handleLoadedPlaylist(item, loadedPlaylist);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 keep the message.
			switch ( code ) {
				// The two cases fall through to the same assignment; with no default case, any
				// other code changes nothing.
				case MediaRequest.ERROR_NOTHING_PLAYABLE:
				case MediaRequest.ERROR_UNREADABLE:
					audioplayer.errorMessage = message;
			}
		}
	}

	static final class TrackInfoFiller implements TrackInfoListener {
		final Audioplayer_1611041131_1f4199eeae  audioplayer;
		final AudioItem item;

		TrackInfoFiller(Audioplayer_1611041131_1f4199eeae audioplayer, AudioItem audioItem) {
			this.audioplayer = audioplayer;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audioplayer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// The progress dialog is already gone at this point, before any field changes.
			audioplayer.clearPendingTrack();
			audioplayer.trackTitle = item.title;
			// A null trackInfo blanks artist, album and genre instead of keeping the previous
			// track's values.
			if ( trackInfo != null ) {
				audioplayer.trackArtist = trackInfo.artist;
				audioplayer.trackAlbum = trackInfo.album;
				audioplayer.trackGenre = trackInfo.genre;
			} else {
				audioplayer.trackArtist = "";
				audioplayer.trackAlbum = "";
				audioplayer.trackGenre = "";
			}
			// Comment is always blank on this screen; title and description always come from the
			// item.
			audioplayer.trackComment = "";
			audioplayer.trackDescription = item.description;
			audioplayer.refreshTrackFields();
			audioplayer.showingTrackInfo = true;
			// The reset follows the flag and precedes showDialog; NoInfoRunnable resets earlier,
			// right after clearing.
			audioplayer.resetPlaybackState();
			audioplayer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Audioplayer_1611041131_1f4199eeae  audioplayer;
		final AudioItem item;

		NoInfoRunnable(Audioplayer_1611041131_1f4199eeae audioplayer, AudioItem audioItem) {
			this.audioplayer = audioplayer;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			// Produces the same fields as onTrackInfo with null trackInfo, apart from where
			// resetPlaybackState runs.
			audioplayer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			audioplayer.clearPendingTrack();
			audioplayer.resetPlaybackState();
			audioplayer.trackTitle = item.title;
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
			audioplayer.trackComment = "";
			audioplayer.trackDescription = item.description;
			audioplayer.refreshTrackFields();
			audioplayer.showingTrackInfo = true;
			audioplayer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class FailureRunnable implements Runnable {
		final Audioplayer_1611041131_1f4199eeae  audioplayer;

		FailureRunnable(Audioplayer_1611041131_1f4199eeae audioplayer) {
			this.audioplayer = audioplayer;
		}

		@Override
		public final void run() {
			// No track field and no flag is changed, so the previous track's values stay in place.
			audioplayer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
