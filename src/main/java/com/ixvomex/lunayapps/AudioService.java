/*
 * Plays tracks with a MediaPlayer it builds anew for each one. ACTION_PLAY releases any current
 * player, prepares the path asynchronously and starts it in onPrepared; ACTION_STOP releases it
 * and stops the service. The static playlist set by the two playlist hooks is shared by all
 * instances; on completion the service finds the played track in it and plays the following file,
 * or releases the player when the track is last or absent.
 */
package com.ixvomex.lunayapps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer. When a track ends, it goes on with the next track
 * of the playlist it was handed by a playlist manager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {

	static final String ACTION_PLAY = "com.ixvomex.lunayapps.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.ixvomex.lunayapps.AudioService.action.STOP";
	/** The file or URL to play. */
	static final String EXTRA_PATH = "com.ixvomex.lunayapps.AudioService.extra.PATH";
	/** The track's URL in the playlist, where it differs from the path played. */
	static final String EXTRA_TRACK = "com.ixvomex.lunayapps.AudioService.extra.TRACK";

	/**
	 * Volatile, so a playlist set from any thread is seen by onCompletion, which copies it to a
	 * local first.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer player;
	private String track;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Intent createPlayIntent(Context context, String path, String track) {
		return new Intent(ACTION_PLAY, null, context, AudioService.class)
			.putExtra(EXTRA_PATH, path)
			.putExtra(EXTRA_TRACK, track);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			final String path = intent.getStringExtra(EXTRA_PATH);
			final String track = intent.getStringExtra(EXTRA_TRACK);
			// Without EXTRA_TRACK the path is taken as the track itself.
			play(path, track != null ? track : path);
		} else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			release();
			stopSelf();
		}
		// After the process is killed, the system does not restart this service.
		return START_NOT_STICKY;
	}

	private void play(String path, String track) {
		// Releasing first keeps at most one player alive.
		release();
		this.track = track;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed setDataSource leaves no player, so no completion follows.
			release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		final Playlist current = playlist;
		if (current != null && current.files != null) {
			// Stopping at length - 1 keeps i + 1 in range; with files a, b, c, finishing b plays
			// c, and finishing c releases. The next file is played from its playlist URL, not from
			// the cache.
			for (int i = 0; i < current.files.length - 1; i++) {
				if (current.files[i].equals(track)) {
					final String next = current.files[i + 1];
					play(next, next);
					return;
				}
			}
		}
		release();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is driven only by start intents.
		return null;
	}
}
