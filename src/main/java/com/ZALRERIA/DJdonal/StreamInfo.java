/*
 * A mutable holder that StreamInfoTask fills from the status page. empty() returns one shared
 * instance with zero counts and an empty title, so callers must not change it.
 */
package com.ZALRERIA.DJdonal;

/**
 * A live stream's status, as its SHOUTcast status page gives it. status 0 means offline.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The song on air, or "".
     */
    String getDescription() {
        return songTitle;
    }
}
