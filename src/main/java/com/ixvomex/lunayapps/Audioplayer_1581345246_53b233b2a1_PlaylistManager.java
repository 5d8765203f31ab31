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
 * Loads, expands and saves a playlist in a worker thread.
 * 
 * Usage: Send to this IntentService an Intent with the action
 * PlaylistManager.action.LOAD to initiate the loading, with the action
 * PlaylistManager.action.EXPAND to initiate the expansion, or with the
 * action PlaylistManager.action.SAVE to save the current playlist.
 * A local broadcast receiver can then capture one of the following
 * intents, with the corresponding action:
 * - broadcast.PLAYLIST_LOADED (on completion of the playlist's load process)
 * - broadcast.PLAYLIST_NOT_LOADED (after a failed attempt to load the playlist)
 * - broadcast.PLAYLIST_EXPANDED (on completion of the playlist's expansion)
 * - broadcast.PLAYLIST_SAVED (on completion of the playlist's saving)
 * - broadcast.ERROR (after an error or a cancellation)
 * 
 * The last known status can be queried through:
 *   isExpanding (to know if the playlist is being expanded)
 *   isLoadingOrExpanding (to know if the playlist is being loaded, or expanded)
 *   isSavingOrExpanding (to know if the playlist is being saved, or expanded)
 *   
 * To cancel the playlist's loading or expansion process send this
 * IntentService an Intent with the action action.CANCEL.
 */

public class Audioplayer_1581345246_53b233b2a1_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcaster;
	
	// Last known status of the playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set when a cancel request has been received.
	private volatile boolean cancelled;
	// Allows to cancel the loading or expanding work.
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	// The current playlist.
	private static Playlist currentPlaylist;
	
	// Prefix for actions and broadcasts.
	private static final String action_prefix =
			"com.ixvomex.lunayapps."+"Audioplayer_1581345246_53b233b2a1"+".PlaylistManager.";
	// Prefix for intent extras.
	private static final String extra_prefix =
			"com.ixvomex.lunayapps.PlaylistManager.";
	// ... Playlist loaded.
	private static final String action_playlist_loaded =
			action_prefix+"broadcast.PLAYLIST_LOADED";
	// ... Playlist could not be loaded.
	private static final String action_playlist_not_loaded =
			action_prefix+"broadcast.PLAYLIST_NOT_LOADED";
	// ... Playlist expanded.
	private static final String action_playlist_expanded =
			action_prefix+"broadcast.PLAYLIST_EXPANDED";
	// ... Playlist saved.
	private static final String action_playlist_saved =
			action_prefix+"broadcast.PLAYLIST_SAVED";
	// Generic error.
	private static final String action_error =
			action_prefix+"broadcast.ERROR";
	
	// Actions for loading and expanding the playlist.
	private static final String action_load = action_prefix+"action.LOAD";
	private static final String action_expand = action_prefix+"action.EXPAND";
	// Save the current playlist.
	private static final String action_save = action_prefix+"action.SAVE";
	// Cancel loading or expanding the playlist.
	private static final String action_cancel = action_prefix+"action.CANCEL";
	
	// Parameters for loading the playlist.
	private static final String extra_filename = extra_prefix+"extra.FILENAME";
	private static final String extra_max_age_millisecs =
			extra_prefix+"extra.MAX_AGE_MILLISECS";
	// ... used in broadcasts.
	private static final String extra_status = extra_prefix+"extra.STATUS";
	// The playlist's ID.
	private static final String extra_playlist_id = extra_prefix+"extra.PLAYLIST_ID";
	
	// Name of the shared preferences holding the last known status.
	private static final String shared_prefs_name =
			"com.ixvomex.lunayapps.Audioplayer_1581345246_53b233b2a1.PlaylistManager";
	
	// Arguments used for expanding the playlist.
	private final static String extra_files_res_id =
			extra_prefix+"extra.FILES_RES_ID";
	private final static String extra_titles_res_id =
			extra_prefix+"extra.TITLES_RES_ID";
	private final static String extra_descriptions_res_id =
			extra_prefix+"extra.DESCRIPTIONS_RES_ID";
	private final static String extra_track_types_res_id =
			extra_prefix+"extra.TRACK_TYPES_RES_ID";
	private final static String extra_save_after_expanding =
			extra_prefix+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Constructor.
	 */
	public Audioplayer_1581345246_53b233b2a1_PlaylistManager() {
		super("Audioplayer_1581345246_53b233b2a1_PlaylistManager");
	}
	
	/**
	 * Generates an Intent used for loading a playlist from a file.
	 * @param    packageContext    Application's context.
	 * @param    filename          Filename of the playlist.
	 */
	static Intent createLoadIntent(Context packageContext,
			String filename) {
		Intent intent = new Intent(action_load);
		intent.setClass(packageContext, Audioplayer_1581345246_53b233b2a1_PlaylistManager.class);
		intent.putExtra(extra_filename, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so intents built here accept a
		// playlist of any age. Without this extra, onHandleIntent falls back to a 24 hour limit.
		intent.putExtra(extra_max_age_millisecs, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from the file `filename`.
	 * If the loading was cancelled or failed, null is returned.
	 * If the playlist is older than `max_age_millisecs` (or its timestamp
	 * lies in the future), null is returned and the status is set to
	 * `stale`.
	 * Note that if `max_age_millisecs` is zero or negative, it's ignored.
	 * 
	 * @param      filename                  Filename of playlist to load.
	 * @param      max_age_millisecs         Maximum age, in milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		
		// Create the loader.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return playlist;
		}
		// FileNotFoundException is caught before IOException, its superclass, so a missing file
		// reports NOT_FOUND rather than ERROR_LOADING.
		try {
			// Load the playlist.
			long start_time = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// On cancel no status is set here and null is returned, so the status set by the
			// caller (LOADING) stays. A failure sets ERROR_LOADING.
			if (false == playlistStore.isCancelled() &&
					false == playlistStore.hasFailed()) {
				// Example: start 10,000 and timestamp 4,000 give an age of 6,000. That is accepted
				// if the max is 0 or less, or at least 6,000. A timestamp after the start gives a
				// negative age, which is stale unless the max is 0 or less.
				long age_millisecs = start_time - playlistStore.timestamp;
				// Reject the playlist if it's too old.
				if (max_age_millisecs <= 0 ||
						(age_millisecs >= 0 &&
						age_millisecs <= max_age_millisecs)) {
					// Get the in-memory playlist.
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only of fresh playlists, and before currentPlaylist is
					// replaced in onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// The playlist file can't be found.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			// The playlist can't be loaded.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		 return playlist;
	}
	
	/**
	 * Fetches the playlist's last known status from the preferences.
	 * @param     ctx_wrap      App context.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx_wrap) {
		// Assume the status is unknown if we can't look it up.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept in preferences so the static queries
		// can read it from any context, even after this service has stopped.
		SharedPreferences prefs = ctx_wrap.getSharedPreferences(shared_prefs_name,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws for a stored name that is no PlaylistStatus constant, so renaming
				// a constant breaks reading values saved earlier.
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @return  Broadcast event prefix.
	 */
	public static String getActionPrefix() {
		return action_prefix;
	}

	/**
	 * Static, so it is shared by every instance in the process and is not persisted.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist to a file.
	 * 
	 * @param         playlist         Playlist to save.
	 * @param         filename         Filename of playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save data to file.
		if (playlist == null || filename == null ||
				"".equals(filename)) {
			// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
			// broadcast that carries no playlist id.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader alone, so a save is not
		// interrupted when the service stops.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Keeps the playlist's last known status and saves it to the preferences.
	 * @param    status      Playlist's last known status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first so broadcasts on this thread carry it. It is then persisted
		// for the static queries.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Broadcasts an event signaling the playlist's successful
	 * saving.
	 * @param   filename       Playlist's filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(action_playlist_saved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_filename, filename);
		// Broadcast the event to all who want to receive it.
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Saves the playlist's last known status to the preferences.
	 * @param     key            Key, like "STATUS".
	 * @param     status         Last known playlist status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				shared_prefs_name, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefs_edit = prefs.edit();
			if (prefs_edit != null) {
				prefs_edit.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				prefs_edit.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the current field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(action_error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra_status, status.name());
		if (filename != null) {
			intent.putExtra(extra_filename, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(extra_playlist_id, playlist_id);
		}
		// Broadcast the event to all who want to receive it.
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * @return      The current playlist.
	 *              Can be null, if the playlist isn't known.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param    ctx_wrap     App's context.
	 * @return   Whether the playlist is being expanded.
	 * @see      isLoadingOrExpanding
	 * @see      isSavingOrExpanding
	 */
	static boolean isExpanding(ContextWrapper ctx_wrap) {
		// Reads the persisted status, which keeps the last value set, even after the service is
		// gone.
		return getStatus(ctx_wrap) == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * @param    ctx_wrap     App's context.
	 * @return   Whether the playlist is being loaded or expanded.
	 * @see      isExpanding
	 * @see      isSavingOrExpanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx_wrap) {
		PlaylistStatus status = getStatus(ctx_wrap);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param    ctx_wrap     App's context.
	 * @return   Whether the playlist is being saved or expanded.
	 * @see      isExpanding
	 * @see      isLoadingOrExpanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx_wrap) {
		PlaylistStatus status = getStatus(ctx_wrap);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loading is cancelled on destroy. Saving never is.
		if (false == (status == PlaylistStatus.SAVING)) {
			// Only cancel loading operations, not saving operations.
			if (playlistStore != null) {
				if (playlistStore.isPending() ||
						playlistStore.isRunning()) {
					// The loader is cancelled through its cancelState field; the expander is
					// cancelled through cancel().
					playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() ||
					playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves the playlist and sends a broadcast when completing it.
	 * 
	 * For loading, the intent should contain:
	 * action == action_load
	 * A named value for extra_filename, whose value is filename.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extra_filename);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when the
				// extra is absent; createLoadIntent always sends 0.
				long max_age_millisecs = intent.getLongExtra(
						extra_max_age_millisecs,
						24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					// We can't load the playlist if no filename was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, max_age_millisecs);
				}

				// If this service was cancelled, do not process further.
				if (cancelled ||
					(playlistStore != null &&
						playlistStore.isCancelled()) ||
					(playlistExpander != null &&
						playlistExpander.isCancelled())) {
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED. The cancelled flag is never
					// reset, so after one cancel every later load in this instance lands here.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// Reached for STALE, NOT_FOUND or ERROR_LOADING. The status extra tells
					// which.
					final Intent b_intent = new Intent();
					b_intent.setAction(action_playlist_not_loaded);
					b_intent.addCategory(Intent.CATEGORY_DEFAULT);
					b_intent.putExtra(extra_status, status.name());
					b_intent.putExtra(extra_filename, filename);
					// Broadcast the event to all who want to receive it.
					localBroadcaster.sendBroadcast(b_intent);
				}
				else {
					// The playlist was loaded ok.
					// Notify its client (e.g. Activity) that we've finished.
					if (playlist != null) {
						final Intent b_intent = new Intent();
						b_intent.setAction(action_playlist_loaded);
						b_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, and before the broadcast,
						// so receivers that call getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						b_intent.putExtra(extra_filename, filename);
						b_intent.putExtra(extra_playlist_id, playlist.id);
						// Broadcast the event to all who want to receive it.
						localBroadcaster.sendBroadcast(b_intent);
					}
				}
			}
			else if (action_expand.equals(action)) {
				// Expand the playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the in-memory playlist, so it needs a successful load or
				// setCurrentPlaylist first.
				Playlist source_playlist = currentPlaylist;
				if (source_playlist == null) {
					// Playlist is unknown; can't expand it.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String source_playlist_id = source_playlist.id;

				// Missing resource ids default to 0, which names no resource, so getStringArray
				// below throws for them.
				final int files_res_id = intent.getIntExtra(
						extra_files_res_id, 0);
				final int titles_res_id = intent.getIntExtra(
						extra_titles_res_id, 0);
				final int descriptions_res_id = intent.getIntExtra(
						extra_descriptions_res_id, 0);
				final int track_types_res_id = intent.getIntExtra(
						extra_track_types_res_id, 0);
				final String filename = intent.getStringExtra(
						extra_filename);
				// A missing or empty filename turns saving off.
				final boolean save_after_expanding = 
						(filename != null && !("".equals(filename)) &&
						intent.getBooleanExtra(
								extra_save_after_expanding,
								false));

				// If this service was cancelled, do not expand.
				if (cancelled) {
					// Only the cancelled flag is checked here. Cancels that arrive during
					// expansion are caught by the expander check below.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source_playlist.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descriptions = res.getStringArray(descriptions_res_id);
							String[] track_types = res.getStringArray(track_types_res_id);
							playlistExpander.metadata = source_playlist.metadata;
							playlistExpander.properties = source_playlist.properties;
							playlistExpander.options = source_playlist.options;
							playlistExpander.attributes = source_playlist.attributes;
							playlist = playlistExpander.expand(
									files, titles, descriptions,
									track_types)
								.build();
						}
					}
				}
			
				// If the expansion was cancelled, do not process further.
				if ((playlistExpander != null &&
						playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source_playlist_id);
				}
				else if (playlist != null) {
					// The playlist was expanded ok.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, the one that becomes current.
					AudioService.onPlaylistExpanded(playlist);
					// Notify client (Activity) that we've finished the expansion.
					if (playlist != null) {
						final Intent b_intent = new Intent();
						b_intent.setAction(action_playlist_expanded);
						b_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, currentPlaylist is set before the broadcast.
						currentPlaylist = playlist;
						b_intent.putExtra(extra_playlist_id, playlist.id);
						// Broadcast the event to all who want to receive it.
						localBroadcaster.sendBroadcast(b_intent);
					}
					
					// Save the expanded playlist to a file, if requested.
					if (save_after_expanding) {
						// The save runs after the expanded broadcast, so receivers learn of the
						// expansion before the save result. A save failure leaves the status at
						// ERROR_SAVING, not EXPANDED.
						savePlaylist(playlist, filename);
					}
				}
				else {
					// Couldn't expand the playlist.
					// Notify the client (e.g. Activity) that the process failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, source_playlist_id);
				}
			}
			else if (action_save.equals(action)) {
				// savePlaylist sets SAVING again on valid input. It sets ERROR_SAVING on invalid
				// input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(extra_filename));
			}
			else if (action_cancel.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Handle the Intent used for cancelling the loading or
	 * the expanding of the playlist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		if (intent != null) {
			String action = intent.getAction();
			if (action_cancel.equals(action)) {
				// Cancel whatever the service is doing, be it loading
				// or expanding the playlist.
				cancelled = true;
				// Request for the in-process operation to be cancelled...
				if (playlistStore != null) {
					// This runs on the main thread while onHandleIntent runs on the worker thread,
					// which is why these fields are volatile.
					playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				// ...so that this service can end.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running loader or
				// expander again.
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, start_id);
	}
}
