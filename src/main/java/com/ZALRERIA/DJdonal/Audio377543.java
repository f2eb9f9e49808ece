package com.ZALRERIA.DJdonal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for taps on the music controls through onClick, for row taps through onTrackSelected,
 * and for row long presses through onCreateTrackMenu, whose entries come back in
 * onContextItemSelected.
 */
public class Audio377543 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper, used only by isParentReachable
     * with the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Holds the last swatch colour other than -1 given to onToolbarSwatchReady, which paints it
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. The
     * receivers and refreshPlaybackUi compare it with the no_track string to decide whether a
     * title may be overwritten or blanked, and it is saved in the bundle so the title survives
     * recreation.
     */
    private String statusText;

    /**
     * A row tap plays that row at once, through the same playTrackAt path the Select entries of
     * the context menu use.
     */
    @Override
    public void onTrackSelected(int position) {
        // A negative position is dropped here, before playTrackAt would write it into the
        // playlist's current index.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }



    /**
     * Registered in onStart with LocalBroadcastManager and unregistered in onStop, so it only runs
     * while the activity is started, and on the main thread, where it may touch views directly.
     * Each recognised action returns after its own branch, so one broadcast changes one kind of
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a list other than the one shown are dropped entirely, so the
            // controls keep showing this activity's idle state while the service plays something
            // else.
            if (!isPlayingThisPlaylist()) return;

            // Determine what the broadcast is about
            if ("com.ZALRERIA.DJdonal.broadcast.STATE_CHANGED".equals(action)) {
                // Enum valueOf in the switch below throws NullPointerException when this extra is
                // missing and IllegalArgumentException for an unknown name, and nothing here
                // catches either, so the sender must supply a State constant name.
                String stateString = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.STATE");
                intent.getIntExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(stateString)) {
                    // Preparing shows the pause button through updatePlayPauseButtons(true), takes
                    // the title from the service and resets the time to 0:00, as a new track is
                    // about to start.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        // seekBar may still be null here, because onStop clears it and only
                        // refreshPlaybackUi or this line look it up again.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked on stop unless it already shows the no_track
                        // string, which is kept so the idle message does not vanish.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing goes through the full refresh so the seek bar gets the new
                        // duration and the one-second progressUpdater chain is started again.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused is the only state that starts the blinker. The other states call
                    // stopTimeBlink, which stops it.
                    case Paused:
                        // The button shows play while the time display blinks; the blinker keeps
                        // running until the next Preparing, Stopped or Playing broadcast calls
                        // stopTimeBlink.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;

                    default:
                        break;
                }

                //Update the list appearance based on the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every row is redrawn so each can show or drop its playing mark for the new
                // state; recyclerView is set in onCreate before any receiver is registered.
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            if ("com.ZALRERIA.DJdonal.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, which holds until
                // refreshPlaybackUi or the Stopped case looks it up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ZALRERIA.DJdonal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.ZALRERIA.DJdonal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text is blanked instead while
                // the service is Stopped and the title shows something other than no_track,
                // matching the blank the Stopped case leaves, so a late title does not reappear
                // after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.ZALRERIA.DJdonal.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place; otherwise the error text
                // replaces the track title until the next title change.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZALRERIA.DJdonal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ZALRERIA.DJdonal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both swap in the manager's
     * current list while keeping the user's modes, NOT_LOADED falls back to expanding from
     * resources, and ERROR only matters for a failed expansion, which stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before the field playlist is replaced. It asks whether the
                // service had no list, or one that matches the list shown until now.
                boolean resume = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // The modes are read before the field playlist is replaced. Both getters prefer
                // the saved preference, so the loaded list takes the modes the user picked, not
                // the ones stored with the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The manager keeps the list it produced in a static slot; a null here means
                // nothing usable arrived, and the whole update is skipped.
                Playlist loadedPlaylist = Audio377543_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist runs while the field already points at the new list, so
                    // its sameAs test compares the service's list with the new one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The list is written back so the file holds the modes that were just applied.
                    savePlaylist();

                    // resume can only be true with a bound service, so audioService is not null
                    // here; a service that had no list, or the matching one, is handed the new
                    // list from its start.
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The playback controls are rebuilt because the list the service plays may now
                    // match, or no longer match, the list shown.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        // refreshPlaybackUi does not start the blinker itself, so a paused service
                        // playing this list restarts it here.
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                            if (progressBlinker != null) progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built again from the resource arrays
                // through the manager's EXPAND action.
                expandPlaylist();
            }
            else if ("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as LOADED, but without a save, since expandPlaylist already asks the
                // manager to save after expanding, and without refreshing the playback controls;
                // the spinner is stopped whether or not a list arrived.
                boolean resume = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio377543_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, ending the
                    // spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track flags and states with the playlist on a background
     * thread, then redraws the list on the main thread when anything changed. doInBackground reads
     * activity, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio377543 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; true means at least one cache
            // entry was changed.
            Boolean changed = (Boolean)result;

            if (isCancelled()) return;

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean needUiUpdate = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // means no redraw.
            if (activity.playlist == null || activity.cacheService == null) {
                return needUiUpdate;
            }

            // Network state is read once per pass, so every track in one pass is judged against
            // the same WiFi and online values.
            boolean onWiFi = NetworkUtil.isWifiConnected();
            boolean online = NetworkUtil.isConnected();

            // Check if the current playlist is playing
            if (activity.audioService != null) {
                // When the service plays another list, AudioItem.empty() stands in for the current
                // item, so no track of this list is treated as the one playing.
                boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentPlayingItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                int itemCount = activity.playlist.size();
                for (int index = 0; index < itemCount; ++index) {
                     if (isCancelled()) break;

                     AudioItem item = activity.playlist.getItem(index);
                     if (item == null) continue;

                     String uri = item.uri;

                     boolean itemIsPlaying = item.matches(currentPlayingItem);

                     // A track flagged as saved to cache keeps the flag only while on WiFi with
                     // its file present; for example, on mobile data a flagged track is unflagged
                     // even though its file exists.
                     if (activity.cacheService.hasItem(uri)) {
                         // This item is cached
                         CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                         if (cacheItem.downloaded) {
                             // Save to cache requested
                             if (!(onWiFi && activity.cachedFileExists(cacheItem.filePath))) {
                                 activity.cacheService.setItemFlag(uri, false);
                                 needUiUpdate = true;
                             }
                         } else {
                             // An unflagged track whose download completed gets the flag back when
                             // on WiFi with its file present; otherwise its state drops to NONE.
                             // Both outcomes change the entry, so a redraw is asked for either
                             // way.
                             if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                 if (onWiFi && activity.cachedFileExists(cacheItem.filePath)) {
                                     activity.cacheService.setItemFlag(uri, true);
                                 } else {
                                     activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                 }
                                 needUiUpdate = true;
                             }
                         }

                         // The state is read from the CacheItem fetched above, so changes made
                         // through setItemState or setItemFlag earlier in this pass may not show
                         // in it.
                         CacheItem.State state = cacheItem.state;

                         // Queued tracks start downloading only while online, and only when
                         // downloadable and not live, since a live stream has no end to store.
                         if (online && state == CacheItem.State.QUEUED) {
                             if (item.isDownloadable() && !item.type.isLive()) activity.cacheService.download(item.uri);
                         } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                             // A track still marked playing or streaming that is not the service's
                             // current track of this list is marked STOPPED.
                             if (!isPlaying || !itemIsPlaying) {
                                 activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                 needUiUpdate = true;
                             }
                         }
                     }

                     // The current track's cache state mirrors the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused. In any other service state the loop
                     // moves on without touching it.
                     if (isPlaying && itemIsPlaying) {
                         CacheItem.State cacheState;
                         if (activity.audioService.isPlaying()) {
                             cacheState = activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                         } else if (activity.audioService.isPaused()) {
                             cacheState = CacheItem.State.PAUSED;
                         } else {
                             continue;
                         }
                         activity.cacheService.setItemState(uri, cacheState);

                         needUiUpdate = true;
                     }
                }
            } else {
                // With no playback service only the saved-to-cache flags are reconciled; queued
                // downloads and playing states wait for a pass with the service bound.
                int itemCount = activity.playlist.size();
                for (int index = 0; index < itemCount; ++index) {
                    if (isCancelled()) break;

                     AudioItem item = activity.playlist.getItem(index);
                     if (item == null) continue;

                     String uri = item.uri;

                     if (activity.cacheService.hasItem(uri)) {
                         // This item is cached
                         CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                         if (cacheItem.downloaded) {
                             // Save to cache requested
                             if (!(onWiFi && activity.cachedFileExists(cacheItem.filePath))) {
                                 activity.cacheService.setItemFlag(uri, false);
                                 needUiUpdate = true;
                             }
                         } else {
                             if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                 if (onWiFi && activity.cachedFileExists(cacheItem.filePath)) {
                                     activity.cacheService.setItemFlag(uri, true);
                                 } else {
                                     activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                 }
                                 needUiUpdate = true;
                             }
                         }
                     }
                }
            }

            // Tells onPostExecute whether the list needs notifyDataSetChanged.
            return needUiUpdate;
        }
    }

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Commands can arrive
     * before binding completes, which is why nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheServiceConnection connects. Where it is null, the context menu sends the same
     * download or delete request to AudioCacheService as a startService intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so no pass keeps running against a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog(2), filled by onPrepareDialog(2), and read in onSaveInstanceState
     * for the description's scroll offset.
     */
    private View trackInfoView;

    // State for AlertDialogs showing the Track Info
    int trackInfoScrollY;

    /**
     * These strings feed the track info dialog. showTrackInfo fills title, stream text and
     * description and blanks artist, album and year, and all of them travel through the
     * saved-instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. Task callbacks compare it by identity with the item
     * they were started for, so results from a cancelled or replaced fetch are dropped; a non-null
     * value at save time makes the restored activity treat the info dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URI before a stream info fetch; when they are equal the fetch is
     * skipped and the dialog opens without stream details. It is restored and saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need the manager to expand them. It chooses between loading
     * and building in onCreate, and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean resumedAfterRetain;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Present only while the options menu is built with refreshNeeded set; the spinner is shown by
     * expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin asked for before the menu existed; onCreateOptionsMenu replays it, and it is
     * saved in the bundle.
     */
    private boolean refreshSpinning;
    /**
     * True when a refresh entry belongs in the menu, which is the case when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    /**
     * Stays -1 until onCreate looks up the app name resource; the share actions use that name as
     * their fallback text.
     */
    int appNameRes = -1;

    // For requesting permissions
    private int pendingPermissionRequest = -1;
    /**
     * Request code 1 to 3 and track position held across the permission dialog or the system
     * settings screen; -1 means nothing pending, and each finishing path resets both.
     */
    private int pendingPermissionItem = -1;

    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * True while the track info dialog is meant to be up; cleared by its OK button or cancel,
     * saved in the bundle, and consulted by onPrepareDialog before filling the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. It may be replaced by a loaded or expanded list, or by the
     * service's own matching object, and every such swap has to reach the adapter too.
     */
    private Playlist playlist;
    private AudioCacheEvents cacheEvents;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Defaults until applyThemeColors replaces them; accentColor tints the controls and active
     * modes, tintColor the indicators in their idle modes.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * reports in; onStart binds only while both are false, and onStop unbinds whenever a bind was
     * requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag decides both whether onCreateTrackMenu offers its entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share entry is forced into the toolbar or
     * removed.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on every blinker tick so the current time alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs
     * there; task callbacks use it to reach the dialogs.
     */
    private final Handler mainHandler = new Handler();

    // For starting certain track immediately
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * Builds share text from an item's fields. Title "Intro" with album "Live" and artist "Band"
     * gives "Intro (Live, Band)"; "Intro" with only artist "Band" gives "Intro (Band)"; with no
     * other field it is just "Intro". An item with no title falls back to its URI, and a null item
     * gives empty text, all wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String albumYear = item.year;

                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (albumYear != null && albumYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = itemTitle + " (";

                    if (hasAlbum) {
                        text += albumTitle;
                        if (hasArtist) text += ", " + artistName;
                        if (hasYear) text += ", " + albumYear;
                    } else if (hasArtist) {
                        text += artistName;
                        if (hasYear) text += ", " + albumYear;
                    } else {
                        if (hasYear) text += albumYear;
                    }
                    text += ")";
                } else {
                    text = itemTitle;
                }

                // A linkable item gets its URI appended after a space, for example "Intro (Band) "
                // followed by the URI.
                if (item.hasLink()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, so whichever path finishes the work can find it. With storage
     * permission granted it sets the sound now; without, it either explains first in a dialog or
     * asks the system straight away, and onRequestPermissionsResult carries on from the request
     * code.
     */
    private void ensureStorageThenSetRingtone(int whichRingtone, int position) {
        this.pendingPermissionRequest = whichRingtone;
        this.pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            DialogInterface.OnClickListener listener;

            // The rationale dialog's OK asks the system with pendingPermissionRequest as the
            // request code; any other button, or a cancel, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio377543.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The request code equals the sound kind 1 to 3, so onRequestPermissionsResult can
                // map the grant back to the right RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichRingtone);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (whichRingtone) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // No callback follows on the granted path, so the pending request is cleared here; a
            // code outside 1 to 3 is cleared without doing anything.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON list with an upper age limit, in
     * milliseconds; onCreate passes 86400000, one day. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.LOAD", null, this, Audio377543_PlaylistManager.class);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", "Audio377543_playlist.json");
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Clears the task and pending item first, so cancelling the progress dialog afterwards finds
     * nothing to cancel. The dialog work is posted to mainHandler so it runs on the main thread
     * whichever thread the task callback used.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the "getting track info" progress dialog before the info dialog is
                    // shown.
                    removeDialog(3);

                    String description = "";

                    // With stream details, the title gains the stream's description after a blank
                    // line, and the stream text lists status, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String NEWLINE = System.getProperty("line.separator");

                        if (streamInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + streamInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status is reported as online, zero as offline.
                        int statusStringId = (streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        description = getString(statusStringId) + NEWLINE +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + NEWLINE +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + NEWLINE +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + NEWLINE +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = description;
                    // Blank artist, album and year make onPrepareDialog hide those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; onPrepareDialog scrolls the description to
                    // this offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time, and
                    // onPrepareDialog fills it on each showing.
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on is tinted accentColor. Sequential and unknown modes get tintColor and the
     * plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        //Update the shuffle indicator
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        // The indicator is missing when the controls layout did not inflate; there is then nothing
        // to update.
        if (shuffleIndicator == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                // Only the tint changes here; the drawable stays whatever was set last, which the
                // other two cases set to the shuffle icon.
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    // Updates the shuffle mode of the playlists and the indicator
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The activity's list is reshuffled each time SHUFFLE is chosen, even if it was
            // already shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field; below, playlist means the service's list and this.playlist
        // the activity's.
        Playlist playlist = null;

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = false;

                if (this.playlist == null) {
                    shouldShuffle = true;
                } else {
                    // The service's list is shuffled only when its order differs from the
                    // activity's, which avoids a second shuffle when the activity's just-shuffled
                    // order already holds there, as when both share one object.
                    shouldShuffle = !playlist.hasSameOrder(this.playlist);
                }

                if (shouldShuffle) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Write the updated mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously; loadSavedShuffleMode reads the value back with
                // valueOf, so it must stay an enum constant name.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted accentColor, while OFF and unknown modes get
     * tintColor. Single-track repeat uses its own icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Like the shuffle indicator, the repeat indicator exists only when the controls layout
        // inflated.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) return;

        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service gets the mode first, then the activity's list, the indicator and the preference,
     * so the next getRepeatMode reads the new value back from the preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator
        updateRepeatIndicator(repeatMode);

        // Write the updated mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button code; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A request to show playing is turned into false when the service plays another list. Exactly
     * one of the play and pause buttons is visible afterwards, and both views are looked up lazily
     * because the controls come from a stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            if (!isPlayingThisPlaylist()) isPlaying = false;
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String path) {
        // A null or empty path, or no bound cache service, counts as not present; otherwise the
        // cache service turns the stored path into a full file path before the existence check.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Returns true when the URI is not the one stored in lastBadHtml; a null URI counts as not
     * differing, so a live item without a URI skips the fetch in onPrepareDialog.
     */
    private boolean differsFromLastBadHtml(String streamUri) {
        if (streamUri != null) {
            return !streamUri.equals(lastBadHtml);
        }

        return false;
    }

    /**
     * Used when the app cannot write system settings. OK opens this app's entry on the system
     * write-settings screen with request code 50, and onActivityResult continues into
     * ensureStorageThenSetRingtone once the user comes back.
     */
    private void requestWriteSettingsThenSetRingtone(int whichRingtone, int position) {
        this.pendingPermissionRequest = whichRingtone;
        this.pendingPermissionItem = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.ZALRERIA.DJdonal");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list nothing happens; a service holding no list at all
        // is handed the new list directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // If the service's list does not match the activity's, the new list may replace it
                // only when matches holds. Otherwise the method returns before setPlaylist and
                // the service keeps its own list.
                if (!servicePlaylist.sameAs(playlist)) {
                    // When the service's list is not the activity's, the new list replaces it only
                    // if it matches; otherwise the method returns before setPlaylist and the
                    // service keeps playing its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The current index is carried over, but trusted only when it points at the
                    // item the service is actually playing. Otherwise the item is searched for in
                    // the new list, first as an item and then by URI; for example, an item found
                    // at position 4 gives index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list's rows can show the state the service
                // is in.
                newPlaylist.playerState = audioService.getState();
            }
            // Handing over the list restarts the resume position at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * An empty or null message shows nothing; otherwise the one shared Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A value of -1 means no colour is given. The control color then comes from the toolbar theme,
     * or keeps its default if the theme has none. The indicators get tintColor, derived from the
     * theme and the control color.
     */
    private void applyThemeColors(int color) {
        // With no colour given, accentColor is derived from the toolbar theme when the theme
        // attribute resolves, and otherwise keeps its current value.
        if (color == -1) {
            int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int themeColor = ThemeUtils.resolveThemeColor(this, themeId);
                accentColor = ThemeUtils.toControlColor(themeColor);
            }
        } else {
            accentColor = color;
        }

        // tintColor starts equal to accentColor and is reworked from the toolbar theme when there
        // is one, so without a theme the indicators match the controls.
        tintColor = accentColor;
        int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int themeColor = ThemeUtils.resolveThemeColor(this, themeId);
            tintColor = ThemeUtils.toIndicatorColor(themeColor, accentColor);
        }

        // Buttons and time texts get accentColor, while the two indicators get tintColor;
        // updateShuffleIndicator and updateRepeatIndicator later pick between the two by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 means none, and the controls keep their background. The title text colour
     * becomes the control colour, so a -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * Checks in order: storage mounted, playlist present, a valid item, not a live stream, and,
     * for ringtones, a phone. Each failure shows a toast and returns; only then is
     * SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsRingtoneOrSound(int position, int whichType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(whichType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An invalid position, including the -1 a cleared pending request holds, leaves item null
        // and ends with a toast.
        if (playlist.isValidIndex(position)) item = playlist.getItem(position);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(whichType)), Toast.LENGTH_LONG).show();
            return;
        }

        // When hasPhone() is false, meaning a device reporting PHONE_TYPE_NONE, a ringtone
        // request stops here with a toast. Notification and alarm sounds go ahead.
        boolean shouldWarn = true;
        if (hasPhone()) shouldWarn = false;

        boolean shouldQuit = false;
        if (shouldWarn) {
            switch (whichType) {
                case RingtoneManager.TYPE_RINGTONE:
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    shouldQuit = true;
                    break;
                default:
                    break;
            }
        }
        if (shouldQuit) return;

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ZALRERIA.DJdonal.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ZALRERIA.DJdonal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ZALRERIA.DJdonal.SetRingtoneService.RINGTONE_TYPE", whichType);

        startService(intent);
    }

    /**
     * The view is looked up lazily because the controls come from a stub; a missing view is
     * skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * The list's current index is set before anything else, so even when the adapter has no item
     * at the position, or no service is bound, the index has already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) item = adapter.getItem(position);
        if (item == null) return;

        if (audioService == null) return;

        // The service is handed the whole list, not just one track, so next, previous and repeat
        // work within it.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        Intent intent;

        // Starting the service as well as binding it lets playback continue after onStop unbinds.
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ZALRERIA.DJdonal.extra.TRACK_INDEX", position);
        startService(intent);

        // The title view is looked up again on the next setTrackTitle call.
        trackTitleView = null;

        // When not yet bound, the bind is requested with the play intent and onServiceConnected
        // refreshes the controls; when bound, they are refreshed here.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers pass one of those constants.
     */
    private String getRingtoneTypeName(int whichType) {
        int stringId = R.string.ringtone;
        switch (whichType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + whichType);
        }

        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * reflect the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Stores a new list shell carrying the current shuffle and repeat modes in the manager's
     * static slot, then asks the manager to expand it from the four resource arrays and save the
     * result. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner started here is
     * stopped by either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377543_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio377543/playlist_1";
        builder.mode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.category = this.getClass().getName();
        Audio377543_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are passed by resource id, so the manager reads files, titles,
        // descriptions and types itself.
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377543_track_files);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377543_track_titles);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377543_track_descriptions);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377543_track_types);

        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", "Audio377543_playlist.json");
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created once, with this activity as both its selection and its menu listener;
     * after that only its list is swapped. The saved scroll position is reapplied on each call.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377543));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist == null || audioService == null) return;

        // A requested start track is consumed once, and only played when the service is stopped,
        // or paused on another list; for example, a launch asking for track 3 while the service
        // already plays this list does not restart playback, and the request is dropped.
        if (autoPlayTrack >= 0) {
            boolean isPlaying = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
            pendingRefresh = false;
        } else if (pendingRefresh) {
            boolean isPlaying = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                playTrackAt(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * A named preferences file shared by every instance of this activity holds the shuffle and
     * repeat modes; getPreferences, used for the scroll position, is a different file private to
     * this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ZALRERIA.DJdonal.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns null only when getPrefs does, so normally the saved preference,
     * OFF by default, wins over the list's and the service's modes.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name; an absent key gives OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the index saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) return;

        // RecyclerView.NO_POSITION, returned when no row is fully visible, is saved as 0 so a
        // later restore scrolls to the top.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * False without a bound service or a playlist; otherwise true when the activity's list matches
     * the service's.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so only later versions need the
     * check and the system settings screen.
     */
    private boolean canWriteSettings() {
        int currentApiVersion = Build.VERSION.SDK_INT;

        if(currentApiVersion >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE
        // counts as none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the spinner shows at once by expanding its action view;
     * otherwise the request is kept in refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and drops any spin still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Rebuilds the whole playback area from the service. The seek bar is looked up afresh each
     * time and, if missing, nothing is updated. It is enabled only while the service plays this
     * list; otherwise everything resets to 0:00 with the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only read once the player is prepared; before that the
                // bar sits at 0 with its previous maximum.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Make sure the title is not out of whack
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 is shown as 0:00 with the bar at its start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // The progress chain starts only while playing; progressUpdater then reposts
                    // itself each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        // Only touch changes seek; setProgress calls from progressUpdater or the
                        // receivers report fromTouch false, so they do not seek back. A touch
                        // while the service plays another list only moves the displayed time.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Removing all the "Now Playing" text marks
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is placed in the manager's static slot before the SAVE intent, and the manager
     * writes it to the JSON file named here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.SAVE", null, this, Audio377543_PlaylistManager.class);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", "Audio377543_playlist.json");

        Audio377543_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Both indicators are drawn from the getters, so they show the saved preference modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopTimeBlink() {
        // Does nothing until currentTimeView has been looked up. After stopping, the time is made
        // visible, since the blinker may have left it hidden.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current time and flips timeBlinkVisible; only the Paused paths
     * start it.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time once a second, reposting itself only while the service is still
     * playing. The chain ends once playback stops or seekBar is null, as it is after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each entry uses its action as the group id and the track position as the item id, which
     * onContextItemSelected decodes. A missing item still gets the sound and share entries under a
     * generic header, but no track info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also depends on hasPhone(), the same test
                // setAsRingtoneOrSound applies.
                if (ringtoneAllowed) {
                    if (hasPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text and link while the
     * player is prepared, falls back to describing the list's current item, and lastly to the app
     * name. Entries not marked as handled go on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = false;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is not shared as a title; a link may still be
                        // appended after it is skipped.
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasLink()) {
                            if (message.length() > 0) message += " ";
                            message += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            message = describeItem(currentItem);
                        }
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                didSomething = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                didSomething = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can restore it when
                // the expanded list arrives.
                saveListState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                didSomething = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a list exists; otherwise they fall through to
                // super unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didSomething = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didSomething = true;
                break;

            default:
                break;
        }

        if (!didSomething) {
            didSomething = super.onOptionsItemSelected(item);
        }

        return didSomething;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. The result code is not
     * used; canWriteSettings is asked again instead, and the chain continues into the storage step
     * only when both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                        ensureStorageThenSetRingtone(this.pendingPermissionRequest, this.pendingPermissionItem);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents, while prev
     * and next either go to the service or, when it plays another list, only move this list's
     * current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is handed this list before the play intent, so play always starts
                // from the activity's list and current index, or from index 0 when there is no
                // list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ZALRERIA.DJdonal.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            boolean isCurrent = isPlayingThisPlaylist();
            // isPlayingThisPlaylist is true only with a bound service, so audioService is not null
            // inside this branch.
            if (isCurrent) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            boolean isCurrent = isPlayingThisPlaylist();
            if (isCurrent) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceSource.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by a
            // toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackMenu. An id of -1 goes to
        // super.
        int position = item.getItemId();
        // Groups 1 to 3 go through write-settings and then storage permission; 4 shares, 6 opens
        // track info, 11 to 19 act on playback and the cache, and unknown groups go to super.
        if (position == -1) return super.onContextItemSelected(item);

        AudioItem audioItem = null;
        boolean itemCanPlay = false;

        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (!ringtoneAllowed) break;
                // Without write-settings access the system settings screen comes first, and
                // onActivityResult continues into the storage step.
                if (!canWriteSettings()) {
                    requestWriteSettingsThenSetRingtone(1, position);
                } else {
                    ensureStorageThenSetRingtone(1, position);
                }
                break;

            case 2: // Notification Sound
                if (!notificationAllowed) break;
                if (!canWriteSettings()) {
                    requestWriteSettingsThenSetRingtone(2, position);
                } else {
                    ensureStorageThenSetRingtone(2, position);
                }
                break;

            case 3: // Alarm Sound
                if (!alarmAllowed) break;
                if (!canWriteSettings()) {
                    requestWriteSettingsThenSetRingtone(3, position);
                } else {
                    ensureStorageThenSetRingtone(3, position);
                }
                break;

            case 4: // Share
                if (!shareAllowed) break;

                Intent intent = null;

                String message = null;

                if (playlist != null) {
                    AudioItem sharedItem = playlist.getItem(position);
                    if (sharedItem != null) {
                        message = describeItem(sharedItem);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                // describeItem wraps its text in the listening_to string, so the app name fallback
                // applies only when that text comes out empty.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                if (intent != null) startActivity(intent);
                break;

            case 6: // Track Info
                if (playlist != null) audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    // showDialog(3) shows the progress dialog, and onPrepareDialog(3) starts the
                    // fetch for pendingTrackInfoItem.
                    showDialog(3);
                }
                break;

            case 11: // Play this track
                audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be played through a
                    // download.
                    itemCanPlay = (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive());
                }
                if (itemCanPlay) {
                    // Each PendingIntent gets a fresh request code from PendingIntentIds, so one
                    // made for another track is not reused in place of this one.
                    int requestCode = PendingIntentIds.next();

                    String title = audioItem.title;

                    Intent playOnceIntent = new Intent(
                            "com.ZALRERIA.DJdonal.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playOnceIntent.putExtra("com.ZALRERIA.DJdonal.extra.TRACK_INDEX", position);
                    playOnceIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0);

                    if (playlist != null) playOnceIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYLIST_ID", playlist.id);
                    playOnceIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYLIST_MANAGER_PREFIX", Audio377543_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playOnceIntent.putExtra("com.ZALRERIA.DJdonal.extra.TITLE", title);
                    }

                    // The load intent travels with the play intent, so the service can have this
                    // activity's list loaded from its saved file.
                    Intent loadIntent = Audio377543_PlaylistManager.createLoadIntent(this, "Audio377543_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(
                            this,
                            PendingIntentIds.next(),
                            loadIntent, 0);
                    playOnceIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            playOnceIntent, 0);

                    if (pendingIntent != null) {
                        // A bound cache service takes the download call directly; otherwise the
                        // same download, with autoplay and the play intent attached, goes to
                        // AudioCacheService as a startService intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent;

                            downloadIntent = new Intent("com.ZALRERIA.DJdonal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12: // Download to local cache
                audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    itemCanPlay = (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive());
                }
                // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                // autoplay off starts the service.
                if (itemCanPlay) {
                    Intent downloadIntent;

                    if (cacheService == null) {
                        downloadIntent = new Intent("com.ZALRERIA.DJdonal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    } else {
                        cacheService.download(audioItem.uri);
                    }
                }
                break;

            case 13: // Delete from local cache
                audioItem = null;

                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;

            case 14: // Select this track
            case 15:
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause this track
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only when the service plays this list and the
                    // chosen row is its current track.
                    boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // Stop this track
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: // Reset position to beginning of track
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean needUiUpdate = false;

                    // The playing track is also seeked back to 0; a track not playing only has its
                    // saved cache progress reset, and only when the cache service is bound.
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);
                        needUiUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        needUiUpdate = true;
                    }
                    if (needUiUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        Intent deleteIntent;

                        if (cacheService == null) {
                            deleteIntent = new Intent("com.ZALRERIA.DJdonal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Each handled group, including one whose permission flag blocked it, reports the item as
        // consumed.
        return true;
    }

    /**
     * The binder's serviceRef provides the instance, which may be null. On connect the controls
     * are rebuilt, the list is reconciled with the service's, and any requested start track is
     * played.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service instance comes from the binder's serviceRef. The checks below
            // allow it to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the list reconciliation below, so they reflect the
            // service's state as it was at connection time.
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                // Verify that the loaded playlist matches the one in the service
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes this activity's list. A
                    // service list that matches this one is adopted instead, so the activity, the
                    // adapter and the service share one Playlist object. A different list keeps
                    // playing untouched.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        // A service with no list, or an empty one, takes this activity's list with
                        // the resume position cleared.
                        audioService.setPlaylist(playlist);

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.matches(currentPlaylist)) {
                            // The playlist in the activity matches that in the service, update the reference
                            playlist = currentPlaylist;

                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            // The adapter must follow the swap, or it would keep drawing the old
                            // object.
                            if (adapter != null) adapter.setPlaylist(currentPlaylist);
                        }
                    }
                    // Here the requested track is played whatever the service state, unlike
                    // refreshPlaylistView; without a list the request waits for
                    // refreshPlaylistView after loading.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;

                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Indicators are redrawn even when no list exists yet, since the getters fall back to
            // the saved preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the shared cache file is selected first, then this activity's own cache file is
     * merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");

            cacheService.mergeCache("Audio377543_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheEvents = null;
        }
    };

    /**
     * Share is pinned to the toolbar with its icon, or removed. Refresh stays only when
     * refreshNeeded is true, and a spin requested before the menu existed is replayed on the new
     * item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Inflates the controls and wires their listeners, restores dialog, title and refresh state
     * from the bundle, and reads an optional start track. It then gets the list: while the manager
     * is idle, an expandable list is loaded in the background and any other is built here from
     * resources; while the manager is busy, its broadcasts bring the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to the LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377543_activity_title);

        ViewStub stub;

        // The controls stub is inflated before the buttons are looked up, because they live in its
        // layout. setInflatedId(View.NO_ID) keeps the ids of the inflated layout.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View music_controls = stub.inflate();
            // A null inflation result hides the stub so no empty controls area is left.
            if (music_controls == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // recyclerView is set here, before any receiver or service callback can use it; the layout
        // must contain the recycler view, since it is used without a null check.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) appNameRes = AppInfo.getAppNameRes(this);

        // This local differs from the field: it is also true when a fetch was pending at save
        // time, and it decides the load age below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The bundle keys read here must match the keys onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // AutoPlayTrack defaults to -1, meaning no track is started automatically.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the list.
        if (!Audio377543_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377543_track_types, R.array.Audio377543_track_files);
            if (this.playlistExpandable) {
                refreshNeeded = true;

                long age = 86400000;
                // Restoring a showing info dialog passes 0 as the maximum age instead of one day.
                if (showingTrackInfo) age = 0;
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio377543/playlist_1";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio377543_track_files, R.array.Audio377543_track_titles, R.array.Audio377543_track_descriptions, R.array.Audio377543_track_types);
                trackBuilder.mode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.category = this.getClass().getName();
                // A list that needs no expansion is built in full here, with the saved modes, and
                // shown at once.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Without a bundle these flags cannot be restored, so they are worked out again
                // from the resource arrays.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377543_track_types, R.array.Audio377543_track_files);
                refreshNeeded = this.playlistExpandable;
            }

            if (Audio377543_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();

        // -1 derives the colours from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is an indeterminate progress dialog shown while the
     * info is fetched. Cancelling dialog 3 cancels the fetch and clears the pending item, so a
     * late callback finds no match and is ignored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3: // Getting Track Info
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled and the service reference dropped, so callbacks arriving after
     * destruction find no task, no pending item and no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The scroll position is saved on every pause, so recreation and a later restoreListScroll
     * return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        resumedAfterRetain = false;
    }

    /**
     * Dialog 2 shows each of its five sections only when its text is non-empty. Dialog 3 starts
     * the fetch: live items use StreamInfoTask unless their URI matches lastBadHtml, assets use
     * AssetInfoTask with a file descriptor, and anything else uses UrlInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track Info
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null) return;

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }

                View heading = null;
                View line = null;
                TextView textView = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; until then there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                break;

            case 3: // Getting Track Info
                final AudioItem item = pendingTrackInfoItem;
                // With no pending item the progress dialog is removed through a post, so removal
                // happens after onPrepareDialog returns rather than during it.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                if (item.type.isLive()) {
                    if (!differsFromLastBadHtml(item.uri)) {
                        showTrackInfo(item, StreamInfo.empty());
                        break;
                    }

                    // Try to get the Shoutcast info
                    pendingTrackInfoItem = item;

                    StreamInfoTask.Callback streamInfoCallback = new StreamInfoTask.Callback() {
                        @Override
                        public void onStreamInfoTaskFinished(TrackInfoTask.Result resultCode, StreamInfo streamInfo) {
                            // Results for an item that is no longer pending, because of a cancel
                            // or a newer request, are dropped.
                            if (item != pendingTrackInfoItem) return;

                            pendingTrackInfoItem = null;
                            trackInfoTask = null;

                            if (resultCode == TrackInfoTask.Result.Success) {
                                showTrackInfo(item, streamInfo);
                            } else {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(streamInfoCallback);
                    trackInfoTask = task;

                    task.execute(new String[] { item.uri });
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoTaskFinished(TrackInfoTask.Result resultCode) {
                            if (item != pendingTrackInfoItem) return;

                            pendingTrackInfoItem = null;
                            trackInfoTask = null;

                            if (resultCode == TrackInfoTask.Result.Success) {
                                showTrackInfo(item, StreamInfo.empty());
                            } else {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Items outside the assets are fetched by URL; asset items are opened through
                    // the AssetManager.
                    if (!item.isAsset()) {
                        UrlInfoTask task = new UrlInfoTask(trackInfoCallback);
                        trackInfoTask = task;

                        task.execute(new String[] { item.uri });
                    } else {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = task;

                        try {
                            String path = item.uri;
                            // Asset URIs are relative to the playlist folder when one is set.
                            // Folder "audio" with URI "a.mp3" opens "audio/a.mp3". A playlist
                            // still loading gives no folder.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                path = playlist.folder + "/" + path;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch clears the fetch state and removes the
                            // progress dialog.
                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }

                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current saved modes each time the menu is about to
     * show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem subItem;

                subItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem subItem;

                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind set in ensureStorageThenSetRingtone. A grant sets that
     * sound for the pending track, a denial does nothing, and the pending values are cleared
     * afterwards on every path, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Returning to an expandable list rereads the manager's status: an EXPANDED status is expanded
     * again, and a SAVED one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio377543_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedAfterRetain = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the title under the keys onCreate reads.
     * The scroll offset is taken from the live dialog view, since trackInfoScrollY only changes
     * when a new dialog opens.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services only when neither bound nor requested, registers each receiver once, and
     * rebuilds the controls. onStop unbinds and unregisters, so each onStart starts from scratch.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {
            Intent intent;

            bindRequested = true;
            // The playback service is bound with its START action and player type 0; the cache
            // service is bound in the same step, so both share bindRequested.
            intent = new Intent("com.ZALRERIA.DJdonal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.ZALRERIA.DJdonal.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.broadcast.STATE_CHANGED");
            filter.addAction("com.ZALRERIA.DJdonal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZALRERIA.DJdonal.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZALRERIA.DJdonal.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZALRERIA.DJdonal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZALRERIA.DJdonal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, and forgets cached views. The next onStart
     * rebinds and re-registers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio377543_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Bound or only requested, both connections are let go, so the next onStart binds again.
        if (bindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindRequested = false;
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater chain and makes later lookups find the views
        // again.
        trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which must contain the recycler, the controls stub and the
     * content ad area that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
