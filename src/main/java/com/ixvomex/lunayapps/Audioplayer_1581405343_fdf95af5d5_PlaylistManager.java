package com.ixvomex.lunayapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvomex.lunayapps.Playlist.PlaylistExpander;
import com.ixvomex.lunayapps.Playlist.PlaylistLoader;
import com.ixvomex.lunayapps.Playlist.PlaylistLoader.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands {@link Playlist}s.
 * <p/>
 * Saves and loads {@link Playlist}s from or to files.
 * <p/>
 * Expands {@link Playlist}s by adding titles, descriptions and track types from a {@link android.content.res.Resources} object, which have been created
 * from corresponding String res files.
 * <p/>
 * Communicates the availability of {@link Playlist}s to clients by means of a broadcast intent.
 */
public class Audioplayer_1581405343_fdf95af5d5_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it so clients can
     * filter on it. Extra keys use the different EXTRA_PREFIX below, so clients must use those
     * constants rather than build keys from this prefix.
     */
    private static final String ACTION_PREFIX = "com.ixvomex.lunayapps.Audioplayer_1581405343_fdf95af5d5.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.ixvomex.lunayapps.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Status is kept in these preferences as well as in a field, so the static readers can check
     * it from any ContextWrapper without a service instance.
     */
    private static final String PREFS = "com.ixvomex.lunayapps.Audioplayer_1581405343_fdf95af5d5.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Default maximum age when the load intent has no age extra: 86,400,000 ms is 24 hours.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Get the prefix for any action in this class.
     *
     * @return The prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander expander;

    // used by outside classes
    private static Playlist currentPlaylist;

    public Audioplayer_1581405343_fdf95af5d5_PlaylistManager() {
        super("Audioplayer_1581405343_fdf95af5d5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates intent which can be started to load only a {@link Playlist}
     *
     * @param context  The {@link Context} in which this service can be started.
     * @param filename The filename (without path) of the {@link Playlist} file to load.
     * @return The intent to load the {@link Playlist}.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581405343_fdf95af5d5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns whether we're currently loading or expanding a playlist.
     *
     * @param context The {@link Context} in which the service would run.
     * @return If we're currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // This reflects the last stored status, not whether the service is running now.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether we're currently expanding a playlist.
     *
     * @param context The {@link Context} in which the service would run.
     * @return If we're currently expanding a playlist.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether we're currently expanding or saving a playlist.
     *
     * @param context The {@link Context} in which the service would run.
     * @return If we're currently expanding or saving a playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field read by the broadcasts and the stored value read by the static checks.
     * Change them only together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    /*
     * Reads the status stored in the {@link SharedPreferences} created by this service.
     *
     * @param context The {@link ContextWrapper} providing access to the {@link SharedPreferences} instance created by
     *                this service.
     * @return The last reached or current {@link PlaylistStatus}.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status was ever stored. valueOf throws if the stored text is
        // not the name of a PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            result = PlaylistStatus.valueOf(
                    pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Stores the status value under the given key.
     *
     * @param str   The SharedPreferences key with which the value is stored.
     * @param value The PlaylistStatus to store.
     */
    private void storeStatus(final String str, final PlaylistStatus value) {
        final SharedPreferences pref = getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(str, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The system may deliver a null intent, which is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the read starts, so isLoadingOrExpanding is true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);
                // load playlist file and parse its contents
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. newLoadIntent always
                // passes 0.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // We must not publish the playlist if loading or expanding was cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        sendPlaylistLoaded(playlist, filename);
                    } else {
                        // The specific cause (STALE, NOT_FOUND or ERROR_LOADING) was already
                        // stored by loadPlaylist and goes out as EXTRA_STATUS.
                        sendPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename is reported as an error without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so a later setCurrentPlaylist cannot swap the playlist
                // during expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // get playlist id in order to be able to identify the correct playlist later on
                final String playlistId = loadedPlaylist.id;
                // resource ids of the string arrays used to expand the playlist
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty filename turns saving off.
                final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // stop expanding if the user called cancel()
                Playlist playlist;
                // This catches a cancel that arrived before expansion began.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        // expand playlist adding titles, description etc
                        if (expander != null) {
                            // Every res id defaults to 0 when its extra is missing. getStringArray
                            // throws Resources.NotFoundException for an id that does not exist.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander is seeded with the loaded playlist's current lists
                            // before the resource arrays are applied.
                            expander.titles = loadedPlaylist.titles;
                            expander.descriptions = loadedPlaylist.descriptions;
                            expander.trackTypes = loadedPlaylist.trackTypes;
                            expander.files = loadedPlaylist.files;
                            // expand items
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                } else {
                    playlist = null;
                }
                // We must not publish the playlist if the expanding operation was cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is stored before broadcasting, so receivers that read the status
                    // see the final value.
                    setStatus(PlaylistStatus.EXPANDED);
                    // notify AudioService about the expanded playlist
                    AudioService.onPlaylistExpanded(playlist);
                    sendPlaylistExpanded(playlist);
                    // save the expanded playlist again if requested by the client
                    if (saveAfterExpanding) {
                        // The expanded playlist is saved, not the one that was loaded.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // currentPlaylist may be null here. savePlaylist then stores ERROR_SAVING and
                // sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        // filename is guaranteed not to be null here
        playlistFile = new PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The start time is taken before reading, so the read's own duration does not
                // count toward the file's age.
                final long timeWhenStarted = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // publish the playlist only if it was not cancelled in any mode
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = timeWhenStarted - playlistFile.timestamp;
                    // For example, with a max of 86,400,000 ms and a file created 90,000,000 ms
                    // before start, the file is stale. A negative age, where the creation time is
                    // after the start, is also stale. A max of 0 means never stale.
                    final boolean playlistIsStale = (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs));
                    if (playlistIsStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // notify AudioService about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }

                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips writing and goes straight to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The same field holds the writer. onDestroy leaves it running while the status is
            // SAVING, so a write is not interrupted.
            playlistFile = new PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    // Returning here skips the error path. Only invalid arguments or a failed
                    // write reach the code below.
                    return;
                } catch (final IOException e) {
                    // falls through until status is set to ERROR_SAVING below
                    e.printStackTrace();
                }
            }
            // notify caller
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

	/* Broadcasting section */

    private void sendPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before broadcasting, so receivers calling getCurrentPlaylist
        // get the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before broadcasting, so receivers can fetch the playlist named by
        // the id.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends broadcast that loading the playlist failed with status.
     *
     * @param filename The name of the playlist which was to be loaded.
     */
    private void sendPlaylistNotLoaded(String filename) {
        // The stored status tells the client why nothing was loaded.
        final Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // pass on intent data which was useful for the client
        response.putExtra(EXTRA_STATUS, status.name());
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Sends error broadcast.
     *
     * @param filename   The name of the playlist file which could not be loaded.
     * @param playlistId The id of the {@link Playlist} which could not be expanded.
     */
    private void sendError(final String filename, final String playlistId) {
        // EXTRA_STATUS is always sent. The filename and id are added only when they are non-null.
        final Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // pass on intent data which was useful for the client
        response.putExtra(EXTRA_STATUS, status.name());
        // if we have this data and can send it it's better than only sending a "can't help" message
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    /* Service Lifecycle section */

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // pass intent to onHandleIntent() and schedule this service to be shut down when onHandleIntent() returns
        if (intent != null) {
            // This runs on the main thread, so a cancel affects work already in progress instead
            // of waiting in the queue behind it.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel loading and expanding asap or this service will not be stopped
                cancelled = true;
                if (playlistFile != null) {
                    // The loader sees this cancel state while reading and stops early.
                    playlistFile.cancelState = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued. onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop any loading which may still be running unless we are saving.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            // Loading is cancelled only when not saving, so a file being written is not left
            // half-written by this path.
            playlistFile.cancelState = CancelState.CANCELLED;
        }
        // if expanding is in progress, stop it immediately
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
