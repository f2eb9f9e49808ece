/*
 * A plain holder filled field by field; the defaults keep every field non-null.
 */
package com.ZALRERIA.DJdonal;

/**
 * The ID3 details of a track; a missing detail is "".
 */
final class TrackMetadata {
    String artist = "";
    String album = "";
    String year = "";
}
