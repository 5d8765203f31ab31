/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * Load reads a file through a PlaylistLoader and checks its age. Expand builds a new playlist from
 * four string-array resources plus the metadata of the static current playlist. Save writes the
 * current playlist to a file. Every status change is written to shared preferences so other
 * components can poll it through readStatus and the isX helpers, and the static currentPlaylist is
 * shared across service instances and replaced after a successful load or expand.
 */
package com.ixvomex.lunayapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1621784828_0824e040f5_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names are built from this prefix, while the extra keys below spell out
     * their own fixed prefix, so changing PREFIX leaves the extras unchanged.
     */
    private static final String PREFIX = "com.ixvomex.lunayapps.Audioplayer_1621784828_0824e040f5.PlaylistManager.";

	// Intent actions and broadcasts
	public static final String ACTION_LOAD = PREFIX+"action.LOAD";
	public static final String ACTION_SAVE = PREFIX+"action.SAVE";
	public static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvomex.lunayapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvomex.lunayapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixvomex.lunayapps.PlaylistManager.extra.STATUS";

	/**
	 * The status should be maintained in preferences
	 */
	public static final String SHARED_PREF_NAME = "com.ixvomex.lunayapps.Audioplayer_1621784828_0824e040f5.PlaylistManager";

	/**
	 * If set true, any running playlist load or expand is stopped
	 */
	private volatile boolean cancelled;

	/**
	 * The playlist file is loaded and saved using this
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Handles expanding the playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The current playlist is set not only at initialization but also loading
	 * and expanding it
	 */
	private static Playlist currentPlaylist;

	/**
	 * The current status of the playlist manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sends the local broadcasts
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the intent that loads the playlist from a file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1621784828_0824e040f5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however
		// old it is; an intent without this extra gets a one-day limit in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return The loaded playlist, or null. Playlist may be loaded only if
	 *         it is not too old or stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
                // The clock is read before load so the time spent reading is not counted in the
                // file's age.
                long currentTimeInMillis = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				// A cancelled read returns null without changing the status. The status stays
				// LOADING for the caller to report. A failed read sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = currentTimeInMillis - playlistFile.timestamp;
					// Example: maxAgeMillisecs 86400000 (one day) and a timestamp two hours back
					// give age 7200000, which is within range, so the result is FRESH. A timestamp
					// in the future gives a negative age and therefore STALE, and a zero or
					// negative max age accepts any age.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist here, before onHandleIntent checks
						// for cancellation and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the last status written by setStatus in any instance, or UNKNOWN if none was ever
	 * written; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String statusName;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		/*
		 * The last reported status will be returned
		 */
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREF_NAME, Context.MODE_PRIVATE);

		// The key "STATUS" must match the key setStatus passes to saveStatus.
		if (prefs != null && prefs.contains("STATUS")) {
			statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Seeds the shared playlist that the expand and save actions read through getCurrentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1621784828_0824e040f5_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				// Sent only after status is SAVED, so a receiver calling readStatus sees the
				// finished state.
				broadcastPlaylistSaved(playlistFilename);
				saved = true;
			} catch (IOException e) {
                e.printStackTrace();
			}
		}
		// Reached both for rejected input and for an IOException from save.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * The field feeds the broadcasts of this instance, and the stored copy feeds readStatus
	 * elsewhere, so both must change together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	/**
	 * An internal notification that a playlist is saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null && (prefsEditor = prefs.edit()) != null) {
			prefsEditor.putString(key, value.name());
			// commit writes synchronously on the worker thread, so the new status is stored before
			// the broadcast that usually follows.
			prefsEditor.commit();
		}
	}

	/**
	 * Receivers learn the failure kind from EXTRA_STATUS, so setStatus must run before this call;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The system instantiates the service through this no-argument constructor, and the name given
	 * labels the worker thread.
	 */
	public Audioplayer_1621784828_0824e040f5_PlaylistManager() {
		super("Audioplayer_1621784828_0824e040f5_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Because the status is persisted, these helpers also report a LOADING, SAVING or EXPANDING
	 * value left by a run that never reached a later status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled unless a save is in progress, so a save is left
		// to finish; a running or pending expand is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			Playlist playlist;
			String filename;

			// LOADING is stored before the filename check so isLoadingOrExpanding is true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 1000 × 60 × 60 × 24 = 86400000 ms, one day.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

			if (filename != null && !"".equals(filename))
                playlist = loadPlaylist(filename, maxAgeMillisecs);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Catches a cancel flag set by onStartCommand as well as a loader or expander
			// cancelled directly, and reports CANCELLED_LOADING even if a playlist was read.
			if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before sending, so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else {

				/*
				 * notify the client that no playlist could be loaded
				 */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, for example STALE for a file
				// older than the max age or NOT_FOUND for a missing file.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);

            // This local copy shadows the static field; the static one is replaced below by its
            // qualified name.
            Playlist currentPlaylist = getCurrentPlaylist();

			if (currentPlaylist != null) {
                String playlistId = currentPlaylist.id;

				// All four resource ids must be supplied, because a missing extra gives 0, which
				// names no resource, and getStringArray then throws Resources.NotFoundException.
				int filesResourceId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String expandedPlaylistFileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing or empty filename turns saving off even when the flag is set.
				boolean saveAfterExpanding = expandedPlaylistFileName != null && !"".equals(expandedPlaylistFileName)
						&& intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

				// Stops before any resources are read if a cancel arrived earlier.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.title);

						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResourceId);
							String[] titles = resources
									.getStringArray(titlesResourceId);
							String[] descriptions = resources
									.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResourceId);
                            // The expander gets id and title from its constructor and the
                            // remaining metadata here, so the expanded playlist keeps the fields
                            // of the current one.
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.language = currentPlaylist.language;
                            expander.artwork = currentPlaylist.artwork;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// The expander may be cancelled from onStartCommand or onDestroy while expand
				// runs, in which case the built playlist is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					// notify the client that media is now expanded
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist. The static current playlist is
					// replaced by it afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1621784828_0824e040f5_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

					}
					// Saving comes after the EXPANDED broadcast and sends its own SAVED or error
					// broadcast, so receivers may get two notifications for one request.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist,
								expandedPlaylistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Without a current playlist there is nothing to expand, so the error broadcast
				// carries no filename and no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * Cancelling is handled in onStartCommand
			 */
		}
	}

	/**
	 * Only handle cancel
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel reaches the load or expand running
		// on the worker at once instead of waiting its turn in the queue; the cancel intent itself
		// is still queued by super and ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Handle the cancel action here
			if (playlistFile != null)
				playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
