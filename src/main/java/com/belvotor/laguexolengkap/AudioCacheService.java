/*
 * Keeps one current AudioCacheMap of audio entries keyed by URL. It drives separate services that
 * download, save, load and update cache files: it starts each with an intent, hears its results
 * through LocalBroadcastManager receivers and rebroadcasts them as AudioCache events. A download
 * goes from download() to FileDownloader, whose DOWNLOADING, PROGRESS and final broadcasts update
 * the entry, the foreground notification and the activeDownloads counter; when that counter
 * reaches zero the map is saved if it changed and foreground mode ends. Saves and loads are keyed
 * by cache filename: savingFilename and loadingFilename block a second run for the same name, and
 * a static registry lets the saver and loader reach a map by that name. A status change stamps
 * lastChangeTime and a finished save stamps lastSaveTime, and comparing the two decides whether a
 * save is needed.
 */
package com.belvotor.laguexolengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService: owns the single AudioCacheMap and coordinates
 * downloads, saves, loads and broadcasts.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    /**
     * Capacity given to every AudioCacheMap this service creates, in the field initialiser, in
     * onCreate and in selectCacheFile; the static accessor lets package code build maps of the
     * same size.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    static int getDefaultCapacity() { return DEFAULT_CAPACITY; }

    // Container for map registry
    private static Map<String, AudioCacheMap> cacheMapRegistry;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * those calls need onCreate to have run first or they throw NullPointerException.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the current map belongs to, set by selectCacheFile. It is stamped on
     * each download request and is the fallback name for SAVE_CACHE, LOAD_CACHE and saveIfChanged.
     * Downloader results are checked against it to tell whether they belong to the current map.
     */
    String currentFilename = "";

    /**
     * Forwards to the current map; after onDestroy has set currentMap to null the call is silently
     * ignored, as with the other delegating accessors below.
     */
    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    /**
     * Same as the two-argument form but also sets the entry's status in the same call to the map.
     */
    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress, status);
        }
    }

    /**
     * Optional second observer: statusCallback forwards each status change to it after sending the
     * STATUS_CHANGE broadcast, when it is non-null.
     */
    private CacheLoadTask.StatusCallback statusListener;
    /**
     * URLs whose download has been queued or reported as downloading and whose result has not yet
     * arrived. Created lazily by addPending and set back to null each time it becomes empty, so
     * null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Starts a save of the current map under the given name; startSaving does nothing for a null
     * or empty name, a null map, or a name that is already being saved.
     */
    final void saveCache(String filename) {
        startSaving(filename, currentMap);
    }


/**
 * Delegates to the map; nothing happens when there is no current map.
 */
public final void setStatus(String key, CacheItem.Status status) {
    if (currentMap != null) {
        currentMap.setStatus(key, status);
    }
}


    /**
     * Returns true in three cases: the URL is already pending, so no second request is made; the
     * entry is downloaded and its file still exists, giving status READY and an ALREADY_IN_CACHE
     * broadcast; or a new FileDownloader request is started. Returns false for a missing map, a
     * null or empty URL, or no network. An entry marked downloaded whose file is gone from disk is
     * downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        // The pending check runs first, so a URL already in flight answers true even when the map
        // has since become null.
        if (currentMap == null || url == null || url.length() <= 0) {
            return false;
        }
        // Example: with overwrite false, isDownloaded true and the file missing, ready is false,
        // so control falls through to the network check and a fresh download.
        if (!overwrite && currentMap.isDownloaded(url)) {
            String toPath = currentMap.getFilePath(url);
            boolean ready = (new File(toPath)).exists();
            if (ready) {
                currentMap.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, toPath);
                return true;
            }
        }
        // Checked before any state changes, so an offline request leaves the entry's status and
        // the notification untouched.
        if (!NetworkUtil.isAvailable()) {
            return false;
        }
        // The foreground notification starts once the download is queued. Each queued download
        // adds one to activeDownloads, and its result takes it away.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Text stays empty here; the PROGRESS branch of FileDownloaderReceiver later fills in the
        // file name and progress bar on the same notification id.
        showForegroundNotification(notification);
        currentMap.setStatus(url, CacheItem.Status.QUEUED);
        (new File(currentMap.getDirectory())).mkdirs();
        // The generated name is stored on the entry before getFilePath is read for TO_PATH, so
        // that extra is built after the new name is set.
        String filename = currentMap.createFileName(url);
        currentMap.setFileName(url, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI", url);
        intent.putExtra("com.belvotor.laguexolengkap.extra.TO_PATH", currentMap.getFilePath(url));
        intent.putExtra("com.belvotor.laguexolengkap.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY", autoplay);
        // Records which cache file was current when the download was queued;
        // FileDownloaderReceiver compares it with currentFilename and routes results for another
        // file through AudioCacheUpdater.
        intent.putExtra("com.belvotor.laguexolengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.belvotor.laguexolengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.belvotor.laguexolengkap.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.belvotor.laguexolengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // The URL joins pendingDownloads only after the downloader has been started, so the early
        // returns above never leave a URL marked pending.
        startService(intent);
        
        addPending(url);
        return true;
    }

    /**
     * Returns the map's directory, or an empty string when there is no map.
     */
    public final String getCachePath() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

