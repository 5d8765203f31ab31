/*
 * Fetches a playlist URL on a new thread, parses it line by line as M3U, and posts the result to
 * the main looper. An #EXTINF line gives the title for the next entry line. Blank lines and other
 * lines starting with # are skipped, and each entry is resolved against the playlist URL. onLoaded
 * is called in every case, after onError when something failed, so callbacks must accept an empty
 * list.
 */
package com.ixvomex.lunayapps;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a remote playlist (M3U) off the main thread and answers its callback on the main thread
 * with the entries. When there are none, the callback first gets an error code: -1 when the
 * playlist could not be read, -3 when it holds nothing playable.
 */
public class MediaRequest {

	public interface LoadCallback {
		void onLoaded(LoadedPlaylist p);
		void onError(String message, int code);
	}

	static final int ERROR_UNREADABLE = -1;
	static final int ERROR_NOTHING_PLAYABLE = -3;

	private final String path;
	private final LoadCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MediaRequest(String path, LoadCallback callback) {
		this.path = path;
		this.callback = callback;
	}

	public void start() {
		new Thread(this::load, "MediaRequest").start();
	}

	private void load() {
		final List<AudioItem> items = new ArrayList<>();
		String message = null;
		int code = 0;
		try {
			final URL base = new URL(path);
			final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String title = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// The title is everything after the first comma: "#EXTINF:123,Song A"
						// gives "Song A". With no comma, indexOf returns -1 and the whole line,
						// tag included, becomes the title.
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						items.add(new AudioItem(title != null ? title : line, "",
							new URL(base, line).toString(), "audio"));
						// Reset so that a title applies to one entry only.
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			if (items.isEmpty()) {
				message = "Nothing playable in " + path;
				code = ERROR_NOTHING_PLAYABLE;
			}
		} catch (IOException e) {
			// Entries read before the failure are dropped, so an error code always comes with an
			// empty list.
			items.clear();
			message = e.toString();
			code = ERROR_UNREADABLE;
		}
		final String error = message;
		final int errorCode = code;
		handler.post(() -> {
			if (error != null) {
				callback.onError(error, errorCode);
			}
			callback.onLoaded(new LoadedPlaylist(path, items));
		});
	}
}
