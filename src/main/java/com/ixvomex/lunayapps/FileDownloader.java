/*
 * Downloads one URL for each queued intent on the service's worker thread. It writes to the
 * temporary path from AudioCacheMap.tempPathOf and renames that file onto the target only when the
 * whole body has arrived. Each step is sent as a local broadcast: DOWNLOADING, one PROGRESS per
 * chunk, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries all extras of the starting
 * intent, so receivers can match it by URL. Cancelling uses shared state: onStartCommand adds the
 * URL to cancelledUrls at once, the worker checks it before and during the copy, and the CANCEL
 * intent's own queued turn removes it.
 */
package com.ixvomex.lunayapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL over HTTP to a path, through a temporary file beside it. Every broadcast
 * carries the extras the download was started with. A CANCEL for a URL stops its download,
 * whether it runs or waits in the queue.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.ixvomex.lunayapps.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = "com.ixvomex.lunayapps.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS = "com.ixvomex.lunayapps.FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_DOWNLOADED = "com.ixvomex.lunayapps.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "com.ixvomex.lunayapps.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.ixvomex.lunayapps.FileDownloader.broadcast.ERROR";
	static final String EXTRA_ACCEPT_HEADER = "com.ixvomex.lunayapps.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixvomex.lunayapps.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "com.ixvomex.lunayapps.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.ixvomex.lunayapps.extra.TOTAL_BYTES";

	/** URLs whose download is cancelled; a CANCEL's own turn in the queue clears its URL. */
	private final Set<String> cancelledUrls = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs when the intent arrives, before earlier queued intents finish, so a running
		// download sees the URL and stops mid-copy. A concurrent set is used because the worker
		// thread reads it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUrls.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The URL is cleared only when the CANCEL reaches the front of the queue. Every
			// download of that URL queued before it is therefore cancelled, while one queued after
			// it runs.
			cancelledUrls.remove(url);
			return;
		}
		final File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		if (cancelledUrls.contains(url)) {
			broadcast(BROADCAST_CANCELLED, intent);
			return;
		}
		// Without overwrite, an existing target counts as already downloaded and no connection is
		// opened.
		if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
			broadcast(BROADCAST_DOWNLOADED, intent);
			return;
		}
		broadcast(BROADCAST_DOWNLOADING, intent);
		final File temp = new File(AudioCacheMap.tempPathOf(target.getPath()));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Any code of 400 or more stops before a file is written; lower codes are read as a
			// body.
			if (code >= 400) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				broadcastError(intent, "Unacceptable content type " + type);
				return;
			}
			// This is -1 when the server sends no length, and it goes out as the total in every
			// PROGRESS broadcast.
			final long total = connection.getContentLengthLong();
			target.getParentFile().mkdirs();
			long bytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				final byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0) {
					// Checked after each read, so a cancel that arrives mid-download drops the
					// chunk just read and leaves the loop.
					if (cancelledUrls.contains(url)) {
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// One PROGRESS is sent per chunk of at most 16384 bytes. A 40000-byte body
					// gives at least three, with byte counts ending at 40000.
					broadcast(new Intent(BROADCAST_PROGRESS)
						.putExtra(EXTRA_PROGRESS_BYTES, bytes)
						.putExtra(EXTRA_TOTAL_BYTES, total), intent);
				}
			}
			if (cancelledUrls.contains(url)) {
				temp.delete();
				broadcast(BROADCAST_CANCELLED, intent);
			} else if (!temp.renameTo(target)) {
				temp.delete();
				broadcastError(intent, "Unable to write " + target);
			} else {
				broadcast(BROADCAST_DOWNLOADED, intent);
			}
		} catch (IOException e) {
			// Any I/O failure, a malformed URL included, removes the partial temp file.
			temp.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastError(Intent started, String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message), started);
	}

	private void broadcast(String action, Intent started) {
		broadcast(new Intent(action), started);
	}

	private void broadcast(Intent broadcast, Intent started) {
		// Extras of the starting intent are added last, after any PROGRESS or error extras. The
		// default category is added so receivers can filter on it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(started.getExtras()));
	}
}
