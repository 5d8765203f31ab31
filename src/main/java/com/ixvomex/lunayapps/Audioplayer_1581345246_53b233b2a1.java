package com.ixvomex.lunayapps;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen 53b2, on the playlist of Audioplayer_1581345246_53b233b2a1_PlaylistManager.
 * Its helper classes fill its track-info fields.
 */
public class Audioplayer_1581345246_53b233b2a1 extends AudioplayerActivity {

	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean showingTrackInfo;
	String lastErrorMessage;

	@Override
	Intent createLoadIntent(String fileName) {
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
		return formatTrackInfo(R.string.label_genre, R.string.label_description,
			trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}

	@Override
	void onTrackInfoDismissed() {
		showingTrackInfo = false;
	}

	/** Empties the track-info fields. */
	static void access$5300(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.trackTitle = screen.trackArtist = screen.trackAlbum = screen.trackGenre = screen.trackComment = screen.trackDescription = "";
	}

	/** Shows the track-info fields. */
	static void access$5100(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.refreshTrackFields();
	}

	static void access$5500(Audioplayer_1581345246_53b233b2a1 screen) {
		screen.resetPlaybackState();
	}

	/** Plays what a MediaRequest gave for the item. */
	static void access$3300(Audioplayer_1581345246_53b233b2a1 screen, AudioItem item, LoadedPlaylist loaded) {
		screen.playLoadedPlaylist(item, loaded, screen.lastErrorMessage);
	}

	static final class PlaylistLoadCallback implements MediaRequest.LoadCallback {
		final Audioplayer_1581345246_53b233b2a1 this$0;
		final AudioItem val$item;

		PlaylistLoadCallback(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
		{
			this.this$0 = activity;
			this.val$item = item;
		}

		@Override
		public final void onLoaded(LoadedPlaylist loadedPlaylist)
		{
			// Passes the loaded playlist back to the activity together with the item it was requested
			// for.
			Audioplayer_1581345246_53b233b2a1.access$3300(this.this$0, this.val$item, loadedPlaylist);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only codes -3 and -1 record the message; every other error code is ignored.
			if (code == -3 || code == -1) {
				this.this$0.lastErrorMessage = message;
			}
		}
	}

	static final class TrackInfoFiller implements TrackInfoListener {
		final Audioplayer_1581345246_53b233b2a1 this$0;
		final AudioItem val$item;

		TrackInfoFiller(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
		{
			this.this$0 = activity;
			this.val$item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// Dialog 3 is dismissed before the info dialog 2 is shown.
			this.this$0.removeDialog(3);
			Audioplayer_1581345246_53b233b2a1.access$5300(this.this$0);
			this.this$0.trackTitle = this.val$item.title;
			// Without track info, artist, album and genre are blanked; title and description always
			// come from the item.
			if (info == null) {
				this.this$0.trackArtist = "";
				this.this$0.trackAlbum = "";
				this.this$0.trackGenre = "";
			} else {
				this.this$0.trackArtist = info.artist;
				this.this$0.trackAlbum = info.album;
				this.this$0.trackGenre = info.genre;
			}
			this.this$0.trackComment = "";
			this.this$0.trackDescription = this.val$item.description;
			Audioplayer_1581345246_53b233b2a1.access$5100(this.this$0);
			this.this$0.showingTrackInfo = true;
			Audioplayer_1581345246_53b233b2a1.access$5500(this.this$0);
			this.this$0.showDialog(2);
			return;
		}
	}

	static final class NoInfoRunnable implements Runnable {
		final Audioplayer_1581345246_53b233b2a1 this$0;
		final AudioItem val$item;

		NoInfoRunnable(Audioplayer_1581345246_53b233b2a1 activity, AudioItem item)
		{
			this.this$0 = activity;
			this.val$item = item;
		}

		@Override
		public final void run()
		{
			// Shows the info dialog with only the item's title and description; every other field is
			// blank.
			this.this$0.removeDialog(3);
			Audioplayer_1581345246_53b233b2a1.access$5300(this.this$0);
			// Called before the fields are filled here, unlike the listener path, which calls it
			// after.
			Audioplayer_1581345246_53b233b2a1.access$5500(this.this$0);
			this.this$0.trackTitle = this.val$item.title;
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
			this.this$0.trackComment = "";
			this.this$0.trackDescription = this.val$item.description;
			Audioplayer_1581345246_53b233b2a1.access$5100(this.this$0);
			this.this$0.showingTrackInfo = true;
			this.this$0.showDialog(2);
			return;
		}
	}

	static final class FailureRunnable implements Runnable {
		final Audioplayer_1581345246_53b233b2a1 this$0;

		FailureRunnable(Audioplayer_1581345246_53b233b2a1 activity)
		{
			this.this$0 = activity;
		}

		@Override
		public final void run()
		{
			this.this$0.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed in this failure case too.
			Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
			return;
		}
	}
}
