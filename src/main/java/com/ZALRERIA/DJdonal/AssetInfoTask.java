package com.ZALRERIA.DJdonal;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the ID3 tag of an asset.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Id3InfoListener listener) {
        throw new UnsupportedOperationException("issue 5");
    }

    AssetInfoTask(TrackInfoTask.Callback callback) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    protected Result doInBackground(AssetFileDescriptor... files) {
        throw new UnsupportedOperationException("issue 5");
    }
}
