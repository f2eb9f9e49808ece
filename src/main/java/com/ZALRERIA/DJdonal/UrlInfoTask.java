package com.ZALRERIA.DJdonal;

/**
 * Reads the ID3 tag of a remote file.
 */
class UrlInfoTask extends TrackInfoTask<String> {

    UrlInfoTask(Id3InfoListener listener) {
        throw new UnsupportedOperationException("issue 5");
    }

    UrlInfoTask(TrackInfoTask.Callback callback) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    protected Result doInBackground(String... uris) {
        throw new UnsupportedOperationException("issue 5");
    }
}
