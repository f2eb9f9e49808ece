/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each result
 * through local broadcasts. The intent action picks the branch in onHandleIntent. A load reads a
 * file through a PlaylistFile. An expand builds a new playlist from string-array resources through
 * a PlaylistExpander. A save writes the current playlist. Every status change goes through
 * setStatus, which keeps the status in a volatile field and also commits it to shared preferences,
 * so the static helpers can read it from other components. The current playlist sits in a static
 * field, so it outlives each service instance. A CANCEL intent is acted on in onStartCommand on
 * the main thread, so it can reach work already running on the worker thread.
 */
package com.ZALRERIA.DJdonal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio377543_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread by onDestroy and onStartCommand,
     * which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so the main thread can change the cancel mode of whichever
     * operation is current.
     */
    private volatile Playlist.PlaylistFile // to check if load/save has finished
            fileOperation;
    /**
     * Set only by the expand branch and left set afterwards; the load branch also checks it for
     * cancellation.
     */
    private volatile Playlist.PlaylistExpander // to check if expansion has finished
            expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand and never cleared here, so once true it holds for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist stays readable after the service stops and can be read without a
     * running instance.
     */
    private static Playlist currentPlaylist;

    public Audio377543_PlaylistManager() {
        super("Audio377543_PlaylistManager");
    }

    /**
     * A max age of 0 tells loadPlaylist to apply no age limit; without this extra, onHandleIntent
     * falls back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                "com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.LOAD", null,
                context, Audio377543_PlaylistManager.class
        );
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null, with no status change, when the open was cancelled or failed without an
     * exception. The playlist is read only when maxAge is 0 or less, or the age lies in 0..maxAge.
     * For example, with maxAge 86400000 and a timestamp 90000000 ms before the request, the status
     * becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;

        fileOperation = new Playlist.PlaylistFile();

        if(fileOperation != null) {
            try {
                // Taken before open, so the age is measured from the start of the request, not
                // from after a slow open.
                long when = System.currentTimeMillis();
                fileOperation.open(this, fileName);

                if(!fileOperation.isCancelled() && !fileOperation.isFailed()) {
                    long age = when - fileOperation.timestamp;
                    // When a limit applies, a negative age (a timestamp later than when) counts as
                    // stale.
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = fileOperation.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // Not logged; onHandleIntent passes this status on in the PLAYLIST_NOT_LOADED
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
     * error broadcast. SAVED is persisted before the success broadcast, so receivers calling
     * readStatus see it.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        boolean saved = false;

        // A null fileName reaches broadcastError, which then leaves out the FILENAME extra.
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileOperation = new Playlist.PlaylistFile(playlist);
            if(fileOperation != null) {
                try {
                    fileOperation.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(
            final String fileName
    ) {
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field and shared preferences are updated together, and the commit is synchronous, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastError(
            final String fileName,
            final String playlistId
    ) {
        Intent intent = new Intent();
        intent.setAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before this.
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared preferences persistence
     */
    private static final String PERSISTENCE_ID = "com.ZALRERIA.DJdonal.Audio377543.PlaylistManager";

    /**
     * commit blocks the calling thread until the write finishes, and its result is ignored.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PERSISTENCE_ID, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PERSISTENCE_ID, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers reflect the last status any instance persisted, not whether a worker is
     * actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Keeps track of the current playlist in memory.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Plain static write without synchronization, called from the worker thread.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio377543_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Matches the action and broadcast strings, but not the extra keys, which use a shorter
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not cut off mid-write; any other read or
        // write in progress is switched to the CANCEL cancel mode.
        if(status != PlaylistStatus.SAVING && fileOperation != null) {
            if(fileOperation.isPending() || fileOperation.isRunning()) {
                fileOperation.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        // Unlike the file operation, the expander is cancelled whatever the current status is.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the name check, so isLoadingOrExpanding reports true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if(fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before success, so a playlist read before the cancel
                    // arrived is dropped and the current playlist stays unchanged.
                    if(cancelled || (fileOperation != null && fileOperation.isCancelled()) ||
                            (expander != null && expander.isCancelled())) { //---- cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(playlist != null) {
                        // ---- Success broadcasting playlist
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist; the status stays FRESH.
                        setCurrentPlaylist(playlist);
                        intentLoaded.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", fileName);
                        intentLoaded.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(intentLoaded);
                    } else {
                        // ---- Not loaded
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the open failed without an exception.
                        intentNotLoaded.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.STATUS", status.name());
                        intentNotLoaded.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    // ---- Invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist with the string array
                // resources whose IDs are given in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; otherwise the request ends in ERROR_EXPANDING with no ids.
                Playlist playlistToExpand = getCurrentPlaylist();
                if(playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // A missing id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME");
                    // Needs the flag set and a name that is not empty; a null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName) &&
                            intent.getBooleanExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if(playlistToExpand != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field so onDestroy and CANCEL can reach it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source metadata onto the expander, so the expanded
                                // playlist keeps it.
                                expander.album = playlistToExpand.album;
                                expander.description = playlistToExpand.description;
                                expander.artist = playlistToExpand.artist;
                                expander.artwork = playlistToExpand.artwork;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand wins even if a playlist
                    // came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the current playlist is replaced and
                        // the broadcast sent; an optional save follows, moving the status through
                        // SAVING to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        intentExpanded.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(intentExpanded);

                        if(save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist when the input is valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME"));
            } else if("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent may still be busy on
                // the worker, so the flag takes effect without waiting in the queue.
                cancelled = true;
                if(fileOperation != null) {
                    // Only changes the cancel mode; whether the running read stops is up to
                    // PlaylistFile.
                    fileOperation.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if(expander != null) {
                    expander.cancel();
                }

                // Stopping with no start id ends the service even with intents queued, so pending
                // requests are not handled, and onDestroy cancels again.
                stopSelf();
            }
        }

        // CANCEL still goes to super, which queues it for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
