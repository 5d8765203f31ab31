package com.ixvomex.lunayapps;

import static com.ixvomex.lunayapps.PlaylistStatus.*;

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
 *
 * Handles loading, expanding and saving of playlists in the background.
 *
 *
 */
public class Audioplayer_1611041003_dc580ec6ec_PlaylistManager extends IntentService {

    // IntentService actions
    private static final String LOAD_ACTION =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.action.LOAD";
    /**
     * Each action string is matched with equals() in onHandleIntent; CANCEL_ACTION is also checked
     * in onStartCommand, before the intent is queued.
     */
    private static final String SAVE_ACTION =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String MAX_AGE_MILLISECS_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILE_RES_ID_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.STATUS";

    // Preference names
    private static final String PREF_NAME =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    // Broadcasts
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST =
            "com.ixvomex.lunayapps.Audioplayer_1611041003_dc580ec6ec.PlaylistManager.broadcast.ERROR";

    // Extras shared by intents and broadcasts
    private static final String PLAYLIST_ID_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME_EXTRA =
            "com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME";

    /**
     * Static, so it outlives each service instance. It is written by setCurrentPlaylist, after a
     * successful load and after a successful expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in memory and also persisted by setStatus. broadcastError and the NOT_LOADED broadcast
     * read this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
     * volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audioplayer_1611041003_dc580ec6ec_PlaylistManager() {
        super("Audioplayer_1611041003_dc580ec6ec_PlaylistManager");
    }

    public static String getPrefix() {
        return PREF_NAME + ".";
    }

    /**
     * Creates a load Intent.
     *
     * @param context context the Intent is addressed from
     * @param filename file to load the playlist from
     *
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1611041003_dc580ec6ec_PlaylistManager.class);

        // Add extras
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent never ends as STALE.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns the current status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = UNKNOWN;

        // Reads the persisted status, so the answer reflects the last setStatus even when asked
        // from outside this service instance.
        SharedPreferences preferences =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // A stored value that is not a PlaylistStatus constant name makes valueOf throw
            // IllegalArgumentException.
            retVal = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, UNKNOWN.name()));
        }

        return retVal;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     *
     * Is playlist expanding?
     *
     * @param context context used to read the stored status
     *
     * @return true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        // Uses the persisted status, not the volatile field.
        return getStatus(context) == EXPANDING;
    }

    /**
     *
     * Is playlist loading or expanding?
     *
     * @param context context used to read the stored status
     *
     * @return true if the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     *
     * Is playlist saving or expanding?
     *
     * @param context context used to read the stored status
     *
     * @return true if the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING|| playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads playlist based on filename.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist retVal = null;

        // Stored in the field before load() runs, so onStartCommand and onDestroy can cancel it
        // while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // Only handle if not cancelled.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if stale.
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // The playlist is stale only when a positive max age is given. For example,
                    // with max age 86,400,000 and a timestamp 90,000,000 ms old, it is STALE and
                    // null is returned. A timestamp in the future also counts as stale.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(STALE);
                        return retVal;
                    }

                    // Convert it to a Playlist and perform further processing.
                    retVal = loader.getPlaylist(this);

                    // Playlist now fresh.
                    setStatus(FRESH);

                    // Notify AudioService of the loaded playlist.
                    AudioService.onPlaylistLoaded(retVal);
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // No broadcast is sent here. onHandleIntent sees the null result and sends
                // PLAYLIST_NOT_LOADED carrying this status.
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return retVal;
    }

    /**
     * Expands all items in the current playlist based on the resource arrays passed in the intent.
     */
    private void expandPlaylist(Intent intent) {
        // Local copy of the static field, so a concurrent setCurrentPlaylist cannot swap it during
        // expansion.
        Playlist playlist = currentPlaylist;

        // Without a current playlist there is nothing to expand.
        if (playlist == null) {
            setStatus(ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = playlist.id;

        // A missing extra leaves id 0, and getStringArray cannot resolve id 0.
        int filesResId = intent.getIntExtra(FILE_RES_ID_EXTRA, 0);
        int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Saving needs both the flag and a non-empty filename.
        boolean saveAfterExpanding =
                filename != null && !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

        Playlist retVal = null;

        // If this operation has been cancelled then report it and skip expanding.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // Create.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = playlist.description;
                    expander.artwork = playlist.artwork;
                    expander.author = playlist.author;
                    expander.category = playlist.category;

                    // Expand
                    retVal = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // If this operation has been cancelled then clean up and stop processing.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if (retVal != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Notify AudioService of the expanded playlist.
            AudioService.onPlaylistExpanded(retVal);

            // Broadcast that it completed expanding.
            if (retVal != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers calling getCurrentPlaylist see the
                // expanded playlist.
                currentPlaylist = retVal;
                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, retVal.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // If told to save afterwards, then save it.
            if (saveAfterExpanding) {
                // The final status becomes SAVED or ERROR_SAVING, overwriting EXPANDED.
                savePlaylist(retVal, filename);
            }
        } else {
            setStatus(ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Saves the playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, yields ERROR_SAVING plus an error
        // broadcast with the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Reuses the loader field. onDestroy does not cancel the loader while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // It's been saved.
                    setStatus(SAVED);

                    // Broadcast that the playlist has been saved.
                    broadcastSaved(filename);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it, so callers must set the
        // status before broadcasting an error.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Broadcasts save message.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status.
     */
    private void saveStatus(String settingName, PlaylistStatus setting) {
        SharedPreferences preferences =
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(settingName, setting.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts error message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles starting the load, expand and save processes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Persisted before the extras are checked, so isLoadingOrExpanding is true during
                // the whole load.
                setStatus(LOADING);

                // Gather intent extras.
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). It applies only
                // when the extra is absent; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Only report the result if nothing was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        // Broadcast that it completed loading.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers can read it right away.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        return;
                    }
                    else {
                        // Broadcast that the passed file was not loaded as a playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                // Persisted before work starts, so isExpanding answers true while expandPlaylist
                // runs.
                setStatus(EXPANDING);
                expandPlaylist(intent);
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(SAVING);

                // Get filename
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                Playlist playlist = currentPlaylist;

                // Save it
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancels all processes
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so the cancel takes effect at once instead of
        // waiting behind the intent being handled.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if intents are still queued.
            stopSelf();
        }

        // The cancel intent is still queued here, and it ends as a no-op in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader or expander that is still at work.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running. Only a pending or running load is cancelled.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
