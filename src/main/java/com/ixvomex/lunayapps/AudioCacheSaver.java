/*
 * Writes the map registered under a file name back to that private file on a worker thread and
 * reports by local broadcast. onHandleIntent looks the map up in AudioCacheService by the intent's
 * file name, writes its JSON through write, and sends SAVED or ERROR with the name; a name with no
 * registered map also gives ERROR. The service holds a foreground notification from onCreate to
 * onDestroy, which foregroundNotification also builds for AudioCacheUpdater.
 */
package com.ixvomex.lunayapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap registered under a file name to the app's private file of that name.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	static final String BROADCAST_SAVED = "com.ixvomex.lunayapps.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.ixvomex.lunayapps.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per service instance, before any intent is handled.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// ERROR stays the answer unless a write completes.
		String action = BROADCAST_ERROR;
		if (map != null) {
			try {
				write(this, fileName, map);
				action = BROADCAST_SAVED;
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
		// MODE_PRIVATE replaces the file's content rather than appending, so each save holds the
		// whole map.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The notification of the cache file services while they run in the foreground. */
	static Notification foregroundNotification(Context context) {
		// Built on the "audio_cache" channel id, with the channel's name string as its title.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build();
	}
}
