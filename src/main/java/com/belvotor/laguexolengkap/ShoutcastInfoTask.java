/*
 * Fetches and parses a SHOUTcast server's status page for a stream url. doInBackground builds the
 * page url from the stream's protocol, host and port, then reads a capped amount of the body. It
 * passes that body and the icy-name header to parse, and any failure along the way yields null.
 * onPostExecute then reports the result once to the listener, unless there is no listener or it
 * says it is cancelled.
 */
package com.belvotor.laguexolengkap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's SHOUTcast v1 status page, "7.html" at the root of the stream's
 * server. Its body is "currentListeners,status,peakListeners,maxListeners,uniqueListeners,
 * bitrate,songTitle", usually wrapped in html tags.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, LiveStreamInfo> {

    public interface Listener {
        void onFinishedGettingMetaData(LiveStreamInfo info);

        void onUnableToGetMetaData();

        boolean isCancelled();

        /** For listeners that follow a stream's status over time; this task reports once. */
        void updateMetaData(LiveStreamInfo info);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_BODY_CHARS = 8192;

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LiveStreamInfo doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0].trim());
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readBody(connection.getInputStream()),
                    connection.getHeaderField("icy-name"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LiveStreamInfo info) {
        if (listener == null || listener.isCancelled()) {
            return;
        }
        if (info != null) {
            listener.onFinishedGettingMetaData(info);
        } else {
            listener.onUnableToGetMetaData();
        }
    }

    /**
     * Returns the status in body, or null when it has fewer than six numeric fields.
     */
    static LiveStreamInfo parse(String body, String serverName) {
        // Tags are stripped first. The split is then limited to seven fields so commas inside the
        // song title stay in the last one. For example, <body>12,1,40,100,9,128,A, B</body> gives
        // bitrate 128 with A, B as the seventh field, which is not read here.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            // A missing icy-name header gives an empty name.
            LiveStreamInfo info = new LiveStreamInfo(serverName != null ? serverName.trim() : "");
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        StringBuilder body = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            // The cap is checked before each read, so the body can exceed MAX_BODY_CHARS by at
            // most 1023 chars, one buffer less one.
            while (body.length() < MAX_BODY_CHARS && (count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return body.toString();
    }
}
