/*
 * Runs a TrackInfoTask that opens and at once closes the first asset descriptor's stream,
 * reporting Success or Failure. Each constructor fills one of the base's two listener slots and
 * leaves the other null.
 */
package com.ZALRERIA.DJdonal;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Checks that an asset can be opened.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Id3InfoListener listener) {
        super(listener, null);
    }

    AssetInfoTask(TrackInfoTask.Callback callback) {
        super(null, callback);
    }

    /**
     * Opens files[0]; Failure when it can't be read.
     */
    @Override
    protected Result doInBackground(AssetFileDescriptor... files) {
        try {
            files[0].createInputStream().close();
            return Result.Success;
        } catch (IOException e) {
            return Result.Failure;
        }
    }
}
