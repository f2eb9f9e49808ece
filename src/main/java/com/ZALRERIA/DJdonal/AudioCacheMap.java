/*
 * Keeps per-track download records for the audio cache and stores them as JSON. One CacheItem per
 * key sits in an insertion-ordered LinkedHashMap, whose removeEldestEntry hook enforces the size
 * cap and starts deleting a dropped entry's file. obtain creates records on demand, so every
 * setter also inserts. changeState tells statusCallback only when a state actually changes. read
 * and write convert the map to and from an internal JSON file, and mergeFrom joins one map into
 * another.
 */
package com.ZALRERIA.DJdonal;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the track's address), at most size of them, oldest first.
 * Adding an entry beyond size drops the oldest one and deletes its file. The methods are
 * synchronized, since the loader, saver and updater services use maps on their worker threads.
 */
final class AudioCacheMap {

    interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map with no room: whatever is added to it is dropped at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told each time an entry's state changes.
     */
    StatusCallback statusCallback;
    /**
     * Told the result of deleting the file of an entry dropped to make room.
     */
    FileDeleteListener deleteListener;

    private final int maxSize;
    /**
     * The map is insertion-ordered, not access-ordered: reading or updating an entry does not make
     * it newer, so the first key put is the first dropped.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This check runs after each new put. With maxSize 2, putting a third key drops the
            // first and deletes its file. For EMPTY (maxSize 0), every put drops the entry just
            // added.
            if (size() > maxSize) {
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
            return false;
        }
    };

    AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by write from the app's internal file fileName. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // Entries go straight into items, so the size cap applies while reading. With a cap of 3
        // and five entries in the file, the first two are dropped and their files deleted. No
        // listener or callback hears of it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // An unknown state name makes valueOf throw IllegalArgumentException, which read
            // passes on unchecked. A missing field makes the getters throw JSONException.
            item.state = CacheItem.State.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.filePath = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }

    /**
     * Writes the entries, oldest first, to the app's internal file fileName as a JSON array of
     * objects with key, state, downloaded, fileName and progress.
     */
    void write(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Only the snapshot into JSON holds the lock. The file is written after the lock is
        // released, so other threads can change the map during the write.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded)
                        .put("fileName", item.filePath)
                        .put("progress", item.progress));
            }
        }
        // MODE_PRIVATE without append replaces the whole file each time.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Adds the entries of other whose keys this map lacks, in other's order. Entries this map
     * already has are kept as they are.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // other is copied under its own lock, and that lock is released before this map's lock is
        // taken, so the two are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // These puts go through removeEldestEntry, so a merge can push out this map's
                    // oldest entries. The values are the same CacheItem objects other holds, not
                    // copies.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Creates the entry if it is missing.
     */
    synchronized void setState(String key, CacheItem.State state) {
        changeState(key, obtain(key), state);
    }

    /**
     * Sets whether the entry's file holds the whole track; creates the entry if it is missing.
     */
    synchronized void setFlag(String key, boolean flag) {
        obtain(key).downloaded = flag;
    }

    /**
     * The entry itself, or CacheItem.empty() when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the entry is downloaded and has a path.
     */
    synchronized boolean isReady(String key) {
        CacheItem item = getItem(key);
        return item.downloaded && item.filePath.length() > 0;
    }

    /**
     * The entry's file path, or "" when there is none.
     */
    synchronized String getPath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The last segment of the entry's file path, or "".
     */
    synchronized String getFileName(String key) {
        // A missing entry's "" gives ""; a path such as /a/b/x.mp3 gives x.mp3.
        return new File(getPath(key)).getName();
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgressState(String key, int progress, CacheItem.State state) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changeState(key, item, state);
    }

    /**
     * The cache's folder on external storage.
     */
    String getDirectory() {
        // This folder is under the external storage root, unlike the internal storage that read
        // and write use for the index file.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ZALRERIA.DJdonal/cache/audio").getPath();
    }

    /**
     * A path in getDirectory() for the file at the address key: the key's hash in hex, then the
     * address's last path segment, so the same address always gets the same path.
     */
    String allocatePath(String key) {
        // For an address ending in song%20one.mp3, the decoded segment "song one.mp3" becomes
        // "song_one.mp3" and follows the hex hash and an underscore.
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        // An address with no path, such as a bare host, gets only the hex hash as its name.
        if (segment != null) {
            name += "_" + segment.replaceAll("[^\\w.-]", "_");
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Creates the entry if it is missing.
     */
    synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * NONE when the entry is missing.
     */
    synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        // Every setter goes through here, so setting anything on an unknown key creates its entry
        // and can push out the oldest one.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeState(String key, CacheItem item, CacheItem.State state) {
        // Setting the same state again is silent. The callback runs on the caller's thread while
        // the map's lock is held, since only synchronized methods reach here.
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    /**
     * Deletes the file of a dropped entry, if it has one on disk, and tells deleteListener.
     */
    private void deleteFile(final String key, final String path) {
        // Deletion is handed to a FileDeleteTask. deleteListener is read when the result arrives,
        // not when the entry is dropped.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
