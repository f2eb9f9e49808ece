package com.ZALRERIA.DJdonal;

import android.os.AsyncTask;

/**
 * Looks up a track's details off the main thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfoTask.Result> {

    enum Result {
        Success, Failure
    }

    interface Callback {
        void onTrackInfoTaskFinished(Result result);
    }
}
