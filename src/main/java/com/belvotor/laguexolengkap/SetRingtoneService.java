/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the track, the asset folder and the RingtoneManager type from the intent
 * and passes them to setSound. setSound picks the public folder for the type and builds a file
 * name from the track's uri. It then has copy write the bytes from the stream that open chooses by
 * source. Finally it replaces any media-store row for that path and makes the new row the default
 * for the type. The outcome is sent as a local broadcast, exceptions included.
 */
package com.belvotor.laguexolengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (an asset, a local file or a remote file) into the shared ringtone, notification
 * or alarm folder, adds it to the media store and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.belvotor.laguexolengkap.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done;
        try {
            // A missing type extra gives -1. That matches no folder in setSound, so the request
            // ends as ERROR.
            done = intent != null && setSound(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        } catch (Exception e) {
            // Any failure, including unchecked ones from the media store or RingtoneManager,
            // becomes an ERROR broadcast instead of propagating out of the service.
            done = false;
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        // Live items are refused, along with unknown types and items lacking a uri or type.
        if (directory == null || item == null || item.uri == null || item.type == null
                || item.type.isLive()) {
            return false;
        }
        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment()
                : new File(item.uri).getName();
        if (name == null || name.trim().length() == 0) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // Characters not allowed in file names become underscores, e.g. a:b?.mp3 becomes a_b_.mp3.
        // An existing file of the same name is overwritten.
        File file = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Any earlier row for this path is deleted first, so setting the same track twice leaves a
        // single entry.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri newUri = resolver.insert(contentUri, values);
        if (newUri == null) {
            return false;
        }
        // Reached only after a successful copy and insert. The type here is always one of the
        // three checked above.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return true;
    }

    /**
     * Writes the track's bytes to file; a partly written file is deleted.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // Opened outside the try, so a failure here leaves no file to delete and no stream to
        // close.
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Covers failures while creating, reading or writing, so a half-copied sound is not
            // left behind in the public folder.
            file.delete();
            throw e;
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to folder when one is given, e.g. folder tones and uri
            // a.mp3 open tones/a.mp3.
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 fails the copy with an IOException. That propagates
            // through setSound and reaches onHandleIntent as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        String uri = item.uri;
        // A file: uri is reduced to its path. Anything else is used as a path unchanged.
        return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        // The extension is lowercased so Song.MP3 matches like song.mp3. With no dot, or an
        // extension MimeTypeMap does not know, the type defaults to audio/mpeg.
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "audio/mpeg";
    }
}
