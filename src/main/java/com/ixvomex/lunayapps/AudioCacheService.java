/*
 * Keeps a map from audio URLs to cache paths, flags and statuses (AudioCacheMap) and drives the
 * services that fill and persist it: FileDownloader downloads, AudioCacheSaver writes the map,
 * AudioCacheLoader reads it and AudioCacheUpdater records downloads made for another cache file.
 * Their replies arrive as local broadcasts, which four inner receivers turn into map updates and
 * into this service's own broadcasts. The guards savingFileName and loadingFileName drop duplicate
 * saves and loads, while pendingUrls and activeDownloads keep the service in the foreground until
 * counted downloads end. Status changes stamp lastChangeTime, which decides whether a save is
 * needed, and maps are shared through a static registry keyed by file name.
 */
package com.ixvomex.lunayapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixvomex.lunayapps.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

	/**
	 * Name of the cache file the current map belongs to. It starts as "" (set in the constructor),
	 * which setCurrentFile treats as "no file chosen yet". Downloads are tagged with it so the
	 * receivers can tell whether a broadcast concerns the current file.
	 */
	private String cacheFileName;
	/**
	 * File name of the load in flight, or "" when none is. loadCache skips a request for the same
	 * name, and the loader receiver clears the guard when that load ends.
	 */
	private String loadingFileName;
	/**
	 * Name of a load to run once the running save ends. The saver receiver loads it and then
	 * empties it, and loadCache empties it when it loads that same name.
	 */
	private String queuedFileName;
	/**
	 * File name of the save in flight, or "" when none is. startCacheSaver drops a second save of
	 * the same file, and the saver receiver clears it on SAVED, CANCELLED or ERROR.
	 */
	private String savingFileName;

	/**
	 * Both are millisecond timestamps. isSaveNeeded compares them: lastChangeTime is stamped on
	 * each status change and after a load, and lastSavedTime only when the saver confirms a save
	 * of the file it was started for.
	 */
	private long lastChangeTime;
	private long lastSavedTime;

	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Number of downloads counted by showForegroundNotification and not yet ended. Each end
	 * handler lowers it and clamps it at 0, and reaching 0 triggers a save if needed and removes
	 * the foreground notification.
	 */
	private int activeDownloads;
	/**
	 * URLs with a download in progress. It is created lazily and set back to null whenever it
	 * becomes empty, so every reader checks for null first.
	 */
	private Set<String> pendingUrls;

	/**
	 * Called by the map when it deletes a cached file: success is sent as DELETED with the key and
	 * path, and failure as ERROR with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		public final void onDeleteResult(String context, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(context, path);
				return;
			} else {
				broadcastErrorMessage(context, getString(R.string.unable_to_delete_file, path));
				return;
			}
		}
	};

	/**
	 * Attached to every map this service takes as current. Stamping lastChangeTime here is what
	 * makes isSaveNeeded return true after any status change, so a later onDestroy or an end of
	 * downloads persists it. The change is broadcast as STATUS_CHANGE with the status name, then
	 * handed to statusListener when one is set.
	 */
	private StatusListener itemStatusListener = new StatusListener() {
		public final void onStatusChanged(String key, Status status) {

			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_STATUS_CHANGE)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_STATUS, status.name())
		.putExtra(EXTRA_FILE, key));

			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * deleteListener is declared above this field, so it is already set when this initializer
	 * runs. The map is replaced in onCreate only if it is null or the EMPTY sentinel, and later by
	 * selectCacheFile and by merge-loads.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	private StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Size argument given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * @param autoplayIntent sent once the download has finished when autoplay is set
	 */
	public final boolean startDownloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked before the null test because isPending returns false for a null URL. A URL
		// already being downloaded reports success without starting or counting a second download.
		if (isPending(url)) {
			return true;
		}
		if (cacheMap == null || url == null || url.length() <= 0) {
			return false;
		}
		// Without overwrite, a cached entry whose file still exists on disk is reported as READY
		// through ALREADY_IN_CACHE, and no download starts. If the file is gone, the code falls
		// through and downloads it again.
		if (!overwrite && cacheMap.isCached(url)) {
			String cachePath = cacheMap.getPath(url);
			if (new File(cachePath).exists()) {
				cacheMap.setStatus(url, Status.READY);
				broadcastAlreadyInCache(url, cachePath);
				return true;
			}
		}
		// The network test comes before the counter is raised, so a refused request leaves
		// activeDownloads unchanged.
		if (!NetworkUtil.isAvailable()) {
			return false;
		}

		// This counts one active download and keeps the service in the foreground. It comes after
		// the checks above, so only a request that is sent on to the downloader is counted. The
		// DOWNLOADED, CANCELLED and ERROR handlers lower the count. The shared builder keeps the
		// last progress text, so the text is reset here.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		// QUEUED passes through the map's status listener, which stamps lastChangeTime and
		// broadcasts the change. cancelDownload also relies on this status, because it only acts
		// on QUEUED or DOWNLOADING items.
		cacheMap.setStatus(url, Status.QUEUED);
		File dir = new File(cacheMap.getDirectory());
		dir.mkdirs();

		// A temporary path is created and stored on the item, while the downloader is given the
		// final cache path as its target.
		final String tempPath = cacheMap.createTempPath(url);
		cacheMap.setTempPath(url, tempPath);

		// The cache file name travels with the download and comes back in the downloader's
		// broadcasts. FileDownloaderReceiver compares it with cacheFileName to decide whether the
		// result belongs to the current map or must go to the updater.
		final Intent downloadIntent = new Intent(this, FileDownloader.class)
		.putExtra(EXTRA_FROM_URI, url)
		.putExtra(EXTRA_TO_PATH, cacheMap.getPath(url))
		.putExtra("com.ixvomex.lunayapps.extra.ACCEPT_HEADER", "audio/*")
		.putExtra(EXTRA_AUTOPLAY, autoplay)
		.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName)
		.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

		if (autoplayIntent != null) {
			downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		downloadIntent.putExtra(EXTRA_OVERWRITE, false);

		// Responses of type text/html are listed as unacceptable for the downloader.
		final ArrayList<String> mime = new ArrayList<String>();
		mime.add("text/html");
		downloadIntent.putStringArrayListExtra("com.ixvomex.lunayapps.extra.UNACCEPTABLE_MIME_TYPES", mime);

		startService(downloadIntent);

		// The URL is marked pending only after the downloader has been started, and from then on a
		// repeated request for it returns true at the first check.
		addPendingUrl(url);
		return true;
	}

	/**
	 * <i>Starts a download for the given URL without overwriting.</i>
	 */
	public final boolean download(String url) {
		return startDownloadWithOptions(url, false, false, null);
	}

	/**
	 * Sends a CANCEL request to the downloader only while the item is QUEUED or DOWNLOADING, and
	 * any other status does nothing. The status update and the counter decrement follow later,
	 * when the downloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String url) {
		if (cacheMap == null || url == null || url.length() <= 0) {
			return;
		}
		final Status currentStatus = cacheMap.getStatus(url);
		if (currentStatus == Status.QUEUED || currentStatus == Status.DOWNLOADING) {
			startService(new Intent("com.ixvomex.lunayapps.FileDownloader.action.CANCEL", null,
				this.getApplicationContext(), FileDownloader.class)
			.putExtra(EXTRA_FROM_URI, url)
			.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
			.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName));
		}

	}

	/**
	 * Returns false for an empty URL, with no network or when the URL is not cached. Otherwise it
	 * returns true before the delete has finished, and also when the stored path is empty, in
	 * which case nothing changes.
	 */
	public final boolean deleteCache(final String url) {

		if (cacheMap == null || url == null || url.length() <= 0) {
			return false;
		}

		if (!NetworkUtil.isAvailable() || !cacheMap.isCached(url)) {
			return false;
		}

		final String path = cacheMap.getPath(url);
		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				// Deletion runs as a FileDeleteTask, so the result comes back through the
				// callback. Only a successful delete clears the flag, sets READY and broadcasts
				// DELETED, and a failure broadcasts an error message naming the path.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					public final void onResult(boolean deleted) {
						if (deleted) {
							cacheMap.setFlag(url, false);
							cacheMap.setStatus(url, Status.READY);
							broadcastDeleted(url, path);
						} else {
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// The file is already gone, so the entry is reset at once and no DELETED broadcast
				// is sent.
				cacheMap.setFlag(url, false);
				cacheMap.setStatus(url, Status.READY);
			}
		}
		return true;
	}

	/**
	 * Makes the registry's map for fileName current. When none is registered, an empty map is
	 * registered under the name first and a load is started, and its LOADED broadcast later calls
	 * this method again with mergeMap true.
	 */
	private void selectCacheFile(String fileName, boolean mergeMap) {
		final AudioCacheMap existingMap = getCacheMap(fileName);
		if (existingMap == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = itemStatusListener;

			registerCacheMap(fileName, cacheMap);
			loadCache(fileName);
		} else {
			// A map found in the registry may have been put there by another component without
			// listeners, so both listeners are attached before it becomes current.
			existingMap.deleteListener = deleteListener;
			existingMap.statusListener = itemStatusListener;
			// With mergeMap, the current map's entries are folded into the registered map through
			// mergeFrom, so items gathered before the switch are kept. Merging a map into itself
			// is skipped.
			if (mergeMap && cacheMap != null && existingMap != cacheMap) {
				existingMap.mergeFrom(cacheMap);
			}
			cacheMap = existingMap;
		}
		cacheFileName = fileName;
	}

	/**
	 * An empty name is ignored and the same name is a no-op. The first real name after startup
	 * merges the current map in, because its entries belong to no file yet. Switching away from a
	 * named file registers and saves the old map, then selects the new one without merging.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() <= 0) {
			return;
		}
		if (cacheMap != null) {
			if (fileName.equals(cacheFileName)) {
				return;
			}
			if (cacheFileName == null || cacheFileName.length() <= 0) {
				selectCacheFile(fileName, true);
				return;
			} else {
				// The outgoing map is registered under its name before the save starts, so it
				// stays reachable through the registry after cacheMap points elsewhere.
				registerCacheMap(cacheFileName, cacheMap);
				saveCache(cacheFileName);
			}
		}
		// Also reached when cacheMap is null after onDestroy, and then the file is selected
		// without any merge.
		selectCacheFile(fileName, false);
	}

	/**
	 * These lookups return false, "" or CacheItem.empty() once onDestroy has set cacheMap to null.
	 */
	public final boolean isCached(String url) {
		return cacheMap != null ? cacheMap.isCached(url) : false;
	}
	public final boolean isDownloaded(String url) {
		return cacheMap != null ? cacheMap.isDownloaded(url) : false;
	}
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}
	public final String getCachePath(String url) {
		return cacheMap != null ? cacheMap.getPath(url) : "";
	}
	public final String getItemKey(String url) {
		return cacheMap != null ? cacheMap.getKey(url) : "";
	}
	public final CacheItem getCacheItem(String url) {
		return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
	}

	/**
	 * The setters below do nothing when cacheMap is null, and otherwise delegate to the current
	 * map.
	 */
	public final void setItemStatus(String key, Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setItemFlag(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setFlag(key, value);
		}
	}

	public final void setItemProgress(String key, final int value) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, value);
		}
	}

	public final void setItemStatusAndProgress(String key, final int value, final Status s) {
		if (cacheMap != null) {
			cacheMap.setStatusAndProgress(key, value, s);
		}
	}

	/**
	 * Records in private preferences that fileName needs no merge-load. loadFileIfNeeded reads the
	 * same "notfound_" key, and nothing in this class clears it, so a marked file is never
	 * requested by that method again.
	 */
	private static void markFileNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		final SharedPreferences.Editor editor = sp.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	/**
	 * Starts a merge-load of fileName unless it is marked not found or is already the current
	 * file. Its LOADED result is merged into the current map, after which the file is deleted and
	 * marked, so each file is merged at most once on this path.
	 */
	public final void loadFileIfNeeded(String fileName) {
		if (fileName.length() <= 0) {
			return;
		}
		boolean notFound = false;

		if (fileName.length() > 0) {
			final SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				notFound = sp.getBoolean("notfound_" + fileName, false);
			}
		}
		// A merge-load does not set loadingFileName, so the loader receiver handles its broadcasts
		// by the MERGE_AND_DELETE extra and not by the loading guard.
		if (!notFound && !fileName.equals(cacheFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class)
			.putExtra(EXTRA_FILENAME, fileName)
			.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(loadIntent);
		}
	}

	/**
	 * Actions accepted by onStartCommand. ACTION_START only starts the service, and
	 * ACTION_SET_ITEM is accepted without effect.
	 */
	static final String ACTION_START = "com.ixvomex.lunayapps.AudioCache.action.START";
	static final String ACTION_SAVE_CACHE = "com.ixvomex.lunayapps.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.ixvomex.lunayapps.AudioCache.action.LOAD_CACHE";
	static final String ACTION_SET_ITEM = "com.ixvomex.lunayapps.AudioCache.action.SET_ITEM";
	static final String ACTION_DOWNLOAD = "com.ixvomex.lunayapps.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE = "com.ixvomex.lunayapps.AudioCache.action.DELETE";

	/**
	 * Actions of the local broadcasts this service sends, all with CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_SAVED = "com.ixvomex.lunayapps.AudioCache.broadcast.SAVED";
	static final String BROADCAST_LOADED = "com.ixvomex.lunayapps.AudioCache.broadcast.LOADED";
	static final String BROADCAST_CANCELLED = "com.ixvomex.lunayapps.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.ixvomex.lunayapps.AudioCache.broadcast.ERROR";
	static final String BROADCAST_STATUS_CHANGE = "com.ixvomex.lunayapps.AudioCache.broadcast.STATUS_CHANGE";

	static final String BROADCAST_ALREADY_IN_CACHE = "com.ixvomex.lunayapps.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_DOWNLOADING = "com.ixvomex.lunayapps.AudioCache.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "com.ixvomex.lunayapps.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_DELETED = "com.ixvomex.lunayapps.AudioCache.broadcast.DELETED";

	/**
	 * Extra keys shared with the downloader, saver, loader and updater services, and with
	 * receivers of this service's broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.ixvomex.lunayapps.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.ixvomex.lunayapps.extra.MERGE_AND_DELETE";
	static final String EXTRA_ONLY_IF_CHANGED = "com.ixvomex.lunayapps.extra.ONLY_IF_CHANGED";
	static final String EXTRA_KEY = "com.ixvomex.lunayapps.extra.KEY";
	static final String EXTRA_PATH = "com.ixvomex.lunayapps.extra.PATH";
	static final String EXTRA_ERROR_MESSAGE = "com.ixvomex.lunayapps.extra.ERROR_MESSAGE";
	static final String EXTRA_FILE = "com.ixvomex.lunayapps.extra.FILE";
	static final String EXTRA_STATUS = "com.ixvomex.lunayapps.extra.STATUS";
	static final String EXTRA_FROM_URI = "com.ixvomex.lunayapps.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.ixvomex.lunayapps.extra.TO_PATH";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixvomex.lunayapps.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_TIMESTAMP = "com.ixvomex.lunayapps.extra.TIMESTAMP";

	static final String EXTRA_OVERWRITE = "com.ixvomex.lunayapps.extra.OVERWRITE";
	static final String EXTRA_AUTOPLAY = "com.ixvomex.lunayapps.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.ixvomex.lunayapps.extra.AUTOPLAY_INTENT";

	/**
	 * Every call counts one more download. Calling startForeground again with the same id replaces
	 * the notification instead of adding a second one.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Starting with "" lets the equals checks and setCurrentFile run before any file is chosen.
	 * loadingFileName and savingFileName are set to "" in onCreate.
	 */
	public AudioCacheService() {
		super();
		cacheFileName = "";
		queuedFileName = "";
	}

	/**
	 * Process-wide registry of maps by cache file name. It is created on first registration as a
	 * ConcurrentHashMap, and the saver path registers a map before starting the saver for that
	 * name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty or null name is ignored. A null map removes the name's entry, and any other map
	 * replaces it.
	 */
	public static void registerCacheMap(final String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (map != null) {
				cacheMaps.put(fileName, map);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name or before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(final String fileName) {
		return (fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on. This one is created with the same id
		// "audio_cache" that getNotificationBuilder uses, at low importance, hidden on the lock
		// screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
																  getString(R.string.audio_manager_notification_channel),
																  NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the EMPTY sentinel so that the status listener below always
		// has a real map to attach to.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = itemStatusListener;

		// Each receiver is registered only once, on the local broadcast manager, and onDestroy
		// unregisters it and nulls the field.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixvomex.lunayapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixvomex.lunayapps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixvomex.lunayapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixvomex.lunayapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixvomex.lunayapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((downloaderReceiver = new FileDownloaderReceiver()) != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixvomex.lunayapps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixvomex.lunayapps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixvomex.lunayapps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((saverReceiver = new AudioCacheSaverReceiver()) != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// The save and load guards start cleared, so the first request for any file goes
				// through.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixvomex.lunayapps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixvomex.lunayapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixvomex.lunayapps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixvomex.lunayapps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((loaderReceiver = new AudioCacheLoaderReceiver()) != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixvomex.lunayapps.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixvomex.lunayapps.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixvomex.lunayapps.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((updaterReceiver = new AudioCacheUpdaterReceiver()) != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binders get a ServiceBinder that holds this service, so bound clients can call its
		// public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no downloader, saver or loader broadcast reaches a
		// service being torn down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save is requested while cacheMap is still set, and startCacheSaver registers the map
		// under its name so it stays reachable after the reference below is dropped.
		saveCurrentIfChanged();

		// The map can outlive the service in the static registry, so its listeners are detached to
		// stop it calling back into this destroyed instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent startIntent, final int flags, final int startId) {
		// Every branch returns START_NOT_STICKY, so the system does not restart the service with
		// these commands after killing it.
		final String action = startIntent.getAction();
		if (action.equals(ACTION_START)) {
			return Service.START_NOT_STICKY;
		}
		if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = startIntent.getStringExtra(EXTRA_FILENAME);
			// A save without a file name falls back to the current file. With both empty,
			// startCacheSaver ignores the request.
			if ((fileName == null || fileName.length() == 0) && cacheFileName != null && cacheFileName.length() > 0) {
				fileName = cacheFileName;
			}
			// With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
			// the last confirmed save, and without it the save always happens.
			if (!startIntent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
			|| isSaveNeeded()) {
				saveCache(fileName);
			}
			return Service.START_NOT_STICKY;
		}
		// Falls back to the current file like the save branch, and loadCache skips the request if
		// that file is already loading.
		if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = startIntent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && cacheFileName != null && cacheFileName.length() > 0) {
				fileName = cacheFileName;
			}
			loadCache(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			startDownloadWithOptions(startIntent.getStringExtra(EXTRA_FROM_URI),
					startIntent.getBooleanExtra(EXTRA_OVERWRITE, false),
					startIntent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					startIntent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else if (action.equals(ACTION_DELETE)) {
			deleteCache(startIntent.getStringExtra(EXTRA_FROM_URI));
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Saves the current file only when isSaveNeeded reports a change since the last confirmed
	 * save.
	 */
	private void saveCurrentIfChanged() {
		if (isSaveNeeded()) {
			startCacheSaver(cacheFileName, cacheMap);
		}
	}

	private void saveCache(final String fileName) {
		startCacheSaver(fileName, cacheMap);
	}

	/**
	 * Registers the map under the file name and starts the saver for it,
	 * unless that file is already being saved.
	 */
	private void startCacheSaver(String fileName, AudioCacheMap map) {
		// The name is checked against savingFileName so that a save already running for the same
		// file is not started twice, while a save for another file can still start.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, map);
			saveIntent.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			// On Android O and later this uses startForegroundService, so the saver service must
			// call startForeground soon after it starts.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Starts the loader for fileName and records it as loading, so a second request for the same
	 * file is ignored until the loader receiver clears the guard.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
			return;
		}
		Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class)
		.putExtra(EXTRA_FILENAME, fileName);
		loadingFileName = fileName;
		startService(loadIntent);

		// A load that was waiting for this file has now started, so it is taken off the queue.
		if (fileName.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * Example: a status change at 1000 ms followed by SAVED at 1500 ms gives false, and a change
	 * at 2000 ms makes it true again until the next SAVED.
	 */
	private boolean isSaveNeeded() {
		return lastChangeTime > lastSavedTime;
	}

	private void broadcastAlreadyInCache(String key, String path) {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_ALREADY_IN_CACHE)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_FROM_URI, key)
		.putExtra(EXTRA_TO_PATH, path));
	}

	final void broadcastDownloaded(String key, String path) {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_DOWNLOADED)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_FROM_URI, key)
		.putExtra(EXTRA_TO_PATH, path));
	}

	final void broadcastDeleted(String key, String path) {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_DELETED)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_FROM_URI, key)
		.putExtra(EXTRA_TO_PATH, path));
	}

	/**
	 * Generic error with an empty EXTRA_FILE, used when no message is available.
	 */
	final void broadcastError() {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_ERROR)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_FILE, ""));
	}

	/**
	 * Error carrying a message, with EXTRA_FILE set to the URL or file concerned.
	 */
	final void broadcastErrorMessage(String file, String message) {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_ERROR)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_ERROR_MESSAGE, message)
		.putExtra(EXTRA_FILE, file));
	}

	final void broadcastLoaded(String fileName) {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_LOADED)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_FILENAME,  fileName));
	}

	final void broadcastCancelled(String fileName) {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_CANCELLED)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_FILENAME, fileName));
	}

	/**
	 * Creates the set lazily, because the end handlers null it whenever it empties.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Safe for a null URL and a null set, and false in both cases.
	 */
	final boolean isPending(String url) {
		return (pendingUrls != null && (url != null && (pendingUrls.contains(url))));
	}

	/**
	 * Handles the downloader's broadcasts. A broadcast counts when it was started for the current
	 * file or when the current map reports the key as downloaded, and broadcasts that pass neither
	 * test are ignored, apart from DOWNLOADED, which is still sent to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The cache file name was put on the download intent by startDownloadWithOptions and
			// is compared with the current one here.
			final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean isCurrentFile = (fileName != null && fileName.equals(cacheFileName));

			if ("com.ixvomex.lunayapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				// A missing or empty key is ignored.
				if (key != null && key.length() > 0
				&& (isCurrentFile || cacheMap.isDownloaded(key))) {
					final String path = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setStatus(key, Status.DOWNLOADING);

					// Marking the URL pending here also covers downloads started elsewhere, so a
					// repeated download request for it returns early.
					addPendingUrl(key);
					AudioCacheService.this.broadcastDownloading(key, path);
				}
			}

			if ("com.ixvomex.lunayapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(key)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setFlag(key, true);

						cacheMap.setStatus(key, Status.DOWNLOADED);

						// Computed before the key is removed from pendingUrls below, because after
						// the removal isPending would always be false.
						boolean decrementActiveCount = isCurrentFile || isPending(key);

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						// The autoplay intent supplied to startDownloadWithOptions is fired once
						// the file is in place. A cancelled PendingIntent is ignored.
						if (autoplay) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// The set is nulled when emptied, so isPending and addPendingUrl start
						// fresh.
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);

						// When the last counted download ends, the count is clamped at 0, the map
						// is saved if it changed, and the foreground notification is removed.
						if (decrementActiveCount) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// downloads for another cache file are recorded by the updater service
					if (!isCurrentFile) {
						// The updater is sent the downloader's own extras too, including any
						// autoplay flag and intent, and its SAVED reply is handled by
						// AudioCacheUpdaterReceiver.
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.ixvomex.lunayapps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
							updaterIntent.putExtra(EXTRA_KEY, key);
							updaterIntent.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			// Progress only updates the shared notification and leaves the map unchanged.
			if ("com.ixvomex.lunayapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0
				&& (isCurrentFile || cacheMap.isDownloaded(key))) {
					final long progress = intent.getLongExtra("com.ixvomex.lunayapps.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.ixvomex.lunayapps.extra.TOTAL_BYTES", 0);

					// Shows just the file name: "/data/cache/song.mp3" becomes "song.mp3". A
					// backslash is only tried when there is no slash, and with neither separator
					// the whole path is shown.
					String text = "";
					final String p = intent.getStringExtra(EXTRA_TO_PATH);
					if (p != null) {
						text = p;
						int i = text.lastIndexOf('/');
						if (i < 0) {
							i = text.lastIndexOf('\\');
						}
						if (i >= 0) {
							text = text.substring(i + 1);
						}
					}
					// The byte counts are cast to int for setProgress. Notifying with the
					// foreground id updates that notification in place, and setOnlyAlertOnce keeps
					// the updates silent.
					Notification notification = getNotificationBuilder()
					.setContentText(text)
					.setProgress((int) total, (int) progress, false).build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// A cancel ends a counted download just as DOWNLOADED does, but it sends no broadcast
			// from here. The status change still reaches listeners as STATUS_CHANGE.
			if ("com.ixvomex.lunayapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0
				&& (isCurrentFile || cacheMap.isDownloaded(key))) {
					cacheMap.setStatus(key, Status.CANCELLED);

					// Downloads of other files that were never counted here are not decremented,
					// which keeps activeDownloads from dropping for downloads it did not count.
					if (isCurrentFile || isPending(key)) {

						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

			// A failed download is marked ERROR and ends like a cancel, but an error broadcast is
			// also sent.
			if ("com.ixvomex.lunayapps.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0
				&& (isCurrentFile || cacheMap.isDownloaded(key))) {
					cacheMap.setStatus(key, Status.ERROR);

					// A downloader message is passed on without EXTRA_FILE, and without a message
					// the generic error is sent.
					String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (error != null && error.length() > 0) {
						broadcastManager.sendBroadcast(new Intent()
						.setAction(BROADCAST_ERROR)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_ERROR_MESSAGE, error));
					} else {
						AudioCacheService.this.broadcastError();
					}

					if (isCurrentFile || isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the saver's results, each only for the file named in savingFileName, so a result for
	 * another file is ignored. Any of the three outcomes clears the guard and starts a load that
	 * was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixvomex.lunayapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a confirmed save moves lastSavedTime, so after a cancel or error
					// isSaveNeeded still reports the change.
					lastSavedTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastSaved(fileName);
					savingFileName = "";

					// The queue is emptied after loadCache as well, in case its name did not match
					// the queued name inside loadCache.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.ixvomex.lunayapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.ixvomex.lunayapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					AudioCacheService.this.broadcastError();
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's results. A merge-load started by loadFileIfNeeded is recognized by
	 * MERGE_AND_DELETE, and a plain load is recognized by matching cacheFileName or
	 * loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixvomex.lunayapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String loadedFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (loadedFileName != null && loadedFileName.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						// merge the loaded map into the current one, then delete the loaded file
						if (loadedFileName.length() > 0
						&& !loadedFileName.equals(cacheFileName)) {
							// The loaded map is looked up in the registry by the loaded file's
							// name, and nothing happens when no map is registered under it.
							final AudioCacheMap loadedMap = AudioCacheService.getCacheMap(loadedFileName);
							if (loadedMap != null) {
								loadedMap.deleteListener = deleteListener;
								loadedMap.statusListener = itemStatusListener;
								// The current map's entries are merged into the loaded map, which
								// then becomes current under the current file name, so later saves
								// write the combined data to that file.
								if (loadedMap != cacheMap) {
									if (cacheMap != null) {
										loadedMap.mergeFrom(cacheMap);
									}
								}
								cacheMap = loadedMap;
								AudioCacheService.registerCacheMap(cacheFileName, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory, and the deletion result is ignored.
								File currentFile = AudioCacheService.this.getFileStreamPath(loadedFileName);
								String currentFilePath = currentFile.getAbsolutePath();

								if (currentFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										public final void onResult(boolean deleted) {
											// the result is not used
										}
									}).execute(currentFilePath);
								}
								// Marking the file and dropping its registry entry keep
								// loadFileIfNeeded from merging the same file again.
								markFileNotFound(AudioCacheService.this, loadedFileName);
								if (loadedFileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(loadedFileName);
								}
								// Stamping the change time makes isSaveNeeded true, so the merged
								// map is saved under the current file name at the next save.
								lastChangeTime = System.currentTimeMillis();
								AudioCacheService.this.broadcastLoaded(loadedFileName);
							}
						}
					} else if (loadedFileName.equals(cacheFileName)) {
						// The current file's data has arrived: selectCacheFile picks up the
						// registered map and merges in entries added while the load ran. The
						// stamped change time then marks the result for saving.
						selectCacheFile(loadedFileName, true);
						if (loadedFileName.equals(AudioCacheService.this.queuedFileName)) {
							AudioCacheService.this.queuedFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(loadedFileName);
						loadingFileName = "";
					} else if (loadedFileName.equals(loadingFileName)) {
						// A file that is no longer current was loaded: the load has ended, so a
						// later load of that file is not skipped.
						loadingFileName = "";
					}
				}
			}

			// Only the load named in loadingFileName is reported as cancelled and cleared.
			if ("com.ixvomex.lunayapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}

			if ("com.ixvomex.lunayapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file for a merge-load is marked so it is not requested again. A
				// missing file for a plain load is reported as an error.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markFileNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			}

			if ("com.ixvomex.lunayapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Merge-load errors are ignored and the file is left unmarked, so a later
				// loadFileIfNeeded call tries it again.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						AudioCacheService.this.broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's replies for downloads that belonged to another cache file. Pending
	 * keys are removed and their counted download ended, using the same clamp, save and
	 * stop-foreground steps as FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The autoplay intent arrives through the downloader extras that were copied onto the
			// updater intent.
			if ("com.ixvomex.lunayapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Keys still pending also end their counted download, while any other key only
					// gets the DOWNLOADED broadcast.
					if (AudioCacheService.this.isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}

			// Cancel and error replies only do the bookkeeping for pending keys, and send no
			// broadcast.
			if ("com.ixvomex.lunayapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

			if ("com.ixvomex.lunayapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Sent when the downloader reports that it has started a download, with its URL and target
	 * path.
	 */
	private void broadcastDownloading(String key, String path) {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_DOWNLOADING)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_FROM_URI, key)
		.putExtra(EXTRA_TO_PATH, path));
	}

	/**
	 * The builder is created once and shared, so content text and progress set during one download
	 * persist until changed. It uses the "audio_cache" channel created in onCreate and is marked
	 * ongoing, so the user cannot swipe it away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
			.setContentTitle(this.getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Sent by the saver receiver after the file named in savingFileName has been saved.
	 */
	private void broadcastSaved(String fileName) {
		broadcastManager.sendBroadcast(new Intent()
		.setAction(BROADCAST_SAVED)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.putExtra(EXTRA_FILENAME, fileName));
	}
}
