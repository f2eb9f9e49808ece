package com.ZALRERIA.DJdonal;

/**
 * The audio cache's entries by key (the track's address), at most size of them.
 */
final class AudioCacheMap {

    interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusCallback statusCallback;
    FileDeleteListener deleteListener;

    AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void mergeFrom(AudioCacheMap other) {
        throw new UnsupportedOperationException("issue 7");
    }

    boolean hasItem(String key) {
        throw new UnsupportedOperationException("issue 7");
    }

    void setState(String key, CacheItem.State state) {
        throw new UnsupportedOperationException("issue 7");
    }

    void setFlag(String key, boolean flag) {
        throw new UnsupportedOperationException("issue 7");
    }

    CacheItem getItem(String key) {
        throw new UnsupportedOperationException("issue 7");
    }

    boolean isReady(String key) {
        throw new UnsupportedOperationException("issue 7");
    }

    String getPath(String key) {
        throw new UnsupportedOperationException("issue 7");
    }

    String getFileName(String key) {
        throw new UnsupportedOperationException("issue 7");
    }

    void setProgress(String key, int progress) {
        throw new UnsupportedOperationException("issue 7");
    }

    void setProgressState(String key, int progress, CacheItem.State state) {
        throw new UnsupportedOperationException("issue 7");
    }

    String getDirectory() {
        throw new UnsupportedOperationException("issue 7");
    }

    String allocatePath(String key) {
        throw new UnsupportedOperationException("issue 7");
    }

    void setPath(String key, String path) {
        throw new UnsupportedOperationException("issue 7");
    }

    CacheItem.State getState(String key) {
        throw new UnsupportedOperationException("issue 7");
    }
}
