/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, while cancel requests are caught earlier on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static query
 * methods can read progress from any context. Results go out as local broadcasts, and successful
 * loads and expansions also become the static current playlist that later expand and save requests
 * work from. An expand or save needs a playlist made current first, by a load, an earlier
 * expansion or setCurrentPlaylist.
 */
package com.ixvomex.lunayapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581345316_5d1b242d56_PlaylistManager extends IntentService
{
	/**
	 * Also the base for the action and broadcast names below; getPrefsPrefix exposes it with a
	 * trailing dot.
	 */
	private static final String PREFS_NAME = "com.ixvomex.lunayapps.Audioplayer_1581345316_5d1b242d56.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixvomex.lunayapps.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvomex.lunayapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvomex.lunayapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvomex.lunayapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_BASE = PREFS_NAME + ".action";
	private static final String ACTION_SAVE = ACTION_BASE + ".SAVE";
	private static final String ACTION_LOAD = ACTION_BASE + ".LOAD";
	private static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
	private static final String BROADCAST_BASE = PREFS_NAME + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; the shown code never resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so onStartCommand and onDestroy can cancel it; savePlaylist also stores its
	 * saver here.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The in-memory copy used for the status extra of broadcasts; the persisted copy is what
	 * getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; expand and save read it, and the loaded and
	 * expanded broadcasts overwrite it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only set in onCreate, so every broadcast helper depends on onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1581345316_5d1b242d56_PlaylistManager()
	{
		super("Audioplayer_1581345316_5d1b242d56_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; an intent lacking the extra
	 * gets a 24 hour limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581345316_5d1b242d56_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				        24L * 60 * 60 * 1000);
				// An empty or missing filename fails at once with ERROR_LOADING and an error
				// broadcast carrying no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// The loader and expander flags are checked as well, since a cancel can arrive
				// while load runs and leave only those set.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field so a concurrent setCurrentPlaylist cannot change
				// the source midway.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts after expansion, which name the source playlist.
				final String playlistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing or empty filename turns saving off.
				final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist newPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding so a cancel from the main thread
						// can reach it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist inherits the source's descriptive fields; only
							// id and title go through the constructor.
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander
									.language = sourcePlaylist.language;
							newPlaylist = playlistExpander
									        .expand(files, titles, descriptions, trackTypes).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}
				// The expander can be cancelled from the main thread while expand or build
				// runs. A result built after that is dropped.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. broadcastPlaylistExpanded then
					// makes it current before receivers are told.
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					// Saving happens after the broadcast, by which point newPlaylist is already
					// current; a save failure only adds an error broadcast.
					if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when the request is handled, not when it was
				// sent.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Shared by the save action and save-after-expanding; rejects a null playlist or empty
	 * filename with ERROR_SAVING before touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader, so a later cancel targets this save; onDestroy leaves it
		// alone while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Only a successful save ends in SAVED and a saved broadcast; an IOException ends in
			// ERROR_SAVING and an error broadcast.
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null unless a fresh-enough playlist was read. Status records FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING (also when the loader reports failure), and is left unchanged when the
	 * loader reports cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// Assigned to the field before load so cancellation from the main thread can reach it
		// during the read.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before the read, so slow I/O does not add to the measured age.
				final long currentMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						final long playlistMilliseconds = playlistLoader.timestamp;
						final long ageMilliseconds = currentMilliseconds - playlistMilliseconds;
						if (maxAgeMilliseconds > 0) {
							// Example: with max 86,400,000 ms, a timestamp 1,000 ms old is fresh;
							// one 90,000,000 ms old, or one in the future giving a negative age,
							// is STALE.
							if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
								setStatus(PlaylistStatus.STALE);
								return playlist;
							}
						}
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the load, so it
						// has the playlist when receivers react.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// Checked before IOException because FileNotFoundException is its subclass;
				// reversing the catches would never reach NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every status change goes through here so the field and the persisted value stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	private void putStatus(final String key, final PlaylistStatus newStatus)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status was ever stored; stored names come from setStatus, so they
	 * match enum constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				newStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return newStatus;
	}
	
	/**
	 * The status extra reflects whatever setStatus last recorded, so callers set the failure
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they work from any ContextWrapper without a
	 * running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return
				status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending so receivers that call getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null) {
			final Intent intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Same ordering as in broadcastPlaylistExpanded: current first, then the broadcast.
		    currentPlaylist = playlist;
		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(intent);
		}
	}

	public static String getPrefsPrefix()
	{
		return PREFS_NAME + ".";
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.cancelState = Playlist
						.PlaylistLoader.CancelState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// The cancel intent still goes to super and is queued, but onHandleIntent does
				// nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * On teardown, pending or running work is cancelled, except that a loader is spared while
	 * status is SAVING so a save in progress can finish.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.cancelState = Playlist
							.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
}
