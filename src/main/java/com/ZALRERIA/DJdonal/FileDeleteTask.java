package com.ZALRERIA.DJdonal;

import android.os.AsyncTask;

/**
 * Deletes a file off the main thread and tells the callback whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    FileDeleteTask(DeleteCallback callback) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        throw new UnsupportedOperationException("issue 7");
    }
}
