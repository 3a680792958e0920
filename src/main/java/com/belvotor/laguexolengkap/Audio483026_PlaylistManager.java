/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time: LOAD reads
 * a saved playlist through a PlaylistStore and checks its age, EXPAND builds a fuller playlist
 * from four string-array resources through a PlaylistExpander and can then save it, and SAVE
 * writes the current playlist to a file. Each step records a LoadStatus both in a volatile field
 * and in private shared preferences, where the static query helpers read it. Results go out as
 * local broadcasts. CANCEL is handled on the main thread in onStartCommand, which flags the shared
 * store and expander that the worker may be using. The loaded or expanded playlist is kept in a
 * static field shared with other classes.
 */
package com.belvotor.laguexolengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.belvotor.laguexolengkap.Playlist.PlaylistExpander;
import com.belvotor.laguexolengkap.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in the background and broadcasts the results
 * to client components.
 */
public class Audio483026_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by a CANCEL request and read by the worker thread. Nothing in this
     * class resets it, so LOAD and EXPAND requests handled later by the same service instance end
     * as cancelled.
     */
    private volatile boolean cancelled;

    // Used to notify client components of load status and errors:
    private LocalBroadcastManager broadcaster;

    // The store used by the most recent load or save operation:
    private volatile PlaylistStore store;

    /**
     * Created by each EXPAND request and kept afterwards, so onStartCommand and onDestroy can
     * cancel an expansion that is still running on the worker thread.
     */
    private volatile PlaylistExpander expander;

    // The current status, which is also written to the shared preferences so that client components
    // can query it:
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // The currently loaded or expanded playlist:
    private static Playlist currentPlaylist;

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio483026_PlaylistManager() {
        super("Audio483026_PlaylistManager");
    }


    /**
     * Prefixes every action and broadcast name used here, so senders and receivers must build
     * their names from this same string.
     */
    public static String getActionPrefix() {
        return "com.belvotor.laguexolengkap.Audio483026.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD request for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio483026_PlaylistManager.class);
        loadIntent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=    playlist;
    }
    /**
     * Reads the status from the preferences file that writeStatus fills, so callers see the last
     * state the worker recorded, or UNKNOWN if none was written. valueOf throws
     * IllegalArgumentException if the stored text is not a LoadStatus name.
     */
    static LoadStatus getStatus (ContextWrapper appContext) {

        LoadStatus   loadStatus  = LoadStatus.UNKNOWN;
        SharedPreferences sharePrefs = appContext.getSharedPreferences(
                "com.belvotor.laguexolengkap.Audio483026.PlaylistManager", Context.MODE_PRIVATE);
        if (sharePrefs != null && sharePrefs.contains("STATUS")) {
            String  status  = sharePrefs.getString("STATUS", LoadStatus.UNKNOWN.name());
            loadStatus = LoadStatus.valueOf(status);
        }
        return loadStatus;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        return getStatus(appContext) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        LoadStatus   loadStatus = getStatus(appContext);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        LoadStatus   loadStatus = getStatus(appContext);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }


    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL act at once instead
     * of waiting behind the request in progress. It marks the store as cancelled and asks the
     * expander to stop, and then stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String  action  = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled    = true;
                if (store != null) {
                    store.state = PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass still queues every intent, CANCEL included, which is why onHandleIntent
        // has an empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread; each branch sets its status first, so queries and error
     * broadcasts during the work report LOADING, EXPANDING or SAVING.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final   String  action  = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(LoadStatus.LOADING);

                final   String  fileName    = intent.getStringExtra(
                        "com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is one day (DAY_IN_MILLIS).
                // createLoadIntent() always supplies 0 instead.
                final   long    maxAge      = intent.getLongExtra(
                        "com.belvotor.laguexolengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty file name fails at once; broadcastError then carries no file
                // name, because it adds the extra only when the name is not null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // loadPlaylist replaces the store field and sets FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING, which the broadcasts below report.
                Playlist    playlist    = loadPlaylist(fileName, maxAge);

                // Checked after loading because a CANCEL may have arrived while the file was being
                // read.
                if (cancelled || (store != null && store.isFinished()) ||
                        (expander != null && expander.isCancelled()) ) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    // BROADCAST_PLAYLIST_LOADED and .PLAYLIST_NOT_LOADED intents after loading completes:
                    if (playlist != null) {
                        Intent   broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only when a load succeeds; a failed load
                        // leaves the earlier playlist in place.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME", fileName);

                        broadcastIntent.putExtra(
                                "com.belvotor.laguexolengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent   broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells client components why loading failed:
                    broadcastIntent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.STATUS", status.name());
                    // Failure here is reported by its own broadcast rather than through
                    // broadcastError.
                    broadcastIntent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Reads the static field once, so the rest of the expansion works on one playlist
                // even if another class sets a new current playlist meanwhile.
                Playlist    current = currentPlaylist;

                if (current == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the cancel and error broadcasts below can name the playlist.
                String  playlistId  = current.playlistId;
                // Extract the fields that are needed for expanding and saving a playlist:
                Resources   resources   = null;

                Playlist    expanded    = null;
                String      fileName    = null;

                int     filesResId      = 0;
                int     titlesResId     = 0;
                int     descsResId      = 0;
                int     typesResId      = 0;
                boolean saveExpanded        = false;

                // All four resource ids must be supplied; the default 0 names no resource, and
                // getStringArray then throws Resources.NotFoundException.
                filesResId      = intent.getIntExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId     = intent.getIntExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                descsResId      = intent.getIntExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesResId      = intent.getIntExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName        = intent.getStringExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME");

                // Saving is requested only by the boolean extra. An empty file name turns it off,
                // and a null name is reported as a save error by savePlaylist.
                if (!"".equals(fileName) && intent.getBooleanExtra(
                        "com.belvotor.laguexolengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveExpanded    = true;
                }

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.playlistId);
                    return;
                }
                else if (current != null) {
                    resources   = getResources();

                    if (resources != null) {
                        // Stored in the field before the build starts, so a CANCEL handled on the
                        // main thread can reach this expander.
                        expander    = new PlaylistExpander(current.playlistId, current.ownerId);

                        if (expander != null) {
                            // Retrieve the string arrays whose resource ids were passed in the intent:
                            String[]    fileNames           = resources.getStringArray(filesResId);
                            String[]    trackTitles         = resources.getStringArray(titlesResId);
                            String[]    trackDescriptions   = resources.getStringArray(descsResId);
                            String[]    trackTypes          = resources.getStringArray(typesResId);

                            // Begin the expansion:
                            expander.title      = current.title;
                            expander.path       = current.path;
                            expander.folder     = current.folder;
                            expander.baseUrl    = current.baseUrl;

                            // The title, path, folder and base URL are copied from the current
                            // playlist before build, so the expanded playlist starts from them.
                            expanded    = expander.withResources(fileNames, trackTitles, trackDescriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A cancel during build is checked before the result, so a cancelled expansion is
                // reported even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before the shared
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(expanded);

                    // BROADCAST_PLAYLIST_EXPANDED intent after expansion completes:
                    if (expanded != null) {
                        Intent  broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Save the expanded playlist to a persistent file:
                    if (saveExpanded) {
                        // Saving runs only after the EXPANDED broadcast, so receivers learn of the
                        // expansion even if the save then fails.
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(LoadStatus.SAVING);

                final   String      fileName    = intent.getStringExtra(
                        "com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current when the request is handled; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    @Override
    public void onDestroy() {
        // Don't cancel the store while a playlist is being saved:
        if (status != LoadStatus.SAVING) {
            // A store still PENDING or RUNNING is marked cancelled so work on it stops with the
            // service; one that is saving is left to finish.
            if (store != null && (store.state == PlaylistStore.StoreState.PENDING
                    || store.state == PlaylistStore.StoreState.RUNNING)) {
                store.state = PlaylistStore.StoreState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, unlike the store above.
        if (expander != null && (expander.state == PlaylistExpander.ExpanderState.PENDING
                || expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Attempts to load a previously saved Playlist object from the specified file using a new
     * PlaylistStore instance as the holder of persistent data. If a maximum age is given and the file
     * was last updated longer ago than that, the status is set to STALE and a null Playlist is
     * returned to indicate that the load operation failed.
     *
     * @param fileName the name of a file to load
     * @param maxAge the maximum age in milliseconds of a loaded playlist; if more than this number of
     *               milliseconds have elapsed since it was last updated, the load operation fails
     * @return the loaded Playlist if successful, else null
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        store          = new PlaylistStore();

        Playlist    playlist    = null;

        if (store != null) {
            try {
                final long  timeNow     = System.currentTimeMillis();

                store.load(this, fileName);

                // Check the age of the file and return a null Playlist if it contains stale information,
                // else return the loaded Playlist:
                if (!store.isFinished() && store.state != PlaylistStore.StoreState.COMPLETE) {
                    // Age is the time from the store's last modification to the moment before load
                    // began. With maxAge of one day (86,400,000 ms) and a diff of 3,600,000 ms the
                    // playlist is FRESH; a negative diff, meaning a modification time in the
                    // future, counts as STALE unless maxAge is 0 or less.
                    long    lastMod = store.lastModified;
                    long    diff    = timeNow - lastMod;

                    if (maxAge <= 0L || (diff >= 0L && diff <= maxAge)) {
                        playlist        = new Playlist(store, this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService learns of the playlist here, before the LOADED broadcast is
                        // sent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                    // A missing file is reported as NOT_FOUND rather than as a general load error,
                    // so receivers can tell the two apart.
                    setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, a null name or an empty name is rejected before a store is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replaces the shared store field, so a CANCEL arriving during the save marks this
            // store.
            store  = new PlaylistStore(playlist);

            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field used by broadcasts and onDestroy and the preference read by getStatus.
     * Call it before broadcastError, which reports the current status.
     */
    private void setStatus(LoadStatus status) {
        this.status    = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, LoadStatus status  ) {
        SharedPreferences   prefs   = this.getSharedPreferences(
                "com.belvotor.laguexolengkap.Audio483026.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor    editor  = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }


    /**
     * The status extra reflects the last setStatus call; the file name and playlist id extras are
     * added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent  intent  = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent only after store.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent   broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
