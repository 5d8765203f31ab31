/*
 * Runs playlist work on the IntentService worker thread, one request at a time, and reports each
 * outcome as a local broadcast. LOAD reads a saved playlist and can reject it by age. EXPAND
 * builds a new playlist from the current one plus four string-array resources, and can then save
 * it. SAVE writes the current playlist to a file. Each step is recorded as a PlaylistStatus, both
 * in a volatile field and in private SharedPreferences under "STATUS", so other components can
 * poll progress through the static readers. The static currentPlaylist carries the result of one
 * request to the next, and CANCEL is handled in onStartCommand, which runs on the main thread
 * before any queued work.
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

public class Audioplayer_1611041131_1f4199eeae_PlaylistManager extends IntentService
{

    /**
     * Created for each EXPAND request on the worker thread and read from the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * when they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared in this instance, so any request handled after a cancel
     * is treated as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE act on whatever LOAD,
     * EXPAND or setCurrentPlaylist last stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every result path sends through it, so it must be set before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcaster;
    
    public Audioplayer_1611041131_1f4199eeae_PlaylistManager()
    {
        super("Audioplayer_1611041131_1f4199eeae_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off; an intent without this extra gets a
     * one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.action.LOAD", null, context, com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae_PlaylistManager.class);
        intent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. Example: with
     * maxAgeMillis = 86,400,000 and a file timestamp two days old, age = 172,800,000 > max, so the
     * status becomes STALE and null is returned. A timestamp in the future gives a negative age
     * and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // Taken before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // If load ends cancelled, this returns null and leaves the status as it was. If it
                // failed, it returns null with ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts the saved playlist regardless of its age
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is built only after the age check passes, so a stale file is
                    // never turned into a Playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch(FileNotFoundException notFound)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it needs only a context and no running service, and it
     * returns UNKNOWN if nothing has been written yet. Enum.valueOf throws if the stored text is
     * not a constant name; saveStatus writes only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Common prefix of the action and broadcast strings used by this service.
     */
    public static String actionPrefix() {
        return "com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING plus an error
     * broadcast, as does an IOException. Success gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy sees this loader; the SAVING status makes onDestroy
            // leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field before the preferences, so a broadcast sent right after carries the new
     * status.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so readStatus sees the value as soon as
     * this returns.
     */
    private void saveStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus first; the file name and the
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status, which holds only the latest
     * step, so it turns false as soon as a later status is written.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is still running or pending is cancelled unless a save is in progress, and a
     * running or pending expander is cancelled too.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Dispatches on the action; an intent matching none of the three actions, including CANCEL,
     * does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.action.LOAD".equals(action))
        {
            // Written first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is absent; createLoadIntent always sets it
            // to 0.
            long maxAgeMillis = intent.getLongExtra("com.ixvomex.lunayapps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // A cancel from the service flag, the loader or an expander left from an earlier
                // EXPAND turns the outcome into CANCELLED_LOADING, even if a playlist was loaded.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // Reached when nothing was cancelled but no playlist came back; the STATUS
                    // extra carries the reason, such as STALE or NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // A missing or empty file name is an ERROR_LOADING; broadcastError leaves out the
            // FILENAME extra when it is null.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
        }
        if("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the current playlist; if there is none, the request
            // ends with ERROR_EXPANDING and no playlist id.
            Playlist source = currentPlaylist;
            if(source != null)
            {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // Each id defaults to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id it cannot find, so callers must pass all
                // four ids.
                int filesResId = intent.getIntExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixvomex.lunayapps.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixvomex.lunayapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ixvomex.lunayapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME");
                // A missing or empty file name turns saving off.
                if(fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.ixvomex.lunayapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                Playlist playlist;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else
                if(source != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = source.description;
                            expander.copyright = source.copyright;
                            expander.author = source.author;
                            expander.artwork = source.artwork;
                            // The four arrays are passed in together, matched to files, titles,
                            // descriptions and track types.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }
                // Checked after building, so a cancel during expand discards the result and
                // leaves currentPlaylist untouched.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null)
                {
                    // The status becomes EXPANDED before AudioService and the broadcast hear of
                    // the result; with saving on, it then goes SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.ixvomex.lunayapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if(saveAfterExpanding)
                    {
                        // Runs after PLAYLIST_EXPANDED is sent, so listeners receive the expanded
                        // event before the save result.
                        savePlaylist(playlist, fileName);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if("com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.action.SAVE".equals(action))
        {
            // If currentPlaylist is null, savePlaylist ends this request with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixvomex.lunayapps.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand
    }

    /**
     * Runs on the main thread for each start, so CANCEL can reach the loader and expander while
     * the worker thread is busy. The intent is still passed to super and queued, but
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.ixvomex.lunayapps.Audioplayer_1611041131_1f4199eeae.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
