/*
 * Receives StreamInfoTask's result on the main thread; info is null whenever html is not.
 */
package com.ZALRERIA.DJdonal;

/**
 * Gets a live stream's status; html is non-null only when the status page could not be read.
 */
interface ShoutcastInfoListener {
    void onResult(String html, StreamInfo info);
}
