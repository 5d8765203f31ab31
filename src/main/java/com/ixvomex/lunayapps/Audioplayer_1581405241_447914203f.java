/*
 * Fills in Audioplayer_1581405241_447914203f, a player screen derived from AudioplayerActivity
 * whose playlist calls are forwarded to Audioplayer_1581405241_447914203f_PlaylistManager. The
 * nested callback and runnable classes each hold a final reference to this screen and write its
 * info fields directly: one path uses fetched TrackInfo, one uses empty metadata, and one only
 * shows a toast. getTrackInfoText then reads the fields back with the genre and path labels. The
 * lastError field links the two load callbacks: onError stores a message and onLoaded passes it to
 * playLoadedPlaylist.
 */
package com.ixvomex.lunayapps;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen 4479, on the playlist of Audioplayer_1581405241_447914203f_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581405241_447914203f extends AudioplayerActivity {

	/**
	 * Six display values in the order getTrackInfoText passes them; infoPath takes AudioItem.path
	 * and is shown under the path label.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	/**
	 * True from the moment the info dialog is requested until onTrackInfoDismissed clears it.
	 */
	boolean infoDialogPending;
	/**
	 * Holds the message of the last matching load error; nothing in this class resets it, so it
	 * can outlive the load that produced it.
	 */
	String lastError;

	@Override
	Intent createLoadIntent(String fileName) {
		// The manager builds the load Intent for the given file name; this method adds nothing of
		// its own.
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
		// The fourth argument is labelled as genre and the sixth as path; their order must match
		// the label ids.
		return formatTrackInfo(R.string.label_genre, R.string.label_path,
			infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	@Override
	void onTrackInfoDismissed() {
		infoDialogPending = false;
	}

	/** Empties the track-info fields. */
	static void clearTrackInfo(Audioplayer_1581405241_447914203f screen) {
		screen.infoTitle = screen.infoArtist = screen.infoAlbum = screen.infoGenre = screen.infoComment = screen.infoPath = "";
	}

	/** Shows the track-info fields. */
	static void updateDisplayedTrack(Audioplayer_1581405241_447914203f screen) {
		screen.refreshTrackFields();
	}

	static void resetPlayback(Audioplayer_1581405241_447914203f screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void handleTrackResult(Audioplayer_1581405241_447914203f screen, AudioItem item, LoadedPlaylist loaded) {
		// Forwards the stored lastError, which is null if no matching error has been recorded.
		screen.playLoadedPlaylist(item, loaded, screen.lastError);
	}

	static final class PlaylistLoadCallback implements MediaRequest.LoadCallback
	{

		@Override
		public final void onLoaded(LoadedPlaylist loadedPlaylist)
		{
			Audioplayer_1581405241_447914203f.handleTrackResult(player, item, loadedPlaylist);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only these two codes store the message; other errors leave lastError untouched.
			if(code == MediaRequest.ERROR_NOTHING_PLAYABLE || code == MediaRequest.ERROR_UNREADABLE)
				player.lastError = message;
		}

		PlaylistLoadCallback(Audioplayer_1581405241_447914203f audioplayer_1581405241_447914203f, AudioItem audioitem)
		{
			player = audioplayer_1581405241_447914203f;
			item = audioitem;
		}

		/**
		 * The screen whose lastError this callback writes and whose handleTrackResult it calls.
		 */
		private final Audioplayer_1581405241_447914203f player;
		private final AudioItem item;
	}

	static final class TrackInfoFiller implements TrackInfoListener
	{

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			player.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1581405241_447914203f.clearTrackInfo(player);
			player.infoTitle = item.title;
			// Null trackinfo blanks artist, album and genre instead of leaving the values of an
			// earlier track.
			if(trackinfo != null)
			{
				player.infoArtist = trackinfo.artist;
				player.infoAlbum = trackinfo.album;
				player.infoGenre = trackinfo.genre;
			} else
			{
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoGenre = "";
			}
			// The comment line is always empty on this screen and the path always comes from the
			// item, whatever trackinfo holds.
			player.infoComment = "";
			player.infoPath = item.path;
			Audioplayer_1581405241_447914203f.updateDisplayedTrack(player);
			player.infoDialogPending = true;
			// The reset comes after the fields are shown and the flag is set, and before
			// showDialog; NoInfoRunnable resets straight after clearing instead.
			Audioplayer_1581405241_447914203f.resetPlayback(player);
			player.showDialog(DIALOG_TRACK_INFO);
		}

		TrackInfoFiller(Audioplayer_1581405241_447914203f audioplayer_1581405241_447914203f, AudioItem audioitem)
		{
			player = audioplayer_1581405241_447914203f;
			item = audioitem;
		}

		private final Audioplayer_1581405241_447914203f player;
		private final AudioItem item;
	}

	static final class NoInfoRunnable implements Runnable
	{

		@Override
		public final void run()
		{
			// Yields the same fields as onTrackInfo with null trackinfo, only in a different order
			// of the playback reset.
			player.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audioplayer_1581405241_447914203f.clearTrackInfo(player);
			Audioplayer_1581405241_447914203f.resetPlayback(player);
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoPath = item.path;
			Audioplayer_1581405241_447914203f.updateDisplayedTrack(player);
			player.infoDialogPending = true;
			player.showDialog(DIALOG_TRACK_INFO);
		}

		NoInfoRunnable(Audioplayer_1581405241_447914203f audioplayer_1581405241_447914203f, AudioItem audioitem)
		{
			player = audioplayer_1581405241_447914203f;
			item = audioitem;
		}

		private final Audioplayer_1581405241_447914203f player;
		private final AudioItem item;
	}

	static final class FailureRunnable implements Runnable
	{

		/**
		 * Removes dialog 3 and shows a long toast instead of the info dialog.
		 */
		@Override
		public final void run()
		{
			player.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		FailureRunnable(Audioplayer_1581405241_447914203f audioplayer_1581405241_447914203f)
		{
			player = audioplayer_1581405241_447914203f;
		}

		/**
		 * Only the screen is kept, since this path writes no track field and needs no AudioItem.
		 */
		private final Audioplayer_1581405241_447914203f player;
	}
}
