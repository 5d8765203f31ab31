/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is written to private shared
 * preferences so other components can poll it through the static readers. A loaded or expanded
 * playlist is kept in a static field shared through getCurrentPlaylist and setCurrentPlaylist.
 * EXPAND and SAVE act on that field, so it must be set first, either by a successful LOAD or by
 * setCurrentPlaylist. A cancel request is handled in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after loading or expanding.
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
 * A service that saves, loads and expands playlists off the main thread.
 * @see com.ixvomex.lunayapps.Playlist.PlaylistExpander
 */
public class Audioplayer_1581405241_447914203f_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds a single entry, the status name under the STATUS key, so
     * any component with a context can read the last state.
     */
    private static final String PREFS_NAME = "com.ixvomex.lunayapps.Audioplayer_1581405241_447914203f.PlaylistManager";

    // which is (24 * 60 * 60 * 1000)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Shared by every action and broadcast string; the extras use a different prefix, so receivers
     * must match the exact constants.
     */
    private static final String ACTION_PREFIX = "com.ixvomex.lunayapps.Audioplayer_1581405241_447914203f.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Long extra for LOAD; zero or a negative value turns the age check off, and when absent
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixvomex.lunayapps.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME =
            "com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS =
            "com.ixvomex.lunayapps.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.ixvomex.lunayapps.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This and the next three extras are resource ids of string arrays read during EXPAND; an
     * absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.ixvomex.lunayapps.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixvomex.lunayapps.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixvomex.lunayapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixvomex.lunayapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixvomex.lunayapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The only key written by writeStatus, since setStatus is its only caller.
     */
    private static final String STATUS = "STATUS";

    /**
     * Set in onCreate before any intent is handled; broadcasts sent through it stay inside this
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The current playlist. Use an intent to load or expand a playlist to set it as the current
     * playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only in onStartCommand and never reset here, so any LOAD or EXPAND this instance
     * handles afterwards reports a cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Last status of the manager, also persisted to the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1581405241_447914203f_PlaylistManager() {
        super("Audioplayer_1581405241_447914203f_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, so the stored playlist is accepted however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581405241_447914203f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the loader neither failed nor was cancelled, and the playlist
     * is young enough. Otherwise returns null and sets STALE, NOT_FOUND or ERROR_LOADING (also
     * when the loader fails without throwing). If the loader is cancelled, the status is left as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so age is measured against when the request
                // started and not when the read ended.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() 
                        && !playlistStore.hasFailed()) {
                    // don't use a cached playlist that's too old. Note that e.g. system clock
                    // changes, etc could make differences between modified and now negative.
                    long age = now - playlistStore.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp two days old gives age
                    // 172800000, which is over the limit, so the result is STALE and null is
                    // returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // the playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a playlist accepted as FRESH, never
                        // about a stale one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the persisted status.
     * @param wrapper a Context to get the shared preferences from
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when the key has never been written; a stored name that matches no enum
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that later EXPAND and SAVE requests will use.
        Audioplayer_1581405241_447914203f_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist under the given name. A null or empty filename, a null playlist or an
     * IOException each end in ERROR_SAVING with an error broadcast; success ends in SAVED with a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (filename != null && !"".equals(filename) && playlist != null) {
            // Persisted first so isSavingOrExpanding sees the save, and so onDestroy leaves the
            // loader alone while it runs.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            // The status is set before broadcastError because that method copies the current
            // status into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field used by broadcasts and onDestroy, then the persisted copy used
     * by the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, which is acceptable here because writeStatus is called from the
     * worker thread and from no other thread.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        // an object to store the shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Always includes the status field's name, so every caller sets the failure status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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

    /**
     * Get the current playlist.
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1581405241_447914203f_PlaylistManager.currentPlaylist;
    }

    /**
     * Check whether the service is currently expanding a playlist.
     * @param wrapper a Context to get the shared preferences from
     * @return true if the service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Based on the persisted status, so it reflects the last value written, not whether a
        // worker thread is running.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check whether the service is currently loading or expanding a playlist.
     * @param wrapper a Context to get the shared preferences from
     * @return true if the service is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True during either step that ends by writing a playlist, including an expand that saves
     * afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader's cancel state is left untouched; in any other
        // state, a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        // An expander still pending or running is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename check, so pollers see activity even for a
            // request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Absent extra means a one-day limit; createLoadIntent passes 0 to turn the limit off.
            long maxAgeMilliseconds = intent.
                    getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // the service may have been cancelled while loading
            if (cancelled 
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Cancellation takes precedence even when a playlist was returned; that playlist
                // is then dropped and currentPlaylist keeps its old value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on a successful, uncancelled load.
                    Audioplayer_1581405241_447914203f_PlaylistManager.currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            else {
                // Carries the status (STALE, NOT_FOUND or ERROR_LOADING) so receivers can tell
                // why no playlist came back.
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_STATUS, status.name());
                newIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(newIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the shared playlist, so a LOAD or setCurrentPlaylist must have
            // set it earlier.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audioplayer_1581405241_447914203f_PlaylistManager.currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // A resource id of 0 is not a valid string array, so getStringArray throws
                // Resources.NotFoundException if the caller leaves out any of the four extras.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs a non-empty filename and the flag.
                boolean doSave = (filename != null && !"".equals(filename)) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Checked before any resources are read, so a cancel that arrived earlier stops
                // the work at once.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the id and title, and then the other metadata below
                        // is copied, so the expanded playlist keeps its identity and details.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            playlistExpander.artwork = playlist.artwork;
                            // The four arrays are passed side by side in the same order as they
                            // were read.
                            expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, 
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over a built result, which is then discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    // AudioService is notified before the broadcast, and currentPlaylist is
                    // replaced, so a SAVE request that follows writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1581405241_447914203f_PlaylistManager.currentPlaylist = expandedPlaylist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    // Saving happens after the expanded broadcast, so a failed save changes the
                    // status to ERROR_SAVING after EXPANDED was already sent.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // No shared playlist to expand, so the error carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, and it reports a null current playlist as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audioplayer_1581405241_447914203f_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy with earlier intents. The loader and expander are marked cancelled and the
     * service stops itself. super is still called, so the CANCEL intent is queued too and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
