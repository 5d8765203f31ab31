/*
 * Loads one cache file's map on a worker thread and reports the outcome by local broadcast.
 * onHandleIntent takes the file name from the start intent, has read turn the private file's bytes
 * into an AudioCacheMap sized by AudioCacheService's default cache size, and registers that map
 * under the same name. The broadcast carries the file name and the merge-and-delete flag copied
 * from the request, so a receiver can match each answer to its request.
 */
package com.ixvomex.lunayapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an AudioCacheMap from the app's private file of the given name and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * One of these three actions is sent for every intent handled.
	 */
	static final String BROADCAST_LOADED = "com.ixvomex.lunayapps.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.ixvomex.lunayapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR = "com.ixvomex.lunayapps.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action;
		try {
			// registerCacheMap runs only after read returns, so on any exception nothing is
			// registered.
			AudioCacheService.registerCacheMap(fileName, read(this, fileName));
			action = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			// An absent file gets its own action, apart from files that fail to read or parse.
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		// The merge flag falls back to false when the request did not carry it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
			.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		try (InputStream in = context.openFileInput(fileName)) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int n;
			// The loop ends when read returns -1 at end of stream.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			// The bytes are decoded as UTF-8, the encoding AudioCacheSaver.write uses.
			return AudioCacheMap.fromJson(bytes.toString(StandardCharsets.UTF_8.name()),
				AudioCacheService.getDefaultCacheSize());
		}
	}
}
