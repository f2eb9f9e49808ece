/*
 * Reads the playback mode from private preferences, with STREAM when none is set; a stored string
 * that names no PlaybackMode makes valueOf throw IllegalArgumentException.
 */
package com.ZALRERIA.DJdonal;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
