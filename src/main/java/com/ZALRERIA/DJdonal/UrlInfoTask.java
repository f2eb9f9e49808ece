/*
 * Opens the url passed to execute and closes the stream at once without reading the body, then
 * reports Success or Failure through TrackInfoTask to its listener or callback.
 */
package com.ZALRERIA.DJdonal;

import java.io.IOException;
import java.net.URL;

/**
 * Checks that a remote file can be opened.
 */
class UrlInfoTask extends TrackInfoTask<String> {

    UrlInfoTask(Id3InfoListener listener) {
        super(listener, null);
    }

    UrlInfoTask(TrackInfoTask.Callback callback) {
        super(null, callback);
    }

    /**
     * Opens uris[0]; Failure when it can't be fetched.
     */
    @Override
    protected Result doInBackground(String... uris) {
        try {
            // A malformed url also throws an IOException subclass, so it counts as a Failure.
            new URL(uris[0]).openStream().close();
            return Result.Success;
        } catch (IOException e) {
            return Result.Failure;
        }
    }
}
