/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it back to a file. Each job records
 * its progress as a PlaylistStatus, both in the status field and in private SharedPreferences. The
 * static getStatus and is… helpers read that stored status from any ContextWrapper. Each job
 * reports its outcome as a local broadcast, and fresh or expanded playlists are also handed to
 * AudioService. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a load or setCurrentPlaylist call must come before them. CANCEL is handled in
 * onStartCommand on the main thread, setting flags that the worker checks after each load or
 * expansion.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1581405404_6b94bd20ab_PlaylistManager extends IntentService {

    /**
     * Preference key under which setStatus stores the status name; getStatus reads the same key.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTERNAL_NAME = "Audioplayer_1581405404_6b94bd20ab_PlaylistManager";
    /**
     * PREFS_NAME names the preferences file and, with a trailing dot, forms PREFIX for every
     * action string; for example, ACTION_LOAD is PREFS_NAME + ".action.LOAD".
     */
    private static final String PREFS_NAME = "com.ixvomex.lunayapps."
            + "Audioplayer_1581405404_6b94bd20ab" + "." + "PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";

    /**
     * Command actions handled by onHandleIntent; CANCEL is also caught earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered with that
     * manager inside this app get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, which differs from PREFIX, so extra keys must be built from
     * EXTRA_PREFIX and not from getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.ixvomex.lunayapps.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; it is the input of EXPAND and SAVE and is
     * replaced after each successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. status mirrors the persisted value and is what
     * broadcastError puts in its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL command; once true it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1581405404_6b94bd20ab_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(EXTERNAL_NAME);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; an intent built without
     * this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1581405404_6b94bd20ab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or the loader was cancelled or
     * failed. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING (also on a failure reported
     * without an exception), and is left unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from just before the load started. For example, a timestamp
                    // two hours earlier gives an age of 7,200,000 ms, which passes a one-day
                    // maxAge of 86,400,000. A timestamp later than currentTime gives a negative
                    // age, which counts as stale unless maxAge is 0 or less.
                    long age = (currentTime - (loader.timestamp));

                    if (maxAge <= 0
                            || (age >= 0 && age <= (maxAge))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService; a stale one is dropped.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last persisted by saveStatus, or UNKNOWN when nothing is stored. The
     * stored string must be a PlaylistStatus constant name, since valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String statusName = PlaylistStatus.UNKNOWN.name();

            if (prefs.contains(KEY_STATUS)) {
                statusName = prefs.getString(KEY_STATUS, statusName);
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Returns the prefix shared by all action strings, such as PREFIX + "broadcast.ERROR"; extra
     * keys don't use it.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends at ERROR_SAVING, with an
     * ERROR broadcast carrying the filename. Only success broadcasts PLAYLIST_SAVED and returns
     * early. Status stays SAVING while save runs, and onDestroy checks this so it does not cancel
     * the loader mid-save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the persisted copy agree. Callers set
     * the status before calling broadcastError, since the broadcast reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Either id may be null and is then left out; the STATUS extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a save started by EXPAND or SAVE can finish; a
        // running or pending expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this once per queued intent, in order, on its single worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so isLoadingOrExpanding is true
                // for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // The one-day default only applies when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAge = intent
                        .getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                TimeUnit.DAYS.toMillis(1));

                if (filename != null
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // No need to continue if interrupted while loading
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a stale or failed load
                            // leaves the previous playlist for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra(
                                            EXTRA_FILENAME,
                                            filename);
                            broadcastIntent
                                    .putExtra(
                                            EXTRA_PLAYLIST_ID,
                                            (playlist.id));
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        } else {
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent
                                    .putExtra(
                                            EXTRA_STATUS,
                                            status.name());
                            broadcastIntent
                                    .putExtra(
                                            EXTRA_FILENAME,
                                            filename);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancel signalled by the flag, the loader or an expander from an
                        // earlier job lands here; the error broadcast carries CANCELLED_LOADING as
                        // its status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the intent carries a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The input is whatever currentPlaylist holds at this moment; a null one ends at
                // ERROR_EXPANDING with neither id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                final Playlist playlist;

                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.id;
                    // All four resource ids must be supplied: a missing extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    final int filesResId = intent
                            .getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);

                    final int titlesResId = intent
                            .getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);

                    final int descriptionsResId = intent
                            .getIntExtra(
                                    EXTRA_DESCRIPS_RES_ID,
                                    0);

                    final int trackTypesResId = intent
                            .getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;

                    // Saving after expansion is honoured only when a non-empty filename came with
                    // the intent.
                    if (filename != null && !"".equals(filename)) {
                        savePlaylist = intent
                                .getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }

                    // A CANCEL that arrived before expansion began stops the job here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its description, metadata, options and extras, so only the
                            // track lists come from resources.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descs = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                expander.description = unexpandedPlaylist.description;
                                expander.metadata = unexpandedPlaylist.metadata;
                                expander.options = (unexpandedPlaylist.options);
                                expander.extras = (unexpandedPlaylist.extras);
                                playlist = expander.expand(files, titles, descs,
                                        trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // No need to continue if interrupted while expanding
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService is passed the expanded playlist, which also becomes
                        // currentPlaylist and goes into the broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService
                                .onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra(
                                            EXTRA_PLAYLIST_ID,
                                            (playlist.id));
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
                // ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NO OP
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a job
        // already running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent then treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
