/*
 * Covers Audioplayer_1611041003_dc580ec6ec, an AudioplayerActivity whose playlist calls are sent
 * to Audioplayer_1611041003_dc580ec6ec_PlaylistManager. Three nested classes write the screen's
 * state: TrackInfoFiller copies fetched metadata, NoInfoRunnable fills in blanks, and
 * FailureRunnable shows only a toast; the first two also set trackInfoLoaded and open
 * DIALOG_TRACK_INFO. getTrackInfoText then formats the six fields with the genre and path labels.
 * PlaylistLoadCallback stores selected error messages in loadErrorMessage and passes that value
 * along when a playlist arrives.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen dc58, on the playlist of Audioplayer_1611041003_dc580ec6ec_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1611041003_dc580ec6ec extends AudioplayerActivity {

	/**
	 * Six values in the order getTrackInfoText passes them; trackPath holds AudioItem.path and is
	 * shown under the path label.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	/**
	 * True once the info dialog has been requested; onTrackInfoDismissed sets it back to false.
	 */
	boolean trackInfoLoaded;
	/**
	 * Stores the message of the last matching load error; nothing here clears it, so a later
	 * successful load still passes an older message.
	 */
	String loadErrorMessage;

	@Override
	Intent createLoadIntent(String fileName) {
		// The manager decides how the file name becomes a load Intent.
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
		// Values are matched to labels by position; the fourth is genre and the sixth is path.
		return formatTrackInfo(R.string.label_genre, R.string.label_path,
			trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
	}

	@Override
	void onTrackInfoDismissed() {
		trackInfoLoaded = false;
	}

	/** Empties the track-info fields. */
	static void clearTrackInfo(Audioplayer_1611041003_dc580ec6ec screen) {
		screen.trackTitle = screen.trackArtist = screen.trackAlbum = screen.trackGenre = screen.trackComment = screen.trackPath = "";
	}

	/** Shows the track-info fields. */
	static void updateDisplayedTrack(Audioplayer_1611041003_dc580ec6ec screen) {
		screen.refreshTrackFields();
	}

	static void resetPlayback(Audioplayer_1611041003_dc580ec6ec screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void handleTrackResult(Audioplayer_1611041003_dc580ec6ec screen, AudioItem item, LoadedPlaylist loaded) {
		// loadErrorMessage is null until onError has stored a matching message.
		screen.playLoadedPlaylist(item, loaded, screen.loadErrorMessage);
	}

	static final class PlaylistLoadCallback
		implements MediaRequest.LoadCallback
	{
		/**
		 * The screen whose fields and error message this callback updates.
		 */
		final Audioplayer_1611041003_dc580ec6ec outer;
		final AudioItem item;

		PlaylistLoadCallback(Audioplayer_1611041003_dc580ec6ec audioplayer_1611041003_dc580ec6ec, AudioItem audioitem)
		{
			outer = audioplayer_1611041003_dc580ec6ec;
			item = audioitem;
		}

		@Override
		public final void onLoaded(LoadedPlaylist loadedplaylist)
		{
			Audioplayer_1611041003_dc580ec6ec.handleTrackResult(outer, item, loadedplaylist);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Messages with other codes are discarded and leave loadErrorMessage unchanged.
			if(code == MediaRequest.ERROR_NOTHING_PLAYABLE || code == MediaRequest.ERROR_UNREADABLE)
				outer.loadErrorMessage = message;
		}
	}

	static final class TrackInfoFiller
		implements TrackInfoListener
	{

		final Audioplayer_1611041003_dc580ec6ec outer;
		final AudioItem item;


		TrackInfoFiller(Audioplayer_1611041003_dc580ec6ec audioplayer_1611041003_dc580ec6ec, AudioItem audioitem)
		{
			outer = audioplayer_1611041003_dc580ec6ec;
			item = audioitem;
		}

		/**
		 * Removes dialog 3, then fills every track field before showDialog(DIALOG_TRACK_INFO). When trackinfo is null,
		 * artist, album and genre become empty strings, so no value from a previous track remains.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1611041003_dc580ec6ec.clearTrackInfo(outer);
			outer.trackTitle = item.title;
			if(trackinfo != null)
			{
				outer.trackArtist = trackinfo.artist;
				outer.trackAlbum = trackinfo.album;
				outer.trackGenre = trackinfo.genre;
			} else
			{
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
			}
			// Comment is always empty and the path always comes from the item, whatever trackinfo
			// holds.
			outer.trackComment = "";
			outer.trackPath = item.path;
			Audioplayer_1611041003_dc580ec6ec.updateDisplayedTrack(outer);
			outer.trackInfoLoaded = true;
			// The reset runs after the flag is set and before the dialog opens.
			Audioplayer_1611041003_dc580ec6ec.resetPlayback(outer);
			outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{

		final Audioplayer_1611041003_dc580ec6ec outer;
		final AudioItem item;

		NoInfoRunnable(Audioplayer_1611041003_dc580ec6ec audioplayer_1611041003_dc580ec6ec, AudioItem audioitem)
		{
			outer = audioplayer_1611041003_dc580ec6ec;
			item = audioitem;
		}

		/**
		 * Fills the same fields as the null-trackinfo case with empty metadata, but here resetPlayback
		 * runs before the fields are set rather than after trackInfoLoaded.
		 */
		@Override
		public final void run()
		{
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1611041003_dc580ec6ec.clearTrackInfo(outer);
			Audioplayer_1611041003_dc580ec6ec.resetPlayback(outer);
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackPath = item.path;
			Audioplayer_1611041003_dc580ec6ec.updateDisplayedTrack(outer);
			outer.trackInfoLoaded = true;
			outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class FailureRunnable
		implements Runnable
	{

		final Audioplayer_1611041003_dc580ec6ec outer;

		FailureRunnable( Audioplayer_1611041003_dc580ec6ec audioplayer_1611041003_dc580ec6ec)
		{
			outer = audioplayer_1611041003_dc580ec6ec;
		}

		@Override
		public final void run()
		{
			// Nothing else is updated, so the track fields and trackInfoLoaded keep the values of
			// the last shown track.
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Dialog 3 is removed before the message is shown.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
