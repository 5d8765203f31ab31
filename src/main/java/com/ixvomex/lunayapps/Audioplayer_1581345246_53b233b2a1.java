/*
 * Supplies one player screen on top of AudioplayerActivity: the playlist calls go to
 * Audioplayer_1581345246_53b233b2a1_PlaylistManager, and each factory method returns a small
 * helper object holding this screen and, where needed, the AudioItem. TrackInfoFiller and
 * NoInfoRunnable write the six track fields, set showingTrackInfo and show DIALOG_TRACK_INFO, and
 * getTrackInfoText later reads those fields back under the genre and description labels.
 * PlaylistLoadCallback stores the message of two error codes in lastErrorMessage, which
 * handleTrackResult passes along with each loaded playlist. FailureRunnable leaves all of this
 * state as it was.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen 53b2, on the playlist of Audioplayer_1581345246_53b233b2a1_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581345246_53b233b2a1 extends AudioplayerActivity {

	/**
	 * Read by getTrackInfoText in this order; the fourth value appears under the genre label and
	 * the sixth, copied from AudioItem.description, under the description label.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	/**
	 * Set to true just before DIALOG_TRACK_INFO is shown, and back to false only in
	 * onTrackInfoDismissed.
	 */
	boolean showingTrackInfo;
	/**
	 * Written only by PlaylistLoadCallback.onError and never cleared here, so a message from one
	 * failed load is still handed to later handleTrackResult calls until a matching error replaces
	 * it.
	 */
	String lastErrorMessage;

	@Override
	Intent createLoadIntent(String fileName) {
		// Which playlist file gets loaded, and how, is decided by the manager class; this screen
		// only forwards the call.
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
		// The fields are passed by position, so swapping two of them would show a value under the
		// wrong label.
		return formatTrackInfo(R.string.label_genre, R.string.label_description,
			trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	/** Empties the track-info fields. */
	static void clearTrackInfo(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.trackTitle = screen.trackArtist = screen.trackAlbum = screen.trackGenre = screen.trackComment = screen.trackDescription = "";
	}

	/** Shows the track-info fields. */
	static void updateDisplayedTrack(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.refreshTrackFields();
	}

	static void resetPlayback(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void handleTrackResult(Audioplayer_1581345246_53b233b2a1 screen, AudioItem item, LoadedPlaylist loaded) {
		// The stored message goes along with every result; it is null until a matching onError has
		// run, because an uninitialised String field starts as null.
		screen.playLoadedPlaylist(item, loaded, screen.lastErrorMessage);
	}

	static final class PlaylistLoadCallback implements MediaRequest.LoadCallback {
		final Audioplayer_1581345246_53b233b2a1 activity;
		final AudioItem item;

		PlaylistLoadCallback(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadedPlaylist loadedPlaylist)
		{
			Audioplayer_1581345246_53b233b2a1.handleTrackResult(this.activity, this.item, loadedPlaylist);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Any other code is ignored, so lastErrorMessage keeps whatever it held before.
			if (code == MediaRequest.ERROR_NOTHING_PLAYABLE || code == MediaRequest.ERROR_UNREADABLE) {
				this.activity.lastErrorMessage = message;
			}
		}
	}

	static final class TrackInfoFiller implements TrackInfoListener {
		final Audioplayer_1581345246_53b233b2a1 activity;
		final AudioItem item;

		TrackInfoFiller(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// The progress dialog is removed first on every path, whether or not info is null.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1581345246_53b233b2a1.clearTrackInfo(this.activity);
			this.activity.trackTitle = this.item.title;
			// With null info the three metadata fields become empty, so an item titled "A" shows
			// "A" with blank artist, album and genre rather than values left from the previous
			// track.
			if (info == null) {
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackGenre = "";
			} else {
				this.activity.trackArtist = info.artist;
				this.activity.trackAlbum = info.album;
				this.activity.trackGenre = info.genre;
			}
			// Every write to trackComment in this class is an empty string, so that line of the
			// dialog is always blank.
			this.activity.trackComment = "";
			this.activity.trackDescription = this.item.description;
			Audioplayer_1581345246_53b233b2a1.updateDisplayedTrack(this.activity);
			this.activity.showingTrackInfo = true;
			// Playback is reset after the flag is raised and before the dialog opens;
			// NoInfoRunnable does the reset earlier, straight after clearing.
			Audioplayer_1581345246_53b233b2a1.resetPlayback(this.activity);
			this.activity.showDialog(DIALOG_TRACK_INFO);
			return;
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Audioplayer_1581345246_53b233b2a1 activity;
		final AudioItem item;

		NoInfoRunnable(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Gives the same fields as onTrackInfo with null info, but resetPlayback runs before
			// the title and description are copied from the item.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1581345246_53b233b2a1.clearTrackInfo(this.activity);
			Audioplayer_1581345246_53b233b2a1.resetPlayback(this.activity);
			this.activity.trackTitle = this.item.title;
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
			this.activity.trackComment = "";
			this.activity.trackDescription = this.item.description;
			Audioplayer_1581345246_53b233b2a1.updateDisplayedTrack(this.activity);
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(DIALOG_TRACK_INFO);
			return;
		}
	}

	static final class FailureRunnable implements Runnable {
		final Audioplayer_1581345246_53b233b2a1 activity;

		FailureRunnable(Audioplayer_1581345246_53b233b2a1 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// No track field and no flag is changed here, so the previous track's values stay in
			// place for a later getTrackInfoText.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Dialog 3 is dismissed in this failure case too.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			return;
		}
	}
}
