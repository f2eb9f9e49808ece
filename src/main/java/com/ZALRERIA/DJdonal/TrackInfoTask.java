/*
 * Base of the track lookups: a subclass supplies doInBackground with its own Params type. This
 * class's onPostExecute then runs on the main thread with the Result and notifies the receivers
 * the constructor got.
 */
package com.ZALRERIA.DJdonal;

import android.os.AsyncTask;

/**
 * Looks up a track's details off the main thread. The ID3 tasks (UrlInfoTask, AssetInfoTask)
 * report to an Id3InfoListener or a Callback; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfoTask.Result> {

    enum Result {
        Success, Failure
    }

    interface Callback {
        void onTrackInfoTaskFinished(Result result);
    }

    /**
     * A null receiver is skipped, so a subclass may pass one, the other or neither.
     */
    private final Id3InfoListener listener;
    private final Callback callback;

    TrackInfoTask(Id3InfoListener listener, Callback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Gives an ID3 task's result on the main thread: the listener gets StreamInfo.empty() on
     * success and null on failure, the callback gets the result.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (listener != null) {
            listener.onResult(result == Result.Success ? StreamInfo.empty() : null);
        }
        if (callback != null) {
            callback.onTrackInfoTaskFinished(result);
        }
    }
}
