/*
 * Deletes the paths passed to execute() on a background thread, then hands the combined result to
 * the optional callback on the main thread.
 */
package com.belvotor.laguexolengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            // A path counts as removed if delete() succeeds or the file no longer exists
            // afterwards, so an already missing path keeps the result true; with no paths at all
            // the result is true.
            allDeleted &= new File(path).delete() || !new File(path).exists();
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
