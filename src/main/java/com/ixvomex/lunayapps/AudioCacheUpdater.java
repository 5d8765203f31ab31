package com.ixvomex.lunayapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the key and path are
 * marked downloaded in that file's map, which is then saved. It is started as a foreground
 * service, and answers with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

	static final String ACTION_SET_DOWNLOADED = "com.ixvomex.lunayapps.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_SAVED = "com.ixvomex.lunayapps.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.ixvomex.lunayapps.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String action = BROADCAST_ERROR;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				AudioCacheService.registerCacheMap(fileName, map);
			}
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			action = BROADCAST_SAVED;
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(intent));
	}
}
