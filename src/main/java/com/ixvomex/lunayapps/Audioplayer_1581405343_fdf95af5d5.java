/*
 * Provides the screen Audioplayer_1581405343_fdf95af5d5 on top of AudioplayerActivity; its load
 * Intent comes from newLoadIntent and its playlist is stored in
 * Audioplayer_1581405343_fdf95af5d5_PlaylistManager. Unlike a genre field, it keeps infoYear,
 * taken from TrackInfo.year, and infoLocation, copied from AudioItem.path; getTrackInfoText shows
 * these with the year and path labels. TrackInfoFiller and NoInfoRunnable fill the fields, set
 * showingTrackInfo and open DIALOG_TRACK_INFO, while FailureRunnable only removes the progress
 * dialog and shows a toast. detailsError carries a load error message from onError to later
 * handleTrackResult calls.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen fdf9, on the playlist of Audioplayer_1581405343_fdf95af5d5_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581405343_fdf95af5d5 extends AudioplayerActivity {

	/**
	 * Read positionally by getTrackInfoText; infoYear is the fourth argument and infoLocation the
	 * sixth.
	 */
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
	/**
	 * Raised when the info dialog is requested and lowered only by onTrackInfoDismissed.
	 */
	boolean showingTrackInfo;
	/**
	 * Set only for the two error codes checked in onError; no code here clears it.
	 */
	String detailsError;

	@Override
	Intent createLoadIntent(String fileName) {
		// This manager is called through newLoadIntent, not createLoadIntent as on the other
		// screens.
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
		// The year label goes with the fourth value and the path label with the sixth, so these
		// ids must stay in step with the field order.
		return formatTrackInfo(R.string.label_year, R.string.label_path,
			infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	/** Empties the track-info fields. */
	static void clearTrackInfo(Audioplayer_1581405343_fdf95af5d5 screen) {
		screen.infoTitle = screen.infoArtist = screen.infoAlbum = screen.infoYear = screen.infoComment = screen.infoLocation = "";
	}

	/** Shows the track-info fields. */
	static void updateDisplayedTrack(Audioplayer_1581405343_fdf95af5d5 screen) {
		screen.refreshTrackFields();
	}

	static void resetPlayback(Audioplayer_1581405343_fdf95af5d5 screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void handleTrackResult(Audioplayer_1581405343_fdf95af5d5 screen, AudioItem item, LoadedPlaylist loaded) {
		// detailsError is passed unchanged, null until a matching error has been stored.
		screen.playLoadedPlaylist(item, loaded, screen.detailsError);
	}

	/*
	 * Handler called upon playlist info receipt
	 */
	static final class PlaylistLoadCallback implements MediaRequest.LoadCallback {
		final Audioplayer_1581405343_fdf95af5d5 activity;
		final AudioItem item;

		PlaylistLoadCallback(Audioplayer_1581405343_fdf95af5d5 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadedPlaylist loadedPlaylist) {
			Audioplayer_1581405343_fdf95af5d5.handleTrackResult(this.activity, this.item, loadedPlaylist);
		}

		@Override
		public final void onError(String message, int code) {
			// Other codes are dropped, so an older message stays in detailsError.
			if ((code == MediaRequest.ERROR_NOTHING_PLAYABLE) || (code == MediaRequest.ERROR_UNREADABLE))
				this.activity.detailsError = message;
		}
	}

	static final class TrackInfoFiller implements TrackInfoListener
	{
		final Audioplayer_1581405343_fdf95af5d5 activity;
		final AudioItem item;

		TrackInfoFiller(Audioplayer_1581405343_fdf95af5d5 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1581405343_fdf95af5d5.clearTrackInfo(this.activity);
			this.activity.infoTitle = item.title;
			// A null info blanks artist, album and year; for example, an item titled "B" then
			// shows only "B" and its path.
			if (info != null)
			{
				this.activity.infoArtist = info.artist;
				this.activity.infoAlbum = info.album;
				// This screen reads year from TrackInfo where the other screens read genre.
				this.activity.infoYear = info.year;
			}
			else
			{
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoYear = "";
			}
			// Comment is always blank here, and the location always comes from the item rather
			// than from info.
			this.activity.infoComment = "";
			this.activity.infoLocation = item.path;
			Audioplayer_1581405343_fdf95af5d5.updateDisplayedTrack(this.activity);
			this.activity.showingTrackInfo = true;
			// The reset follows the flag and precedes showDialog; NoInfoRunnable resets earlier,
			// right after clearing.
			Audioplayer_1581405343_fdf95af5d5.resetPlayback(this.activity);
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{
		final Audioplayer_1581405343_fdf95af5d5 activity;
		final AudioItem item;

		NoInfoRunnable(Audioplayer_1581405343_fdf95af5d5 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Same outcome as onTrackInfo with null info, except that playback is reset before the
			// fields are filled.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1581405343_fdf95af5d5.clearTrackInfo(this.activity);
			Audioplayer_1581405343_fdf95af5d5.resetPlayback(this.activity);
			this.activity.infoTitle = item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
			this.activity.infoComment = "";
			this.activity.infoLocation = item.path;
			Audioplayer_1581405343_fdf95af5d5.updateDisplayedTrack(this.activity);
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class FailureRunnable
		implements Runnable
	{
		final Audioplayer_1581405343_fdf95af5d5 activity;

		FailureRunnable(Audioplayer_1581405343_fdf95af5d5 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// No track field and no flag is touched, so values from an earlier track remain for
			// getTrackInfoText.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Dialog 3 is removed first in this path too.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
