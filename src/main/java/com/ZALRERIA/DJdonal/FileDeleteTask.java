/*
 * Wraps File.delete in an AsyncTask: the first path given to execute is deleted on a worker
 * thread, and the boolean result reaches the callback through onPostExecute.
 */
package com.ZALRERIA.DJdonal;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Deletes the file at the first path.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used, and execute must be given at least one path.
        return new File(paths[0]).delete();
    }

    /**
     * Runs on the main thread.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
