package com.ixvomex.lunayapps;

import android.content.Intent;
import android.widget.Toast;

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

	/*
	 * Handler called upon playlist info receipt
	 */
	static final class PlaylistLoadCallback implements MediaRequest.LoadCallback {
		final Audioplayer_1581405343_fdf95af5d5 this$0;
		final AudioItem val$item;

		PlaylistLoadCallback(Audioplayer_1581405343_fdf95af5d5 paramPlayer, AudioItem paramAudioItem)
		{
			this.this$0 = paramPlayer;
			this.val$item = paramAudioItem;
		}

		@Override
		public final void onLoaded(LoadedPlaylist paramLoadedPlaylist) {
			// Passes the item captured when the listener was created, not one looked up later.
			Audioplayer_1581405343_fdf95af5d5.access$3300(this.this$0, this.val$item, paramLoadedPlaylist);
		}

		@Override
		public final void onError(String paramString, int paramInt) {
			// Only codes -3 and -1 record the message in detailsError. Other codes are ignored.
			if ((paramInt == -3) || (paramInt == -1))
				this.this$0.detailsError = paramString;
		}
	}

	static final class TrackInfoFiller implements TrackInfoListener
	{
		final Audioplayer_1581405343_fdf95af5d5 this$0;
		final AudioItem val$item;

		TrackInfoFiller(Audioplayer_1581405343_fdf95af5d5 paramPlayer, AudioItem paramAudioItem)
		{
			this.this$0 = paramPlayer;
			this.val$item = paramAudioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo paramTrackInfo)
		{
			this.this$0.removeDialog(3);
			Audioplayer_1581405343_fdf95af5d5.access$5300(this.this$0);
			this.this$0.infoTitle = val$item.title;
			// Without track info, artist, album and year are set to empty so values from the previous
			// track don't show.
			if (paramTrackInfo != null)
			{
				this.this$0.infoArtist = paramTrackInfo.artist;
				this.this$0.infoAlbum = paramTrackInfo.album;
				this.this$0.infoYear = paramTrackInfo.year;
			}
			else
			{
				this.this$0.infoArtist = "";
				this.this$0.infoAlbum = "";
				this.this$0.infoYear = "";
			}
			// The comment is always cleared, whether or not track info arrived.
			this.this$0.infoComment = "";
			this.this$0.infoLocation = val$item.path;
			Audioplayer_1581405343_fdf95af5d5.access$5100(this.this$0);
			this.this$0.showingTrackInfo = true;
			Audioplayer_1581405343_fdf95af5d5.access$5500(this.this$0);
			// Called only after every info field is set, so the dialog shows the new values.
			this.this$0.showDialog(2);
		}
	}

	static final class NoInfoRunnable
		implements Runnable
	{
		final Audioplayer_1581405343_fdf95af5d5 this$0;
		final AudioItem val$item;

		NoInfoRunnable(Audioplayer_1581405343_fdf95af5d5 paramPlayer, AudioItem paramAudioItem)
		{
			this.this$0 = paramPlayer;
			this.val$item = paramAudioItem;
		}

		@Override
		public final void run()
		{
			// Fallback with no track info: only title and location get values, and every other field
			// is set to empty.
			this.this$0.removeDialog(3);
			Audioplayer_1581405343_fdf95af5d5.access$5300(this.this$0);
			Audioplayer_1581405343_fdf95af5d5.access$5500(this.this$0);
			this.this$0.infoTitle = val$item.title;
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
			this.this$0.infoComment = "";
			this.this$0.infoLocation = val$item.path;
			Audioplayer_1581405343_fdf95af5d5.access$5100(this.this$0);
			this.this$0.showingTrackInfo = true;
			// Called last, after every info field is set.
			this.this$0.showDialog(2);
		}
	}

	static final class FailureRunnable
		implements Runnable
	{
		final Audioplayer_1581405343_fdf95af5d5 this$0;

		FailureRunnable(Audioplayer_1581405343_fdf95af5d5 paramPlayer)
		{
			this.this$0 = paramPlayer;
		}

		@Override
		public final void run()
		{
			this.this$0.removeDialog(3);
			// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first in this path too.
			Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
