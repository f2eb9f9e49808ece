/*
 * Applies one finished download to a named cache file on a worker thread and reports the result as
 * a local broadcast. The map is taken from AudioCacheService's registry when one is there, so the
 * change also reaches the map it holds in memory. Otherwise the map is loaded from the file, or
 * created for it, then changed and written back.
 */
package com.ZALRERIA.DJdonal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one. For
 * SET_DOWNLOADED it marks KEY downloaded at PATH in the AUDIO_CACHE_FILENAME cache (its registered
 * map, or else the file, or else a new map) and saves that file, then broadcasts SAVED, or ERROR,
 * with the incoming extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 7002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Goes to the foreground at once, as a service started with startForegroundService must.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, but the service still leaves the foreground below.
        if ("com.ZALRERIA.DJdonal.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.KEY");
            String result = "SAVED";
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, so the first download recorded for a
                        // file creates that file. A file that exists but cannot be parsed ends in
                        // ERROR and is not rewritten.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // setState runs last, so a statusCallback on a registered map already sees the
                // path and flag in place.
                cache.setPath(key, intent.getStringExtra("com.ZALRERIA.DJdonal.extra.PATH"));
                cache.setFlag(key, true);
                cache.setState(key, CacheItem.State.DOWNLOADED);
                cache.write(this, fileName);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.ZALRERIA.DJdonal.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // All incoming extras are echoed, including KEY and PATH, so the listener can tell
            // which download was recorded.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
