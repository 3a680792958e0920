package com.belvotor.laguexolengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a local file or an http(s) uri. The listener
 * gets a FileInfo, or null when nothing could be read.
 */
public class FileInfoTask extends TrackInfoTask<String, FileInfo> {

    public interface Listener {
        void onFinishedGettingFileData(FileInfo info);

        boolean isCancelled();
    }

    private final Listener listener;

    public FileInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected FileInfo doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return null;
        }
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // setDataSource(String) opens a file path. http(s) uris go through the overload
                // that takes request headers, here an empty map.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including after read() has returned.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(FileInfo info) {
        // A listener that reports itself cancelled is not called at all, not even with null.
        if (listener != null && !listener.isCancelled()) {
            listener.onFinishedGettingFileData(info);
        }
    }

    /**
     * Returns the retriever's tags, or null when none of them is present.
     */
    static FileInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One present tag is enough; the missing ones become "" in FileInfo.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new FileInfo(title, artist, album, year);
    }

    /**
     * Exceptions from release() are swallowed so they cannot replace the caller's result or
     * exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // Nothing left to free.
        }
    }
}
