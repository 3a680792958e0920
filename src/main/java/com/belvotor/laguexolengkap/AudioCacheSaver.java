package com.belvotor.laguexolengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes the cache map registered under FILENAME to that private file as JSON, then broadcasts
 * SAVED, CANCELLED (no map registered) or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.belvotor.laguexolengkap.extra.FILENAME";
    private static final String BROADCAST = "com.belvotor.laguexolengkap.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Each startForegroundService() call must be answered by startForeground(). */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super so every start, including ones whose intents wait in the queue, gets
        // its startForeground() in time. IntentService stops itself once the queue is empty.
        startForeground(this, R.id.audio_cache_save_notification, R.string.audio_cache_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        // With no map registered under the filename, nothing is written and CANCELLED is sent.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }

    /** Writes the map to a temporary file, then renames that over the private file filename. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits next to the target, so the rename stays in one directory and
        // readers never see a half-written file.
        File temp = new File(file.getPath() + ".tmp");
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            // toJson holds the map's lock, so the file gets one consistent snapshot.
            out.write(map.toJson().toString());
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            // On a failed rename the temporary file is deleted and the previous file stays as it
            // was.
            temp.delete();
            throw new IOException("Cannot rename " + temp + " to " + file);
        }
    }

    /** Shows a small notification on AudioCacheService's "audio_cache" channel. */
    static void startForeground(Service service, int id, int textId) {
        // On Android 8 and later, the "audio_cache" channel must already exist, or the
        // notification is not shown.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(textId)).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true).setShowWhen(false).build());
    }
}
