package com.belvotor.laguexolengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by url, oldest first; at most capacity are kept and evicting
 * a downloaded one deletes its file. Synchronized: the cache worker services use maps too.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * With capacity 0, put evicts each entry as soon as it is added, so this map always stays
     * empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null); // a sentinel that keeps no entry

    // Set by the cache worker services from their Context; tmpdir is only a fallback until one runs.
    private static volatile String directory;

    volatile CacheLoadTask.StatusCallback statusCallback;
    volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order: putting an existing key again keeps its place, so eviction drops the
     * first-inserted entry, not the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Sets the cache directory: audio_cache in the external files dir, else the files dir. */
    static void initDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files dir is used then.
        directory = new File(base != null ? base : context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory != null ? directory : System.getProperty("java.io.tmpdir") + "/audio_cache";
    }

    public void setProgress(String key, int progress) {
        update(key, progress, null, null);
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        update(key, progress, status, null);
    }

    public void setStatus(String key, CacheItem.Status status) {
        update(key, null, status, null);
    }

    /** Also clears markedNotFound. */
    public void setDownloaded(String key, boolean downloaded) {
        update(key, null, null, downloaded);
    }

    /**
     * Sets the non-null values on the entry (created when absent); status NONE (nothing cached, as
     * the sync sets for a lost file) also clears downloaded. Reports changes to statusCallback.
     */
    private void update(String key, Integer progress, CacheItem.Status status, Boolean downloaded) {
        CacheItem.Status current;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            // Any downloaded value, true or false, clears markedNotFound; other updates leave it,
            // even when nothing else changes.
            item.markedNotFound &= downloaded == null;
            // With no status and no changed value, nothing is set and statusCallback is not told.
            // A status, even an unchanged one, is always reported.
            if (status == null && (progress == null || item.progress == progress)
                    && (downloaded == null || item.downloaded == downloaded)) {
                return;
            }
            item.progress = progress != null ? progress : item.progress;
            item.status = status != null ? status : item.status;
            // For example, setStatus(key, NONE) on a downloaded entry leaves downloaded false,
            // unless downloaded was passed explicitly.
            item.downloaded = downloaded != null ? downloaded
                    : item.downloaded && item.status != CacheItem.Status.NONE;
            current = item.status;
        }
        // The callback runs outside the lock, so it can call back into this map without holding
        // it.
        CacheLoadTask.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.setStatus(key, current);
        }
    }

    public CacheItem.Status getStatus(String key) {
        // Reads a copy, so an unknown key yields CacheItem.empty()'s values and creates no entry.
        return getItem(key).status;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /** The entry's file in the cache directory, or "" when it has no file name. */
    /**
     * The path of an entry's file; a key that is no entry is taken as a file name in the directory.
     */
    public synchronized String getFilePath(String key) {
        String fileName = entries.containsKey(key) ? getFileName(key) : key;
        return fileName != null && fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = obtain(key);
        if (item != null) {
            // Null is stored as "" because put and fromJson call fileName.length().
            item.fileName = fileName != null ? fileName : "";
        }
    }

    /** A name-based (MD5) UUID of the url, plus the url's extension when it has a short one. */
    public String createFileName(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        String extension = name.matches(".+\\.[A-Za-z0-9]{1,5}")
                ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.US) : "";
        // The UUID is built from the whole url, query included, so the same url always maps to the
        // same file name.
        return UUID.nameUUIDFromBytes(url.getBytes(Charset.forName("UTF-8"))) + extension;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** Copies the other map's entries that are missing here, or downloaded there and not here. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs = new LinkedHashMap<>();
        // The entries are copied under the other map's lock, and that lock is dropped before this
        // one is taken, so two maps merging into each other never hold both locks.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = entries.get(entry.getKey());
                if (mine == null || (entry.getValue().downloaded && !mine.downloaded)) {
                    // put may evict the oldest entries, just-merged ones included, once the merge
                    // passes capacity.
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The entry for key, created when absent; null for an empty key. Callers hold the lock. */
    private CacheItem obtain(String key) {
        // update and setFileName do nothing for a null or empty key.
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /** Callers hold the lock. Evicts the oldest entries beyond capacity, deleting their files. */
    private void put(String key, CacheItem item) {
        entries.put(key, item);
        // The iterator is taken after the put, and removal starts from the oldest entry; the loop
        // stops as soon as the size is back at capacity.
        for (Iterator<Map.Entry<String, CacheItem>> it = entries.entrySet().iterator(); entries.size() > capacity; ) {
            Map.Entry<String, CacheItem> oldest = it.next();
            it.remove();
            File file = new File(getDirectory(), oldest.getValue().fileName);
            // Only downloaded entries with a file name lose their file; other evicted entries are
            // just dropped.
            if (oldest.getValue().downloaded && oldest.getValue().fileName.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    // The listener is told even when the delete fails (deleted false).
                    listener.onDeleted(oldest.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            // The status is stored by its enum name, which fromJson reads back with valueOf;
            // renaming a constant breaks reading existing files.
            list.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("status", item.status.name()).put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("entries", list);
    }

    /** Reads toJson()'s output: running downloads are queued again, missing files marked not found. */
    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        JSONArray list = new JSONObject(json).getJSONArray("entries");
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName", "");
            // An unknown status name throws and fails the whole file.
            item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
            if (item.status == CacheItem.Status.DOWNLOADING) {
                // A download cannot still be running after a reload, so it is queued again.
                item.status = CacheItem.Status.QUEUED;
            }
            item.downloaded = object.optBoolean("downloaded");
            item.progress = object.optInt("progress");
            // Example: downloaded true with fileName "" or a file absent from getDirectory() gives
            // markedNotFound true.
            item.markedNotFound = item.downloaded
                    && (item.fileName.length() == 0 || !new File(map.getDirectory(), item.fileName).exists());
            // put requires the map's lock.
            synchronized (map) {
                map.put(object.getString("key"), item);
            }
        }
        return map;
    }
}
