/*
 * Keeps one cache file's entries by URL in an access-ordered LinkedHashMap, so each get or put
 * moves an entry to the end and the first entry is the one used longest ago. Setters go through
 * obtain, which creates a missing entry with its derived path, and put trims the map to capacity,
 * deleting each evicted entry's file and reporting to the delete listener. All access to items
 * holds the map's lock; setStatus calls the status listener after releasing it, and only on a real
 * change. toJson and fromJson carry the entries to and from a cache file.
 */
package com.ixvomex.lunayapps;

import com.ixvomex.lunayapps.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by URL. It holds at most its capacity: the entry used
 * longest ago is dropped first, and its file deleted. The files lie in the app's cache directory,
 * which Android gives the process as java.io.tmpdir.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	/**
	 * With capacity 0, any entry put here is evicted at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String TEMP_SUFFIX = ".tmp";

	private final int capacity;
	/**
	 * The true argument orders by access, so even get changes the order; readers must hold the
	 * lock like writers.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/** The name of the URL's file in the cache directory. */
	public String getKey(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		final int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		return Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public synchronized String getPath(String url) {
		final CacheItem item = items.get(url);
		// A stored entry keeps its own path, which may come from a loaded file; only unknown URLs
		// get a path built from getKey.
		return item != null ? item.path : new File(getDirectory(), getKey(url)).getAbsolutePath();
	}

	public String createTempPath(String url) {
		return tempPathOf(getPath(url));
	}

	/** The temporary file that a download to the given path writes first. */
	static String tempPathOf(String path) {
		return path + TEMP_SUFFIX;
	}

	public synchronized boolean isCached(String url) {
		return url != null && items.containsKey(url);
	}

	public synchronized boolean isDownloaded(String url) {
		final CacheItem item = url != null ? items.get(url) : null;
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String url) {
		final CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized Status getStatus(String url) {
		final CacheItem item = items.get(url);
		// An unknown URL reports READY without adding an entry.
		return item != null ? item.status : Status.READY;
	}

	public void setStatus(String url, Status status) {
		final boolean changed;
		// The comparison and the write happen under the lock; the listener is read once into a
		// local and called outside it.
		synchronized (this) {
			final CacheItem item = obtain(url);
			changed = item.status != status;
			item.status = status;
		}
		final StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	public synchronized void setFlag(String url, boolean downloaded) {
		obtain(url).downloaded = downloaded;
	}

	public synchronized void setProgress(String url, int progress) {
		obtain(url).progress = progress;
	}

	public void setStatusAndProgress(String url, int progress, Status status) {
		setProgress(url, progress);
		setStatus(url, status);
	}

	public synchronized void setTempPath(String url, String tempPath) {
		obtain(url).tempPath = tempPath;
	}

	/** Adds the other map's entries that this map lacks or has not downloaded. */
	public void mergeFrom(AudioCacheMap other) {
		final List<CacheItem> others;
		// Other's values are copied under its lock, and this map is locked per item afterwards, so
		// the two locks are never held together.
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}
		for (CacheItem item : others) {
			synchronized (this) {
				final CacheItem own = items.get(item.url);
				// Example: an own entry with downloaded false is replaced by another's entry with
				// downloaded true; a downloaded own entry is kept either way.
				if (own == null || (!own.downloaded && item.downloaded)) {
					put(item);
				}
			}
		}
	}

	/**
	 * Runs under the caller's lock; creating an entry goes through put, so it can evict the entry
	 * used longest ago.
	 */
	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url, getPath(url));
			put(item);
		}
		return item;
	}

	private void put(CacheItem item) {
		items.put(item.url, item);
		// Example: capacity 2 holding a then b; putting c makes the size 3, so a, the first in
		// access order, is removed and its file deleted.
		while (items.size() > capacity) {
			final Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
			items.remove(eldest.getKey());
			final File file = new File(eldest.getValue().path);
			// A file that no longer exists counts as deleted.
			final boolean deleted = !file.exists() || file.delete();
			final DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
			}
		}
	}

	/**
	 * Entries are written in access order, oldest first, so fromJson putting them in file order
	 * rebuilds the same order.
	 */
	synchronized String toJson() throws JSONException {
		final JSONArray array = new JSONArray();
		for (CacheItem item : items.values()) {
			array.put(new JSONObject()
				.put("url", item.url)
				.put("path", item.path)
				.put("status", item.status.name())
				.put("downloaded", item.downloaded)
				.put("progress", item.progress));
		}
		return array.toString();
	}

	/**
	 * The map has no delete listener, so if the file holds more entries than capacity, the oldest
	 * are evicted and their files deleted unreported. A missing field throws JSONException; an
	 * unknown status name makes Status.valueOf throw IllegalArgumentException.
	 */
	static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap(capacity, null);
		final JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			final JSONObject entry = array.getJSONObject(i);
			final CacheItem item = new CacheItem(entry.getString("url"), entry.getString("path"));
			item.status = Status.valueOf(entry.getString("status"));
			item.downloaded = entry.getBoolean("downloaded");
			item.progress = entry.getInt("progress");
			map.put(item);
		}
		return map;
	}
}
