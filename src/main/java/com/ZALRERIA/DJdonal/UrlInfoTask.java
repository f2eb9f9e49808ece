package com.ZALRERIA.DJdonal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the ID3 tag of a remote file.
 */
class UrlInfoTask extends TrackInfoTask<String> {

    UrlInfoTask(Id3InfoListener listener) {
        super(listener, null);
    }

    UrlInfoTask(TrackInfoTask.Callback callback) {
        super(null, callback);
    }

    /**
     * Fetches uris[0] and reads its tag into metadata; Failure when it can't be fetched.
     */
    @Override
    protected Result doInBackground(String... uris) {
        try (InputStream in = new URL(uris[0]).openStream()) {
            metadata = readId3(in);
            return Result.Success;
        } catch (IOException e) {
            return Result.Failure;
        }
    }
}
