/*
 * Keeps one in-memory AudioCacheMap of downloaded audio, selected by file name, and coordinates
 * the helper services that download, load, save and update it. Public methods and the started
 * actions change the current map or start a FileDownloader. Replies come back as local broadcasts
 * to four inner receivers, which update the map, move the foreground download notification and
 * re-broadcast AudioCache events. A static registry shares maps by file name between these steps
 * and between service instances. The activeDownloads counter holds the notification up, and
 * lastChangeTime against lastSaveTime decides whether the map needs saving once the last tracked
 * download ends or the service is destroyed.
 */
package com.ZALRERIA.DJdonal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ZALRERIA.DJdonal.CacheItem.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, where onBind hands out a ServiceBinder over this instance so
 * clients call the public methods, and as a started service, whose actions onStartCommand handles.
 */
public class AudioCacheService extends Service implements AudioCacheEvents {

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so the
     * broadcast helpers need onCreate to have run first.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name under which currentCache is registered and saved, and which is stamped on download
     * requests; the empty string means no file has been selected yet.
     */
    private String currentFileName = "";
    /**
     * Name of the load now running; loadCache will not start a second load for it, and loader
     * replies for other names are dropped until it is reset to the empty string.
     */
    private String loaderFileName;
    /**
     * Name of the save now running; saveCache refuses a second save of the same name until a
     * SAVED, CANCELLED or ERROR reply for it resets this to the empty string.
     */
    private String saverFileName;
    /**
     * When non-empty, a finished, cancelled or failed save starts a load of this name and clears
     * it; loadCache and the loader receiver also clear it once that name is loaded.
     */
    private String pendingLoadFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download start that posts the notification, lowered when a tracked download
     * ends, and clamped at zero; reaching zero saves if needed and drops the notification.
     */
    private int activeDownloads;
    /**
     * Stamped on each item status change and after each load or merge; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set to the start time of the last completed save, not its end time. Example: a change at
     * 1000, a save started at 1200, another change at 1300 and SAVED at 1500 give lastSaveTime
     * 1200, so 1300 still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * When the saver was last started: a completed save holds the changes made before it.
     */
    private long saverStartTime;
    /**
     * Keys whose download this service is tracking; null rather than empty when nothing is
     * tracked, and created again on the next add.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so maps stay reachable by file name across service instances; created on first
     * registration. ConcurrentHashMap holds no null values, which is why a null cache removes the
     * entry instead.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Turns the map's own file deletions into DELETED broadcasts or an ERROR carrying a localized
     * message that names the path.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key,path);
            } else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built with the object, before onCreate attaches the status callback.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

    /**
     * Every state change in the current map lands here: stamping lastChangeTime marks the map
     * unsaved, STATUS_CHANGE carries the state name and key, and the optional listener is told
     * afterwards.
     */
    private StatusCallback cacheStatusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ZALRERIA.DJdonal.extra.STATUS", state.name());
            intent.putExtra("com.ZALRERIA.DJdonal.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener!=null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * When set, hears each status change after the local broadcast has been sent.
     */
    private StatusCallback statusListener;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize(){
        return 1024;
    }

    /**
     * Every call must be paired with one end event (downloaded, cancelled or error) for the count
     * to reach zero again; the same notification id is reused, so only one notification shows
     * however many downloads run.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored; a null cache unregisters the name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache){
        if (fileName!=null && fileName.length()>0 ) {
            if (cacheRegistry==null){
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry!=null){
                if (cache!=null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or for an unknown name.
     */
    public static AudioCacheMap findCache(String fileName){
        if (fileName!=null && fileName.length()>0){
            if (cacheRegistry!=null){
                return cacheRegistry.get(fileName);
            }
        }
        return null;
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences; apply writes it in the background, and isNotFound reads it back for mergeCache.
     */
    private static void markNotFound(Context context,String fileName){
        if (fileName!=null && fileName.length()>0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    // Save a cache to disk
    private void saveCache(String fileName, AudioCacheMap cache){
        // Skips empty names, a null map, and a save of the name already being saved.
        if (fileName!=null && fileName.length()>0 && cache!=null && !fileName.equals(saverFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Only the file name travels in the intent, so the map is registered under that name
            // first.
            registerCache(fileName, cache);
            intent.putExtra("com.ZALRERIA.DJdonal.extra.FILENAME",fileName);
            saverFileName = fileName;
            // Stamped before the saver starts, so edits made while it runs fall after the time
            // that SAVED later copies into lastSaveTime.
            saverStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android O and later the saver has to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * False for an empty name or when no flag was stored.
     */
    private static boolean isNotFound(Context context,String fileName){
        if (fileName!=null && fileName.length()>0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                return p.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * With no registered map, a fresh one is registered and a load from disk starts, and
     * mergeCurrent has no effect. When LOADED arrives for this name, this method runs again with
     * mergeCurrent true. If the registry then holds a different map, the in-memory entries are
     * merged into it.
     */
    private void selectFile(String fileName, boolean mergeCurrent){
        AudioCacheMap newCache = findCache(fileName);
        if (newCache==null){
            // The fresh map already has the delete listener from its constructor; only the status
            // callback needs attaching.
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
            currentCache.statusCallback = cacheStatusListener;
            registerCache(fileName, currentCache);
            // The load runs in the background; this map stays current and empty until the reply
            // arrives.
            loadCache(fileName);
        } else {
            // onDestroy detaches both listeners from the map it leaves in the registry, so a
            // registered map reused here gets them attached again.
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusCallback = cacheStatusListener;
            if (mergeCurrent){
                // Nothing is merged when the registered map already is the current one. Example:
                // selecting "a" with nothing registered puts a fresh map M under "a"; when
                // LOADED("a") arrives, findCache gives M (no merge) or another map L registered
                // under "a", and then L takes M's entries.
                if (currentCache!=null && newCache!=currentCache){
                    newCache.mergeFrom(currentCache);
                }
            }
            currentCache = newCache;
        }
        // Set in both branches, so later download intents and saves use the new name.
        currentFileName = fileName;
    }

    // Save the cache if it has changed since the last save.
    private void saveIfModified(){
        // Saves under currentFileName; with the name still empty, saveCache does nothing.
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, currentCache);
        }
    }

    //#region BroadcastReceivers

    // Inner class
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Two kinds of reply arrive here: plain loads started by loadCache, matched against
            // currentFileName and loaderFileName, and merge loads started by mergeCache, marked
            // MERGE_AND_DELETE.
            String action  = intent.getAction();
            if (action!=null){
                String fileName;
                if ("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast.LOADED".equals(action)){
                    fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
                    if (fileName!=null && fileName.length()>0) {
                        boolean mergeAndDelete = intent.getBooleanExtra("com.ZALRERIA.DJdonal.extra.MERGE_AND_DELETE", false);
                        if (mergeAndDelete) {
                            // We have a cache to merge with our current cache, then delete.
                            boolean merged = false;
                            // The loaded map takes the current entries, becomes current and is
                            // registered under the unchanged currentFileName; the merged name's
                            // file, registry entry and future loads are then dropped. Example:
                            // current "main", merging "old": the "old" map gets main's items and
                            // is registered as "main".
                            if (fileName.length()>0 && !fileName.equals(currentFileName)) {
                                AudioCacheMap cache = findCache(fileName);
                                if (cache != null) {
                                    cache.deleteListener = cacheDeleteListener;
                                    cache.statusCallback = cacheStatusListener;
                                    if (cache != currentCache && currentCache!=null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    merged = true;
                                    AudioCacheService.registerCache(currentFileName, currentCache);
                                    // Delete the file
                                    File file = getFileStreamPath(fileName);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The deletion result is not used; the name is marked not
                                        // found whether or not the file went away.
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {

                                            }
                                        }).execute(path);
                                    }
                                    // Recording the name keeps mergeCache from loading it again.
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    AudioCacheService.registerCache(fileName,null);
                                }
                            }
                            // Stamping a change makes the next saveIfModified write the merged map
                            // under the current name; the LOADED broadcast carries the merged
                            // name.
                            if (merged) {
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        } else if (fileName.equals(currentFileName)) {
                            // Select this file and broadcast if we are waiting on it
                            selectFile(fileName,true);
                            // A plain load for a name other than currentFileName falls through
                            // these checks and is ignored.
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Counting the load as a change makes the merged map due for saving.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Resetting lets loadCache start another load of this name later.
                            loaderFileName = "";
                        }
                    }
                } else if ("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                    fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
                    // Only a cancel for the load now running is passed on.
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastCancelled(fileName);
                        loaderFileName = "";
                    }
                } else if ("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                    // No cached data available for this file
                    fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ZALRERIA.DJdonal.extra.MERGE_AND_DELETE", false);
                    // A merge file that was not found is recorded so it is not tried again; a
                    // plain load that found nothing is reported as a generic ERROR.
                    if (mergeAndDelete){
                        markNotFound(AudioCacheService.this,fileName);
                    } else if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                } else if ("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ZALRERIA.DJdonal.extra.MERGE_AND_DELETE", false);
                    // A failed merge load sends nothing, and loaderFileName stays as it is, since
                    // mergeCache never sets it.
                    if (mergeAndDelete) {

                    } else if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which this service starts when a download finishes
     * for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            if (action!=null){
                String key;
                String path;
                if ("com.ZALRERIA.DJdonal.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                    // The file has been successfully updated.
                    key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.KEY");
                    // Replies without a key are ignored.
                    if (key!=null && key.length()>0) {
                        path = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.PATH");
                        // If this is to be played immediately, send the playback intent
                        boolean autoPlay = intent.getBooleanExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY",false);
                        // The play request fires before DOWNLOADED is re-broadcast; a
                        // PendingIntent that was cancelled throws CanceledException, which is
                        // ignored.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent =  intent.getParcelableExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent!=null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (CanceledException ignored) {

                                }
                            }
                        }
                        // Only a tracked key releases a place in the foreground count; an
                        // untracked one is still announced.
                        if (isPending(key)) {
                            if (pendingDownloads!=null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key,path);
                            activeDownloads--;
                            // Example: with two tracked downloads the count is 2; the first reply
                            // brings it to 1 and the notification stays, and the second brings it
                            // to 0, saves if modified and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key,path);
                        }
                    }
                } else if ("com.ZALRERIA.DJdonal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                    // A cancelled update only releases tracking and sends no broadcast.
                    key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.KEY");
                    if (key!=null && key.length()>0) {
                        if (isPending(key)) {
                            if (pendingDownloads!=null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                } else if ("com.ZALRERIA.DJdonal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    // A failed update only releases tracking and sends no broadcast.
                    key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.KEY");
                    if (key!=null && key.length()>0) {
                        if (isPending(key)) {
                            if (pendingDownloads!=null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver for the save started by saveCache.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            if (action!=null){
                String fileName;
                if ("com.ZALRERIA.DJdonal.AudioCacheSaver.broadcast.SAVED".equals(action)){
                    fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
                    // A reply for a name other than the save now running is ignored.
                    if (fileName != null && fileName.equals(saverFileName)) {
                        // Changes made while the save ran are after saverStartTime, so
                        // hasUnsavedChanges still counts them.
                        lastSaveTime = saverStartTime;
                        broadcastCurrentFileSaved(fileName);
                        saverFileName = "";
                        // Once the save has finished, a load waiting behind it starts.
                        if (pendingLoadFileName !=null && pendingLoadFileName.length()>0) {
                            loadCache(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                     }
                } else if ("com.ZALRERIA.DJdonal.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                    fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
                    // lastSaveTime is left unchanged on cancel, so the changes still count as
                    // unsaved and the next saveIfModified tries again.
                    if (fileName != null && fileName.equals(saverFileName)) {
                        broadcastCancelled(fileName);
                        saverFileName = "";
                        if (pendingLoadFileName !=null && pendingLoadFileName.length()>0) {
                            loadCache(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                } else if ("com.ZALRERIA.DJdonal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
                    // A failed save also leaves lastSaveTime unchanged, so its changes stay
                    // pending.
                    if (fileName != null && fileName.equals(saverFileName)) {
                        broadcastError();
                        saverFileName = "";
                        if (pendingLoadFileName !=null && pendingLoadFileName.length()>0) {
                            loadCache(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events for any download and applies those that belong to the current
     * cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            String fileName;
            String path;
            String error;
            String key;
            // Determine if the change applies to this cache. If so we will handle UI events
            fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.AUDIO_CACHE_FILENAME");
            boolean notifyUI = fileName!=null && fileName.equals(currentFileName);
            if (action!=null){
                // A DOWNLOADING event also puts the key on the pending list, but it does not raise
                // activeDownloads.
                if ("com.ZALRERIA.DJdonal.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                    key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FROM_URI");
                    if (key!=null && key.length()>0) {
                        if ((notifyUI || currentCache.hasItem(key))){
                            path = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.TO_PATH");
                            currentCache.setState(key, State.DOWNLOADING);
                            addPendingDownload(key);
                            // Generate the re-broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.DOWNLOADING");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI", key);
                            broadcast.putExtra("com.ZALRERIA.DJdonal.extra.TO_PATH",path);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                // A download that belongs to the current map is recorded there; a download for
                // another file is also handed to the updater below.
                if ("com.ZALRERIA.DJdonal.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                    key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FROM_URI");
                    if (key!=null && key.length()>0) {
                        if (notifyUI || currentCache.hasItem(key)){
                            path = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.TO_PATH");
                            currentCache.setFlag(key, true); // File is cached
                            currentCache.setState(key, State.DOWNLOADED);
                            // If this is to be played immediately, send the playback intent
                            boolean autoPlay = intent.getBooleanExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY",
                                    false);
                            // The play request fires before the map's tracking is released and
                            // DOWNLOADED is sent.
                            if (autoPlay) {
                                PendingIntent autoPlayIntent =
                                        intent.getParcelableExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY_INTENT");
                                if (autoPlayIntent!=null) {
                                    try {
                                        autoPlayIntent.send();
                                    } catch (CanceledException ignored) {

                                    }
                                }
                            }
                            // Read before the key is removed below, which would otherwise make
                            // isPending false.
                            boolean pending = notifyUI || isPending(key);
                            if (pendingDownloads!=null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            // Generate the re-broadcast
                            broadcastDownloaded(key,path);
                            // Only a tracked or current-file download gives back its place in the
                            // foreground count.
                            if (pending) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfModified();
                                    stopForeground(true);
                                }
                            }
                        }
                        // A download stamped with another cache name is passed to
                        // AudioCacheUpdater to record in that file, even when the key also exists
                        // in the current map; the updater's reply reaches
                        // AudioCacheUpdaterReceiver.
                        if (!notifyUI) {
                            // Forward to the cache updater service
                            path = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.TO_PATH");
                            if (fileName!=null && fileName.length()>0 &&
                                    key!=null && key.length()>0 &&
                                    path!=null && path.length()>0) {
                                Intent updaterIntent = new Intent(
                                        "com.ZALRERIA.DJdonal.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);
                                if (intent!=null){
                                    // Copying every extra carries AUTOPLAY and AUTOPLAY_INTENT
                                    // over as well, when present.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.ZALRERIA.DJdonal.extra.AUDIO_CACHE_FILENAME",fileName);
                                updaterIntent.putExtra("com.ZALRERIA.DJdonal.extra.KEY", key);
                                updaterIntent.putExtra("com.ZALRERIA.DJdonal.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                            }
                        }
                    }
                } else if ("com.ZALRERIA.DJdonal.FileDownloader.broadcast.PROGRESS".equals(action)){
                    key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FROM_URI");
                    // Progress only updates the notification; the map's state is left alone.
                    if (key!=null && key.length()>0 && (notifyUI || currentCache.hasItem(key))) {
                        long progress = intent.getLongExtra("com.ZALRERIA.DJdonal.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ZALRERIA.DJdonal.extra.TOTAL_BYTES", 0);
                        String filename;
                        path = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.TO_PATH");
                        if (path != null) {
                            // Takes the text after the last slash, or after the last backslash if
                            // there is no slash. Example: "/music/a.mp3" gives "a.mp3",
                            // "C:\x\b.mp3" gives "b.mp3", and a path with neither is used whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = path.substring(index + 1);
                            } else {
                                filename = path;
                            }
                        } else {
                            filename = "";
                        }
                        // The builder is shared, so this text and bar stay in later builds until
                        // they are set again; downloadFile clears the text to the empty string.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                        // Posting under the id used by startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                } else if ("com.ZALRERIA.DJdonal.FileDownloader.broadcast.CANCELLED".equals(action)){
                    key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FROM_URI");
                    if (key!=null && key.length()>0) {
                        if (notifyUI || currentCache.hasItem(key)){
                            // The state is set to CANCELLED for any download that belongs here;
                            // tracking is released only for tracked or current-file ones.
                            currentCache.setState(key, State.CANCELLED);
                            if (notifyUI || isPending(key)) {
                                if (pendingDownloads!=null) {
                                    pendingDownloads.remove(key);
                                    if (pendingDownloads.isEmpty()){
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfModified();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                } else if ("com.ZALRERIA.DJdonal.FileDownloader.broadcast.ERROR".equals(action)) {
                    key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FROM_URI");
                    if (key!=null && key.length()>0) {
                        if (notifyUI || currentCache.hasItem(key)){
                            currentCache.setState(key, State.ERROR);
                            error = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.ERROR_MESSAGE");
                            // A message from the downloader is passed on with the key; without one
                            // a generic ERROR goes out with an empty FILE.
                            if (error != null && error.length() > 0) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.ZALRERIA.DJdonal.extra.ERROR_MESSAGE", error);
                                broadcast.putExtra("com.ZALRERIA.DJdonal.extra.FILE", key);
                                localBroadcastManager.sendBroadcast(broadcast);
                            } else {
                                broadcastError();
                            }
                            // As with a cancel, only a tracked or current-file download gives back
                            // its place in the count.
                            if (notifyUI || isPending(key)) {
                                if (pendingDownloads!=null) {
                                    pendingDownloads.remove(key);
                                    if (pendingDownloads.isEmpty()){
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfModified();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //#endregion BroadcastReceivers

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder over this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the ones immediately needed.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Created here, before any download notification is posted or updated.
        notificationManager = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
        // Notification channel for Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map, then attaches the status callback.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY){
            currentCache = new AudioCacheMap(defaultCacheSize(),cacheDeleteListener);
        }
        currentCache.statusCallback = cacheStatusListener;

        // Registered with the local manager, so only broadcasts sent inside this app process reach
        // it.
        if (downloaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ZALRERIA.DJdonal.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ZALRERIA.DJdonal.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ZALRERIA.DJdonal.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ZALRERIA.DJdonal.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null){
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ZALRERIA.DJdonal.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ZALRERIA.DJdonal.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save marker starts empty once the saver receiver is in place.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ZALRERIA.DJdonal.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The load marker starts empty once the loader receiver is in place.
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null){
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ZALRERIA.DJdonal.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ZALRERIA.DJdonal.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no reply can reach the service while the map is being detached
        // below.
        if (downloaderReceiver!=null){
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver!=null){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver!=null){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any save started here runs in AudioCacheSaver; its reply is no longer received because
        // the saver receiver was removed above.
        saveIfModified();
        // The map may stay in the static registry, so its listeners, which point into this
        // instance, are cleared.
        if (currentCache!=null) {
            currentCache.statusCallback = null;
            currentCache.deleteListener = null;
        }
        // With no map, the public getters return their empty defaults.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is read from the start intent and handled inline.
        String action = intent.getAction();
        if (action.equals("com.ZALRERIA.DJdonal.AudioCache.action.START")){
            // Setup happens in onCreate(), nothing to do here.
        } else if (action.equals("com.ZALRERIA.DJdonal.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
            // An empty FILENAME falls back to the current file name.
            if ((fileName==null || fileName.length()==0) &&
                    (currentFileName!=null && currentFileName.length()>0)){
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save is forced.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ZALRERIA.DJdonal.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED set, the save runs only if a status change happened after the
            // last completed save started.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // Save the cache to disk
                saveCurrentFile(fileName);
            }
        } else if (action.equals("com.ZALRERIA.DJdonal.AudioCache.action.LOAD_CACHE")){
            String fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FILENAME");
            // An empty FILENAME falls back to the current file name.
            if ((fileName==null || fileName.length()==0) &&
                    (currentFileName != null && currentFileName.length() >0)) {
                fileName = currentFileName;
            }
            // The loaded map becomes current only if LOADED arrives for a name that is still
            // currentFileName.
            loadCache(fileName);
        } else if (action.equals("com.ZALRERIA.DJdonal.AudioCache.action.SET_ITEM")){
            // Not handled.
        } else if (action.equals("com.ZALRERIA.DJdonal.AudioCache.action.DOWNLOAD")){
            // Request a download to the audio cache.
            String key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ZALRERIA.DJdonal.extra.OVERWRITE",false);
            boolean autoPlay = intent.getBooleanExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY",false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY_INTENT");
            // The boolean result of downloadFile is not used here.
            downloadFile(key, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.ZALRERIA.DJdonal.AudioCache.action.DELETE")){
            // Delete an audio cache file and reset its cache entry
            String key = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.FROM_URI");
            // The boolean result of deleteCachedFile is not used here.
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it unless start
        // intents are still pending.
        return  Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }


    //#region private methods
    
    private void addPendingDownload(String key) {
        // The set is created on demand; adding a key twice keeps one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sent when a download is skipped because a ready file already exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String path){
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI",fromUri);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a save of this service's own request completes.
     */
    private void broadcastCurrentFileSaved(String fileName){
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void registerAndSaveCurrent(){
        // Keep the current cache registered under its file name and save it.
        registerCache(currentFileName, currentCache);
        // The save runs whether or not anything changed.
        saveCurrentFile(currentFileName);
    }

    private boolean hasUnsavedChanges(){
        // Strictly greater: both start at 0, and equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    // Lazily builds the shared download notification.
    private NotificationCompat.Builder getNotificationBuilder(){
        // Built once; later callers change the same builder, so values they set carry into later
        // builds.
        if (notificationBuilder==null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //#region ACTION COMMANDS

    private void saveCurrentFile(String fileName){
        saveCache(fileName,currentCache);
    }

    final void loadCache(String fileName) {
        // A request repeating the load already running is skipped; the marker is set before the
        // start so the replies can be matched.
        if (fileName!=null && fileName.length()>0 && !fileName.equals(loaderFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.ZALRERIA.DJdonal.extra.FILENAME", fileName);
            loaderFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    final boolean isPending(String key){
        // False for a null key or when nothing is tracked.
        return (pendingDownloads!=null) && (key!=null) && pendingDownloads.contains(key);
    }

    //#endregion ACTION COMMANDS

    //#region BROADCAST SENDERS

    final void broadcastDownloaded(String fromUri, String path){
        // Used both for downloads into the current map and for updates confirmed for another cache
        // file.
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI",fromUri);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item key and the path of the removed file.
     */
    final  void broadcastDeleted(String fromUri, String path){
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI",fromUri);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by load and save cancels; the name does not show which of the two was cancelled.
     */
    final void broadcastCancelled(String fileName){
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.FILENAME",fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName){
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.FILENAME",fileName);
        localBroadcastManager.sendBroadcast(intent);
   }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a message and the item key.
     */
    final void broadcastErrorMessage(String key, String message){
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ZALRERIA.DJdonal.extra.FILE",key);
        localBroadcastManager.sendBroadcast(intent);
    }

    //#endregion BROADCAST SENDERS

    //#endregion private methods

    //#region public methods

    // Switches to another cache file, saving the current one first.
    public final void selectCache(String fileName){
        // fileName must not be null. Choosing the current name does nothing. A named current file
        // is registered and saved first, then the new name is selected without merging. With no
        // name yet, the new file is selected with merging, so items gathered before any file was
        // chosen move into a registered map of that name. With no map (after onDestroy), the name
        // is selected without merging.
        if (fileName.length()>0) {
            if (currentCache!=null){
                if (fileName.equals(currentFileName)){
                    return;
                }
                if (currentFileName!=null && currentFileName.length()>0) {
                    registerAndSaveCurrent();
                } else {
                    selectFile(fileName,true);
                    return;
                }
            }
            selectFile(fileName,false);
        }
    }

    // Loads another cache file to merge into the current one; the loaded file is deleted afterwards.
    public final void mergeCache(String fileName){
        // Skips names marked not found and the current name. loaderFileName is not set, so this
        // load is not matched as a plain load, and its reply goes to the merge branch.
        if (fileName.length()>0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ZALRERIA.DJdonal.extra.FILENAME", fileName);
            intent.putExtra("com.ZALRERIA.DJdonal.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final CacheItem getCacheItem(String key){
        if (currentCache!=null){
            return currentCache.getItem(key);
        }
        // Without a map, as after onDestroy, an empty item is returned.
        return CacheItem.empty();
    }

    public final boolean hasItem(String key){
        if (currentCache!=null){
            return currentCache.hasItem(key);
        }
        // False without a map.
        return false;
    }

    public final boolean isItemReady(String key){
        if (currentCache!=null){
            return currentCache.isReady(key);
        }
        // False without a map.
        return false;
    }

    public final String getItemPath(String key){
        if (currentCache!=null){
            return currentCache.getPath(key);
        }
        // Empty without a map.
        return "";
    }

    public final String getItemFileName(String key){
        if (currentCache!=null){
            return currentCache.getFileName(key);
        }
        // Empty without a map.
        return "";
    }

    public final void setItemState(String key, State state){
        if (currentCache!=null) {
            // Does nothing without a map.
            currentCache.setState(key,state);
        }
    }

    public final void setItemFlag(String key, boolean flag){
        if (currentCache!=null) {
            currentCache.setFlag(key, flag);
        }
    }

    public final void setItemProgress(String key, int progress){
        if (currentCache!=null) {
            // Does nothing without a map.
            currentCache.setProgress(key,progress);
        }
    }

    public final void setItemProgressState(String key, int progress, State state){
        if (currentCache!=null) {
            currentCache.setProgressState(key,progress,state);
        }
    }

    public final String getCacheDirectory(){
        if (currentCache!=null) {
            return currentCache.getDirectory();
        }
        // Empty without a map.
        return "";
    }

    public final boolean download(String fromUri){
        // A plain download: no overwrite and no autoplay.
        return downloadFile(fromUri, false, false, null);
    }

    public final boolean deleteCachedFile(final String key){
        // The DELETE action passes FROM_URI here as the key. Nothing happens
        // and false is returned unless NetworkUtil.isConnected() holds and the item isReady.
        if (currentCache!=null && key!=null && key.length()>0 && NetworkUtil.isConnected()) {
            // true is returned whenever the item is ready, even when its path is empty and nothing
            // is deleted.
            if (currentCache.isReady(key)) {
                final String path = currentCache.getPath(key);
                if (path!=null && path.length()>0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletes in the background. Only on success are the flag cleared and the
                        // state reset to READY, in the map that held the file, and DELETED broadcast.
                        final AudioCacheMap cache = currentCache;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    cache.setFlag(key, false);
                                    cache.setState(key, State.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once, with no DELETED
                        // broadcast.
                        currentCache.setFlag(key, false);
                        currentCache.setState(key, State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Starts a download into the cache while showing a foreground notification. The notification
    // stays until the download completes, is cancelled or fails.
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent){
        // A key already being tracked counts as success, without a second notification or
        // downloader start.
        if (isPending(fromUri)){
            return true;
        }
        if (currentCache!=null && fromUri!=null && fromUri.length()>0){
            // A ready item whose file exists is reported as already in cache; if the file is
            // missing, the download goes ahead.
            if (!overwrite && currentCache.isReady(fromUri)){
                String path = currentCache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()){
                    currentCache.setState(fromUri,State.READY);
                    broadcastAlreadyInCache(fromUri,path);
                    return true;  // Job done.
                }
            }
            // Offline, nothing is started and false is returned.
            if (NetworkUtil.isConnected()) {
                // Raises activeDownloads by one only for a download that starts, so that the
                // download's end takes the notification down.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                currentCache.setState(fromUri,State.QUEUED);
                File folder = new File(currentCache.getDirectory());
                if (!folder.exists()){
                    // The result of mkdirs is not checked; the downloader gets the path either
                    // way.
                    folder.mkdirs();
                }
                // The allocated path is stored in the map and read back for the intent.
                String path = currentCache.allocatePath(fromUri);
                currentCache.setPath(fromUri, path);
                // Start downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI", fromUri);
                intent.putExtra("com.ZALRERIA.DJdonal.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.ZALRERIA.DJdonal.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY",autoPlay);
                // This stamp is what lets FileDownloaderReceiver tell whether a later event
                // belongs to the current cache.
                intent.putExtra("com.ZALRERIA.DJdonal.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ZALRERIA.DJdonal.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoPlayIntent!=null) {
                    intent.putExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // Specify whether to override a file that is already on disk at this location.
                intent.putExtra("com.ZALRERIA.DJdonal.extra.OVERWRITE", false);
                // Reject HTML responses as downloads.
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.ZALRERIA.DJdonal.extra.UNACCEPTABLE_MIME_TYPES",list);
                startService(intent);
                // Tracking begins after the downloader is started; the end event later gives back
                // the foreground place taken above.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fromUri){
        if (currentCache!=null && fromUri!=null && fromUri.length()>0) {
            State state = currentCache.getState(fromUri);
            // Only queued or running downloads are cancelled; the state change and the release of
            // the notification happen when the downloader's CANCELLED event comes back.
            if (state == State.QUEUED || state == State.DOWNLOADING) {
                Intent intent = new Intent("com.ZALRERIA.DJdonal.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI", fromUri);
                intent.putExtra("com.ZALRERIA.DJdonal.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ZALRERIA.DJdonal.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    //#endregion public methods
}