/**
 * Does nothing for a null or empty name or for the file already being loaded. loadingFilename is
 * set here and is cleared by AudioCacheLoaderReceiver when a LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR result without MERGE_AND_DELETE arrives for that file, which lets the same file be loaded
 * again later. A load matching the deferred pendingLoadFilename clears it, so the saver receiver
 * does not start it a second time.
 */
final void startLoading(String filename) {
    if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
        return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.belvotor.laguexolengkap.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(intent);
    if (filename.equals(pendingLoadFilename)) {
        pendingLoadFilename = "";
    }
}


    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * ArraySet ignores duplicates, so calling this again from the DOWNLOADING broadcast for an
     * already queued URL leaves a single entry.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Plain download with no overwrite, no autoplay and no autoplay intent; the return value is
     * download's.
     */
    public final boolean requestDownload(String url) {
        return download(url, false, false, null);
    }


    /**
     * Returns false when there is no map, the URL is null or empty, the network is unavailable, or
     * the entry is not downloaded. Otherwise it returns true at once while deletion finishes
     * asynchronously. When the file exists, a FileDeleter removes it and its callback updates the
     * entry and broadcasts DELETED or an error message; when the file is already gone, only the
     * entry is reset, with no broadcast.
     */
    public final boolean delete(String url) {
        if (currentMap == null || url == null || url.length() <= 0 || !NetworkUtil.isAvailable()) {
            return false;
        }
        if (!currentMap.isDownloaded(url)) {
            return false;
        }
        String fileName = currentMap.getFilePath(url);
        if (fileName != null && fileName.length() > 0) {
            // Final copies so the anonymous callback can capture them.
            final String key = url;
            final String filePath = fileName;
            if ((new File(fileName)).exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean result)  {
                        if (result) {
                            currentMap.setDownloaded(key, false);
                            currentMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, filePath);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[] {filePath}));
                        }
                    }
                });
                // Runs in the background; the entry stays marked downloaded until onComplete
                // reports success.
                deleter.execute(new String[] {fileName});
            } else {
                // File already missing: reset the entry without a broadcast.
                currentMap.setDownloaded(key, false);
                currentMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Answers from currentMap.contains, whereas hasEntry asks isDownloaded; both are false without
     * a map.
     */
    public final boolean isReady(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        }
        return false;
    }

    public final boolean hasEntry(String url) {
        if (currentMap != null) {
            return currentMap.isDownloaded(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (currentMap != null) {
            return currentMap.getFilePath(url);
        }
        return "";
    }

    public final String getFileName(String url) {
        if (currentMap != null) {
            return currentMap.getFileName(url);
        }
        return "";
    }

    // AudioCache broadcast methods
    final void broadcastLoaded(String filename) {
        // Each AudioCache broadcast helper builds an action-only local intent with
        // CATEGORY_DEFAULT plus extras; LOADED carries the cache file name under FILENAME.
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED is shared by save and load cancellations; the FILENAME extra tells which file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used for saver and loader
     * failures and for downloader errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message under ERROR_MESSAGE and the entry key under FILE; the downloader error path
     * in FileDownloaderReceiver instead sends its message under FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download result is applied, either directly or after AudioCacheUpdater reports
     * SAVED.
     */
    final void broadcastDownloaded(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI", url);
        intent.putExtra("com.belvotor.laguexolengkap.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the entry is already downloaded and its file
     * exists.
     */
    private void broadcastAlreadyInCache(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI", url);
        intent.putExtra("com.belvotor.laguexolengkap.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by delete() and by mapDeleteListener when a file removal succeeds.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.laguexolengkap.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

        // Service lifecycle and state fields
    private long lastChangeTime;
    /**
     * Both times start at zero, so hasChanged is false until the first change. lastChangeTime is
     * stamped by statusCallback and by loader results; lastSaveTime is stamped only by a SAVED
     * result from AudioCacheSaver for the file being saved.
     */
    private long lastSaveTime;
    /**
     * Load deferred until the running save finishes. Each AudioCacheSaverReceiver outcome starts
     * it and clears it, and startLoading clears it when the same file is loaded directly.
     */
    private String pendingLoadFilename = "";
    /**
     * Null until onCreate registers the loader receiver and sets it to an empty string;
     * comparisons are written as filename.equals(loadingFilename), which is false for null.
     */
    private String loadingFilename;
    /**
     * Name of the file being saved, or empty when none; it blocks a second save of the same name
     * and filters out saver broadcasts for other names.
     */
    private String savingFilename;

    /**
     * Created and registered once in onCreate, unregistered and nulled in onDestroy; the null
     * checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rewrites the same foreground notification
     * instead of starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Never negative: each decrement below clamps it at zero, and reaching zero triggers the save
     * and the end of foreground mode.
     */
    private int activeDownloads;

    /**
     * Reusing one notification id means repeated calls replace the shown notification rather than
     * adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The "audio_cache" channel id matches the channel onCreate creates on Android O and later,
     * which those versions need before the notification can be shown. The builder is ongoing and
     * alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Static and shared across service instances; the saver and loader look maps up by cache
     * filename. A null map removes the name, and a null or empty name is ignored. These checks
     * also keep nulls out of the ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMapRegistry == null) {
            cacheMapRegistry = new ConcurrentHashMap<>();
        }
        if (cacheMapRegistry != null) {
            if (map != null) {
                cacheMapRegistry.put(filename, map);
            } else {
                cacheMapRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMapRegistry == null) {
            return null;
        }
        return cacheMapRegistry.get(filename);
    }

    /**
     * Persists a flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * name, so a file named songs.dat gets the key notfound_songs.dat. apply writes to disk
     * asynchronously. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Reads the flag markNotFound writes, defaulting to false; the name must be non-null, since
     * its length is read before any other check.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Handed to every map this service creates or selects. It receives deletions the map performs
     * itself and turns them into DELETED or error broadcasts.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[] {filePath}));
            }
        }
    };

    /**
     * Created at field initialisation, before onCreate runs; onCreate replaces it only when it is
     * null or the shared EMPTY map, then attaches statusCallback.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);

    /**
     * Installed on the current map. Each status change stamps lastChangeTime, which makes
     * hasChanged true so the next saveIfChanged writes the map. It then broadcasts STATUS_CHANGE
     * and notifies statusListener.
     */
    private CacheLoadTask.StatusCallback statusCallback = new CacheLoadTask.StatusCallback() {
        @Override
        public void setStatus(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.setStatus(key, status);
            }
        }
    };

    /**
     * Sets up the broadcast manager, the notification channel, the link from the current map to
     * statusCallback and the four result receivers; each receiver is created only when its field
     * is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a notification channel; this one is low importance, hidden
        // on the lock screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null or EMPTY map with a fresh one, so later calls have a real map to write
        // to.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        // Without this link, status changes would neither update lastChangeTime nor produce
        // STATUS_CHANGE broadcasts.
        currentMap.statusCallback = statusCallback;
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader actions that FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter("com.belvotor.laguexolengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belvotor.laguexolengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belvotor.laguexolengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belvotor.laguexolengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguexolengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguexolengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belvotor.laguexolengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguexolengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty name means no save is treated as running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is treated as running, so the first startLoading is not
                // blocked.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // AudioCacheUpdater reports back here after writing a download result into a cache
            // file that was not current.
            IntentFilter filter = new IntentFilter("com.belvotor.laguexolengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belvotor.laguexolengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguexolengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no further results change state. saveIfChanged then starts a
     * final save under currentFilename. savingFilename was just cleared, so an earlier save of
     * that name does not block it, and startSaving registers the map so the saver can still reach
     * it after currentMap is nulled. The map's callbacks are detached because the registry may
     * keep the map alive past this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Only calls the superclass; no cache memory is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, which must be non-null since equals is called on it.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM need no handling here
        if (!action.equals("com.belvotor.laguexolengkap.AudioCache.action.START")) {
            if (action.equals("com.belvotor.laguexolengkap.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFilename; if both are empty,
                // startSaving skips the save.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED true, the save runs only when a change came after the last
                // save; without it, saveCache is called regardless.
                if (!intent.getBooleanExtra("com.belvotor.laguexolengkap.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.belvotor.laguexolengkap.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                // Same fallback to currentFilename as SAVE_CACHE; startLoading ignores the name if
                // it is empty or already loading.
                startLoading((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : filename);
            } else if (!action.equals("com.belvotor.laguexolengkap.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.belvotor.laguexolengkap.AudioCache.action.DOWNLOAD")) {
                    // The boolean result is dropped, so a refused download (no map, empty URL or
                    // no network) sends nothing back to the caller.
                    download(intent.getStringExtra("com.belvotor.laguexolengkap.extra.FROM_URI"),
                            intent.getBooleanExtra("com.belvotor.laguexolengkap.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.belvotor.laguexolengkap.AudioCache.action.DELETE")) {
                    // delete's result is dropped the same way.
                    delete(intent.getStringExtra("com.belvotor.laguexolengkap.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves under currentFilename only when lastChangeTime is later than lastSaveTime.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, currentMap);
        }
    }

    /**
     * The map is registered under the name before the saver starts, so AudioCacheSaver can look it
     * up by the FILENAME extra. savingFilename is set here and cleared only by a saver result, so
     * a second request for the same name is dropped until that result arrives. ContextCompat uses
     * startForegroundService on Android O and later and startService before that.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra("com.belvotor.laguexolengkap.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Times are wall-clock milliseconds; a change stamped in the same millisecond as a save counts
     * as unchanged.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The status is sent as its enum name, so a receiver can rebuild it with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguexolengkap.extra.STATUS", status.name());
        intent.putExtra("com.belvotor.laguexolengkap.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for the name, a fresh map becomes current, is registered, and a load
     * starts; the loader's LOADED result for this name comes back here with allowSwap true. With a
     * registered map, that map gets this service's callbacks and becomes current; when allowSwap
     * is set and it is a different map, it first takes in the current map's entries. Example:
     * selecting b.dat, then its LOADED result: the second call finds the registered map equal to
     * currentMap, so nothing is merged.
     */
    final void selectCacheFile(String filename, boolean allowSwap) {
        // Use the registered map for the selected file, creating a new one if needed
        AudioCacheMap map = getRegisteredMap(filename);
        if (map == null) {
            // No existing map registered; create a new one for loading
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            currentMap.statusCallback = statusCallback;
            // Register the new map
            registerMap(filename, currentMap);
            startLoading(filename);
        } else {
            // Reattached because a registered map may have had its callbacks cleared by onDestroy.
            map.deleteListener = mapDeleteListener;
            map.statusCallback = statusCallback;
            // Merge the entries of the previous map into the selected one
            if (allowSwap && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set last, so the loader's LOADED check against currentFilename matches the file just
        // selected.
        currentFilename = filename;
    }

    /**
     * isCurrent is true when the result names the cache file that is current now. Results for
     * other files still update currentMap when it already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if (filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }
            if ("com.belvotor.laguexolengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FROM_URI");
                 // Re-adding an already pending URL leaves a single copy in the set. The event is
                 // then rebroadcast under the AudioCache DOWNLOADING action with the same URI and
                 // path.
                 if (url != null && url.length() > 0 && (isCurrent || currentMap.contains(url))) {
                     String toPath = intent.getStringExtra("com.belvotor.laguexolengkap.extra.TO_PATH");
                     currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                     addPending(url);
                     Intent downloadingIntent = new Intent();
                     downloadingIntent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.DOWNLOADING");
                     downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     downloadingIntent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI", url);
                     downloadingIntent.putExtra("com.belvotor.laguexolengkap.extra.TO_PATH", toPath);
                     localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A separate if rather than else-if, but an intent has one action, so at most one
            // branch runs.
            if ("com.belvotor.laguexolengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FROM_URI");
                 // An empty URL ends handling here, before the updater hand-off below.
                 if (url == null || url.length() <= 0) {
                     return;
                 }
                 if (isCurrent || currentMap.contains(url)) {
                    String toPath = intent.getStringExtra("com.belvotor.laguexolengkap.extra.TO_PATH");
                    // mark as downloaded and update status
                    currentMap.setDownloaded(url, true);
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                    // The autoplay PendingIntent travels in the download's extras; a cancelled one
                    // is ignored.
                    if (intent.getBooleanExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Read before the URL is removed, since afterwards isPending would be false.
                    boolean hasPending = (isCurrent || isPending(url));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, toPath);
                    // Example: with two downloads queued, activeDownloads is 2. The first result
                    // brings it to 1 and keeps the notification; the second brings it to 0, saves
                    // the map if it changed and removes the foreground notification.
                    if (hasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // For a download queued under another cache file, AudioCacheUpdater writes the
                // result into that file. This runs after the block above when currentMap also
                // holds the URL, so both the current map and the other file are updated.
                if (!isCurrent) {
                    String toPath = intent.getStringExtra("com.belvotor.laguexolengkap.extra.TO_PATH");
                    if (filename == null || filename.length() <= 0) {
                        return;
                    }
                    if (url == null || url.length() <= 0) {
                        return;
                    }
                    if (toPath == null || toPath.length() <= 0) {
                        return;
                    }
                    Intent updateIntent = new Intent("com.belvotor.laguexolengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies the original extras, so the updater receives AUTOPLAY and
                        // AUTOPLAY_INTENT along with the rest.
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.belvotor.laguexolengkap.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra("com.belvotor.laguexolengkap.extra.KEY", url);
                    updateIntent.putExtra("com.belvotor.laguexolengkap.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            } else if ("com.belvotor.laguexolengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.contains(url))) {
                    // Missing byte counts default to zero.
                    long progressBytes = intent.getLongExtra("com.belvotor.laguexolengkap.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belvotor.laguexolengkap.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.belvotor.laguexolengkap.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        // Takes the text after the last slash, falling back to a backslash:
                        // "/files/a/song.mp3" has its last slash at index 8, giving "song.mp3". A
                        // path with neither separator is used whole.
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) slashIndex = path.lastIndexOf('\\');
                        name = (slashIndex >= 0) ? path.substring(slashIndex + 1) : path;
                    }
                    // The long byte counts are cast to int, so the bar matches the real size only
                    // while both fit in an int.
                    Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Reusing the foreground id updates the notification started in download.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.belvotor.laguexolengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.contains(url))) {
                    // Same pending removal and counter handling as DOWNLOADED, but the map is not
                    // marked downloaded and no DOWNLOADED broadcast is sent.
                    currentMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belvotor.laguexolengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.contains(url))) {
                    // The downloader's message, when given, goes out under the FILE extra;
                    // otherwise broadcastError sends an empty FILE.
                    currentMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.belvotor.laguexolengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.belvotor.laguexolengkap.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Results for a file other than savingFilename are ignored. Each outcome clears savingFilename
     * and then starts any deferred load, so a load waiting on a save runs whether the save
     * succeeds, is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguexolengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Only a successful save stamps lastSaveTime; after a cancel or error, hasChanged
                // stays true and the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.belvotor.laguexolengkap.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.belvotor.laguexolengkap.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFilename = "";
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    startLoading(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            } else if ("com.belvotor.laguexolengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    startLoading(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            } else if ("com.belvotor.laguexolengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    startLoading(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    };

    /**
     * Handles loader results. With MERGE_AND_DELETE, the loaded file's entries are folded into the
     * current map and the file is retired; otherwise a load of the current file completes through
     * selectCacheFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge example: the current file is a.dat, and b.dat is loaded with a
                    // registered map M. M takes in a.dat's entries, becomes current and is
                    // registered under a.dat; b.dat is deleted from private storage, flagged as
                    // not found and dropped from the registry. When the name equals
                    // currentFilename or no map is registered, nothing happens and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra("com.belvotor.laguexolengkap.extra.MERGE_AND_DELETE", false)) {
                        boolean found = false;
            // Ensure we have a valid map for the loaded filename and migrate current data into it
            if (filename != null && filename.length() > 0
                && !filename.equals(currentFilename)) {

                AudioCacheMap newMap = getRegisteredMap(filename);
                if (newMap != null) {
                    if (newMap != null) {
                        newMap.deleteListener = mapDeleteListener;
                        newMap.statusCallback = statusCallback;
                        if (newMap != currentMap && currentMap != null) {
                            newMap.mergeFrom(currentMap);
                        }
                        currentMap = newMap;
                        // Registers under currentFilename, not the loaded name, so later saves of
                        // the current file find the merged map.
                        registerMap(currentFilename, currentMap);
                    }
                    // Since we are in merge-and-delete scenario, delete the old file and mark as not found
                    File oldFile = getFileStreamPath(filename);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    String oldPath = oldFile.getAbsolutePath();
                    if (oldFile.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                            }
                        });
                        // Deletion runs in the background and its outcome is not checked.
                        deleter.execute(new String[] { oldPath });
                    }
                    // Flags the name in preferences so isMarkedNotFound reports it.
                    markNotFound(AudioCacheService.this, filename);
                    // cleanup registration
                    if (filename != null && filename.length() > 0) {
                        if (cacheMapRegistry != null) {
                            // Removed directly rather than through registerMap(filename, null),
                            // with the same result.
                            cacheMapRegistry.remove(filename);
                        }
                    }
                    found = true;
                }
            }
                        if (found) {
                            // Stamping the change time makes hasChanged true, so the next
                            // saveIfChanged writes the merged map under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load counts only for the file that is current now; a result for
                        // a file that is no longer current is dropped.
                        if (filename == null || !filename.equals(currentFilename)) {
                            return;
                        }
                        selectCacheFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // A completed load counts as a change, so the map is saved at the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                // Ignored unless it names the file being loaded.
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFilename = "";
            } else if ("com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                // In a merge, a missing file is only flagged in preferences, with no broadcast and
                // no change to loadingFilename.
                if (intent.getBooleanExtra("com.belvotor.laguexolengkap.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguexolengkap.extra.FILENAME");
                // Merge errors are ignored; otherwise only an error for the file being loaded is
                // reported, and it clears loadingFilename.
                if (!intent.getBooleanExtra("com.belvotor.laguexolengkap.extra.MERGE_AND_DELETE", false)
                    && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    };

    /**
     * Handles results from AudioCacheUpdater, which writes a finished download into a cache file
     * that was not current. DOWNLOADED is broadcast on every SAVED result with a key. The pending
     * set and activeDownloads change only for URLs still pending, since FileDownloaderReceiver has
     * already cleared them when the current map held the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguexolengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.belvotor.laguexolengkap.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.belvotor.laguexolengkap.extra.PATH");
                    if (intent.getBooleanExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.belvotor.laguexolengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Same pending and counter release as SAVED, but without a broadcast.
                String url = intent.getStringExtra("com.belvotor.laguexolengkap.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belvotor.laguexolengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release for an updater error; no error broadcast is sent.
                String url = intent.getStringExtra("com.belvotor.laguexolengkap.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

}
