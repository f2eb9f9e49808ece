/*
 * STREAM is the only mode and Playlist's default.
 */
package com.ZALRERIA.DJdonal;

/**
 * How remote tracks are played.
 */
enum PlaybackMode {
    STREAM
}
