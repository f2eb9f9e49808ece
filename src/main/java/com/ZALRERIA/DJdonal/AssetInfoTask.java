package com.ZALRERIA.DJdonal;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of an asset.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Id3InfoListener listener) {
        super(listener, null);
    }

    AssetInfoTask(TrackInfoTask.Callback callback) {
        super(null, callback);
    }

    /**
     * Reads the tag of files[0] into metadata; the descriptor's stream ends with the asset.
     * Failure when it can't be read.
     */
    @Override
    protected Result doInBackground(AssetFileDescriptor... files) {
        try (InputStream in = files[0].createInputStream()) {
            metadata = readId3(in);
            return Result.Success;
        } catch (IOException e) {
            return Result.Failure;
        }
    }
}
