package com.belvotor.laguexolengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records in a cache file that is not selected that KEY was downloaded to PATH, then broadcasts
 * SAVED, CANCELLED (missing extras) or ERROR with all extras passed back. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.belvotor.laguexolengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.belvotor.laguexolengkap.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.belvotor.laguexolengkap.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground rule as AudioCacheSaver: answered on every start, before the intent is
        // queued.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification, R.string.audio_cache_updating);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions get no broadcast at all.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "CANCELLED";
        // All three extras must be present and non-empty, else nothing is written and CANCELLED is
        // sent.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // The registered map is the latest state of the file; else the file, else nothing.
                AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
                map = map != null ? map : AudioCacheLoader.read(this, filename);
                map = map != null ? map : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Only the file name is kept; getFilePath rebuilds the path under the cache
                // directory, so PATH has to point into that directory for the entry to resolve.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Written even when the map is the registered one, so the file matches memory.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        // All extras go back: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
