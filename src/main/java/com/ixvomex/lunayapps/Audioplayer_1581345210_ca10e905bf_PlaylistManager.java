/*
 * Runs playlist loading, expanding and saving as a background intent service and reports each
 * outcome through local broadcasts. Each step records its progress as a PlaylistStatus in a field
 * and in private shared preferences, so other components can query it through the static readers
 * without binding to the service. A load can produce a playlist that becomes the static current
 * playlist. An expand starts from that playlist, builds a fuller one from string-array resources
 * and can save it, and a save writes the current playlist to a file. Cancel intents are caught in
 * onStartCommand, which flags the loader or expander at work.
 */
package com.ixvomex.lunayapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests arrive as intents carrying one of the ACTION_ constants, and IntentService handles them
 * one at a time on its worker thread, so load, expand and save never overlap within one instance.
 */
public class Audioplayer_1581345210_ca10e905bf_PlaylistManager extends IntentService {

	// Intent actions
	public static final String ACTION_LOAD = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.action.CANCEL";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.broadcast.ERROR";

	// Extra tags
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvomex.lunayapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvomex.lunayapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixvomex.lunayapps.PlaylistManager.extra.STATUS";

	// Preference tags
	private static final String PREFS_NAME
		= "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key, and readStatus parses it back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager localBroadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * stays UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance and is reachable from the static getter;
	 * ACTION_EXPAND and ACTION_SAVE both work on whatever is stored here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * loadPlaylist and savePlaylist both replace this loader, which is why onDestroy checks the
	 * status to tell a save from a load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and never reset here, so once set it affects every
	 * later intent handled by this instance.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1581345210_ca10e905bf_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super(Audioplayer_1581345210_ca10e905bf_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that makes the {@link Audioplayer_1581345210_ca10e905bf_PlaylistManager} service load the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String pathname) {

		// Construct the intent
		final Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1581345210_ca10e905bf_PlaylistManager.class);
		// A null or empty pathname makes onHandleIntent report ERROR_LOADING without loading.
		intent.putExtra(EXTRA_FILENAME, pathname);

		// A maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Gets the status of the {@link Audioplayer_1581345210_ca10e905bf_PlaylistManager}.
	 * @return the status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {

			// Only setStatus writes this key, and it stores name(), so valueOf gets a valid
			// constant name.
			status = PlaylistStatus.valueOf(preferences.getString(
				PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Indicates if the {@link Audioplayer_1581345210_ca10e905bf_PlaylistManager} is expanding the playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) {

		// This reflects the last stored status, not whether the service is running; the value only
		// changes when setStatus runs.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the {@link Audioplayer_1581345210_ca10e905bf_PlaylistManager} is loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the {@link Audioplayer_1581345210_ca10e905bf_PlaylistManager} is saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPackagePrefix() {

		// The action and broadcast constants begin with this string; the extra tags do not.
		return "com.ixvomex.lunayapps.Audioplayer_1581345210_ca10e905bf.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Sets the current loaded or expanded playlist.
	 * @param playlist the current loaded or expanded playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {

		// The next ACTION_EXPAND or ACTION_SAVE works on the playlist set here.
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Created before any intent is handled; local broadcasts reach only receivers in this
		// process.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// During SAVING the loader holds a save, so it is left running; only a pending or running
		// load is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Set before the filename check so readers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel from onStartCommand takes precedence over any result, so a playlist
					// returned by a cancelled load is discarded.
					if (cancelled
							|| ((loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								message.putExtra(EXTRA_FILENAME, filename);
								message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(message);
							}
						} else {

							// The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
							// tells receivers why.
							final Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							message.putExtra(EXTRA_STATUS, status.name());
							message.putExtra(EXTRA_FILENAME, filename);
							localBroadcaster.sendBroadcast(message);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Read once from the static field, so later changes to it do not affect this
				// expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					final String unexPlaylistId = unexpandedPlaylist.id;
					playlist = null;

					// Callers must supply all four ids, because a missing extra leaves 0 and 0
					// names no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing or empty filename turns saving off.
					final boolean saveAfterExpand = filename != null && !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, and the return skips the rest of the
					// expansion.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;

					} else if (unexpandedPlaylist != null) {

						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the id and title up front, and the remaining
							// metadata is copied from the unexpanded playlist.
							expander = new Playlist.PlaylistExpander(
								unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = unexpandedPlaylist.description;
								expander.source = unexpandedPlaylist.source;
								expander.author = unexpandedPlaylist.author;
								expander.artwork = unexpandedPlaylist.artwork;
								// expand consumes the four resource arrays, and build returns the
								// new playlist.
								playlist = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked again after expand returns, because a cancel can arrive from the
					// main thread while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexPlaylistId);

					} else if (playlist != null) {

						// The order is status EXPANDED, AudioService, broadcast, then the optional
						// save, so the stored status moves on to SAVING and SAVED afterwards.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, the one that becomes current.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcast);
						}

						if (saveAfterExpand) {
							// Uses the filename from this expand intent; a failure is reported as
							// ERROR_SAVING through broadcastError.
							savePlaylist(playlist, filename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename yields
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Runs on the main thread before the intent is queued, so it can reach a load or expansion
		// already running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf with no id stops the service even with intents still queued, and onDestroy
			// then cancels any remaining work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String pathname, final long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, pathname);
				// A cancelled load leaves the status at LOADING and a failed one sets
				// ERROR_LOADING; both return null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// With maxAgeMillisecs at one day (86,400,000 ms) and a timestamp 25 hours
					// old, age is 90,000,000, so the result is STALE and null; a future timestamp
					// gives a negative age, which is also STALE, and a limit of 0 skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {

						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the loaded playlist before it is returned.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and replaces the one left by an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes through here, keeping the field and the stored preference in step.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {

		final SharedPreferences preferences = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sent only after SAVED has been stored.
	 */
	private void broadcastPlaylistSaved(final String filename) {

		final Intent broadcast
			= new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(final String filename, final String playlistId) {

		final Intent broadcast
			= new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status from the setStatus call made just before each broadcastError call.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcast);
	}
}
