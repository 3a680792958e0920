/*
 * Reads a bundled track's tags off the caller's thread: doInBackground feeds the asset descriptor
 * to a MediaMetadataRetriever and FileInfoTask.read, and onPostExecute hands the FileInfo, or null
 * on any failure, to the listener.
 */
package com.belvotor.laguexolengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets. The descriptor is closed when done.
 */
public class AssetFileInfoTask extends TrackInfoTask<AssetFileDescriptor, FileInfo> {

    private final FileInfoTask.Listener listener;

    public AssetFileInfoTask(FileInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected FileInfo doInBackground(AssetFileDescriptor... descriptors) {
        // A missing descriptor yields null, which the listener still receives.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return null;
        }
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the track's bytes out of the descriptor's file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and descriptor are freed once.
            FileInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(FileInfo info) {
        // A cancelled listener is skipped.
        if (listener != null && !listener.isCancelled()) {
            listener.onFinishedGettingFileData(info);
        }
    }
}
