/*
 * Declares the cache operations a bound screen can call: start, cancel and delete downloads by
 * URL, ask whether and where a URL is cached, and set an item's status, flag and progress.
 */
package com.ixvomex.lunayapps;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the screens that bind it.
 */
public interface CacheListener {
	boolean startDownloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean download(String url);
	void cancelDownload(String url);
	boolean deleteCache(String url);
	void setCurrentFile(String fileName);
	void loadFileIfNeeded(String fileName);
	boolean isCached(String url);
	boolean isDownloaded(String url);
	String getCacheDirectory();
	String getCachePath(String url);
	/**
	 * The setters below take a key, while the methods above take a URL.
	 */
	String getItemKey(String url);
	CacheItem getCacheItem(String url);
	void setItemStatus(String key, CacheItem.Status status);
	void setItemFlag(String key, boolean value);
	void setItemProgress(String key, int value);
	void setItemStatusAndProgress(String key, int value, CacheItem.Status s);
}
