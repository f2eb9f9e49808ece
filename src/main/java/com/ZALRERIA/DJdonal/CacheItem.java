/*
 * Holds the mutable state of one cached track: its state, whether the download completed, its file
 * path and its progress. A single shared instance stands for absent entries.
 */
package com.ZALRERIA.DJdonal;

/**
 * One entry of the audio cache. downloaded is set while the file at filePath holds the whole
 * track.
 */
final class CacheItem {

    enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    State state = State.NONE;
    boolean downloaded;
    /**
     * Full path of the cached file, or "" when none is allocated.
     */
    String filePath = "";
    int progress;

    /**
     * The shared item that stands for a missing entry (state NONE, no file). Callers only read it.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
