/*
 * Loads an audio cache file in the background. As an IntentService, it handles each intent in turn
 * on one worker thread. The outcome comes back only as a local broadcast whose action ends in the
 * result name, so callers listen for those actions.
 */
package com.ZALRERIA.DJdonal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from internal storage, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND for a missing file,
 * or ERROR for an unreadable one. Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
        String result;
        try {
            // read runs before registerCache, so a failed read registers nothing for the name.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so the listener gets FILENAME and any other
        // extra the caller set.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
