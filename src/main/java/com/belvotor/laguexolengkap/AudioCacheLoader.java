package com.belvotor.laguexolengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Merges the private cache file FILENAME into the map registered under that name (registering one
 * if none is, as merge-and-delete needs), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.belvotor.laguexolengkap.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so fromJson checks file existence against the real
        // cache directory and not the tmpdir fallback.
        AudioCacheMap.initDirectory(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "ERROR";
        // A missing or empty FILENAME skips loading but still broadcasts ERROR.
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap loaded = read(this, filename);
                if (loaded == null) {
                    result = "FILE_NOT_FOUND";
                } else {
                    AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
                    if (map == null) {
                        // Registered so later lookups by this filename, merge-and-delete among
                        // them, find the same map.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                        AudioCacheService.registerMap(filename, map);
                    }
                    // Entries gathered in memory while loading win over the file's.
                    map.mergeFrom(loaded);
                    result = "LOADED";
                }
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        // The request's own extras go back, so a receiver can match the reply to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /** The map saved in the private file filename, or null when that file does not exist. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        StringBuilder json = new StringBuilder();
        InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[8192];
            // read() returns -1 at the end of the file; every chunk before that is appended whole.
            for (int count; (count = in.read(buffer)) >= 0; ) {
                json.append(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(json.toString(), AudioCacheService.getDefaultCapacity());
    }
}
