package com.ixvomex.lunayapps;

/**
 * One entry of an AudioCacheMap: the cached file of a URL, its status and download progress.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public final String url;
	public String path;
	public String tempPath;
	public Status status = Status.READY;
	public boolean downloaded;
	public int progress;

	CacheItem(String url, String path) {
		this.url = url;
		this.path = path;
	}

	/** An item for no URL, given for lookups that find nothing. */
	public static CacheItem empty() {
		return new CacheItem("", "");
	}
}
