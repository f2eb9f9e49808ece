/*
 * Set as AudioCacheMap's statusCallback; setting the same state again for a key is not reported a
 * second time.
 */
package com.ZALRERIA.DJdonal;

/**
 * Told each time an audio cache entry changes state.
 */
interface StatusCallback {
    void onStatusChanged(String key, CacheItem.State state);
}
