/*
 * Saves a registered cache map to its internal file on a worker thread and reports the outcome
 * through a local broadcast. onStartCommand puts the service in the foreground before handing the
 * intent on to IntentService. onHandleIntent then finds the map, writes it and leaves the
 * foreground. The notification builder is shared with AudioCacheUpdater.
 */
package com.ZALRERIA.DJdonal;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that internal file and
 * broadcasts SAVED, or ERROR when nothing is registered or the write fails, with FILENAME. It is
 * started as a foreground service and stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This id differs from AudioCacheUpdater's, so each service's foreground notification stays
     * separate.
     */
    private static final int NOTIFICATION_ID = 7001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the saver and the updater show while in the foreground, on the
     * channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    /**
     * Goes to the foreground at once, as a service started with startForegroundService must.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // super queues the intent, and onHandleIntent receives it on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException ignored) {
            }
        }
        Intent broadcast = new Intent("com.ZALRERIA.DJdonal.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, this passes on only FILENAME, not the rest of the request's extras.
        broadcast.putExtra("com.ZALRERIA.DJdonal.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
