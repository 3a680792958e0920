/*
 * Runs download requests one after another on the IntentService worker thread, while cancel
 * requests are recorded in onStartCommand on the main thread, ahead of the queue, so a running
 * download can see them. Each request is stamped with its arrival time, and a cancel for a url
 * ends every download of that url stamped at or before the cancel's time. Data is streamed to a
 * .part file that is renamed over the target only once complete. Each state is sent as a local
 * broadcast carrying the request's extras.
 */
package com.belvotor.laguexolengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, through TO_PATH + ".part", and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.belvotor.laguexolengkap.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.belvotor.laguexolengkap.FileDownloader.broadcast.";
    private static final String EXTRA = "com.belvotor.laguexolengkap.extra.";

    /** The TIMESTAMP of the latest CANCEL per url: downloads requested up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** CANCEL is recorded here, on the main thread, so the running download sees it between reads. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stamping at enqueue time, not in onHandleIntent, lets a cancel sent after its request
        // win even though the request runs later: request at 1000 ms, cancel at 1500 ms, so it is
        // cancelled; a request enqueued at 2000 ms is not.
        long now = System.currentTimeMillis();
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (url != null) {
                // A cancel without its own TIMESTAMP uses now, and a later cancel for the same url
                // replaces the earlier time.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", now));
            }
        } else if (!intent.hasExtra(EXTRA + "TIMESTAMP")) {
            intent.putExtra(EXTRA + "TIMESTAMP", now);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand and only pass through the queue here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcast(intent, "ERROR");
            return;
        }
        // Checked before the target is touched, so a request cancelled while still queued never
        // starts.
        if (isCancelled(from, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // Only complete downloads are renamed to TO_PATH, so an existing file is kept unless OVERWRITE.
        File target = new File(to);
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File part = new File(to + ".part");
        try {
            if (!fetch(intent, from, part, timestamp)) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // The old target is removed before the rename; if either step fails, the catch below
            // deletes the .part file and broadcasts ERROR.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException(getString(R.string.audio_cache_error_rename, to));
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            part.delete();
            // Some exceptions carry no message, so toString() is used in its place.
            String detail = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcast(intent.putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.audio_cache_download_failed, from, detail)), "ERROR");
        }
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // Example: cancel stamped 1500 with a request stamped 1000 or 1500 gives true; a request
        // stamped 2000 gives false.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** Streams url into part; false when cancelled. Failures throw with a readable message. */
    private boolean fetch(Intent intent, String url, File part, long timestamp) throws IOException {
        HttpURLConnection connection = open(url, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        try {
            int code = connection.getResponseCode();
            // Any non-2xx status fails with its code and message, including a 3xx that open()
            // stopped following after five redirects.
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.audio_cache_error_http, code,
                        connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            // Only the media type is compared, so "Audio/MPEG; charset=x" becomes "audio/mpeg"; a
            // missing header becomes the empty string.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(getString(R.string.audio_cache_error_type, type));
            }
            // An unknown length (-1) is reported as 0 total bytes.
            long total = Math.max(0, connection.getContentLength());
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = 0;
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked after each read, so a cancel takes effect within one buffer; the
                    // finally blocks still close the streams and the connection, and the caller
                    // deletes the .part file.
                    if (isCancelled(url, timestamp)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // lastReport starts at 0, so the first chunk is reported at once, and after
                    // that at most one PROGRESS every 500 ms. putExtra changes the request itself,
                    // so the last progress extras also ride on later broadcasts of this request.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        broadcast(intent.putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
                return true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Connects, following up to five redirects itself, as HttpURLConnection won't cross http/https. */
    private HttpURLConnection open(String url, String accept) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            String location = connection.getHeaderField("Location");
            // getHeaderField and getResponseCode send the request. Once five redirects have been
            // followed, the 3xx response is returned as is.
            if (connection.getResponseCode() / 100 != 3 || location == null || redirects >= 5) {
                return connection;
            }
            connection.disconnect();
            // A relative Location is resolved against the url just requested.
            url = new URL(new URL(url), location).toString();
        }
    }

    /** Broadcasts what with all the request's extras (FROM_URI, TO_PATH, AUTOPLAY ...). */
    private void broadcast(Intent request, String what) {
        // The action is the BROADCAST prefix plus what, for example the prefix followed by
        // PROGRESS, sent in the default category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
