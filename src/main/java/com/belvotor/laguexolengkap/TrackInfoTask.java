package com.belvotor.laguexolengkap;

import android.os.AsyncTask;

/**
 * The common type of the background tasks that read a track's information for the track info
 * dialog. The screen keeps the running one so it can cancel it.
 *
 * @param <P> what the task is run with (uris or asset descriptors)
 * @param <R> the result handed to the task's listener
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
