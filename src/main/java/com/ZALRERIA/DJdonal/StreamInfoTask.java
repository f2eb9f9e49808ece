package com.ZALRERIA.DJdonal;

/**
 * Reads a live stream's SHOUTcast status page (7.html on the stream's host and port).
 */
class StreamInfoTask extends TrackInfoTask<String> {

    interface Callback {
        void onStreamInfoTaskFinished(TrackInfoTask.Result result, StreamInfo info);
    }

    interface Listener {
        void onStreamInfo(StreamInfo info);

        void onStatus(String html, int status);
    }

    StreamInfoTask(ShoutcastInfoListener listener) {
        throw new UnsupportedOperationException("issue 5");
    }

    StreamInfoTask(Callback callback) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    protected Result doInBackground(String... uris) {
        throw new UnsupportedOperationException("issue 5");
    }
}
