/*
 * Receives a TrackMetadata whose missing details are empty strings.
 */
package com.ZALRERIA.DJdonal;

interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
