package com.ZALRERIA.DJdonal;

/**
 * One entry of the audio cache. downloaded is set while the file at fileName holds the whole
 * track.
 */
final class CacheItem {

    enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    State state = State.NONE;
    boolean downloaded;
    String fileName = "";
    int progress;

    static CacheItem empty() {
        throw new UnsupportedOperationException("issue 7");
    }
}
