/*
 * Shows an audio playlist in a RecyclerView and drives playback of it through a bound
 * AudioService, with a second bound AudioCacheService handling downloads and cached files. A
 * playlist whose resource arrays are not expandable is built directly in onCreate. Otherwise
 * Audio377533_PlaylistManager is asked to load, expand or save it, and the result comes back as
 * local broadcasts to PlaylistManagerReceiver. Playback changes come back through
 * AudioServiceReceiver broadcasts and a one-second progressUpdater poll, which update the seek
 * bar, times, title and play/pause buttons. Services and receivers are attached in onStart and
 * released in onStop, and shuffle and repeat modes are kept in shared preferences. Track context
 * menus set ringtones after WRITE_SETTINGS and storage permission round trips, share tracks, show
 * track info dialogs and control cache downloads.
 */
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
 * Serves as the click listener for the music control buttons and as the selection and context-menu
 * listener passed to PlaylistAdapter in refreshPlaylistView, so list taps come back as
 * onTrackSelected and onCreateTrackMenu.
 */
public class Audio377533 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" target.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ZALRERIA.DJdonal.R.string.Audio377533_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the shared activity_000_classes resource array instead of
        // being listed in code.
        return getResources().getStringArray(com.ZALRERIA.DJdonal.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the music_controls stub and the recycler view that
        // onCreate looks up.
        setContentView(com.ZALRERIA.DJdonal.R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatchColor of -1 leaves the toolbar colour unchanged. titleTextColor is forwarded as is,
     * so -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        LinearLayout layout;
        // -1 is the "no swatch" sentinel, so toolbarColor and the controls background change only
        // for a real colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The stub was replaced by its inflated layout in onCreate, so this lookup finds the
            // controls only if that layout's root carries the music_controls id.
            layout = (LinearLayout) findViewById(com.ZALRERIA.DJdonal.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Extra name for the track index in every play intent this activity sends to AudioService.
     */
    private static final String KEY_TRACK_INDEX = "com.ZALRERIA.DJdonal.extra.TRACK_INDEX";

    /**
     * Public so callers can open the activity with a track to start; onCreate reads it with -1
     * meaning none.
     */
    public static final String KEY_AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";

    /**
     * KEY_STATUS_TEXT through KEY_PLAYLIST_IS_EXPANDABLE are Bundle keys written in
     * onSaveInstanceState and read back in onCreate when the activity is recreated.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    public static final String KEY_FROM_NOTIFICATION = "fromNotification";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Storage file name handed to the playlist manager for every load, save and expand request, so
     * all three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio377533_playlist.json";

    /**
     * Merged by the cache service into the cache that cacheConnection selects first.
     */
    private static final String CACHE_FILENAME = "Audio377533_cache.dat";

    private static final long PLAYLIST_MAX_AGE_HOURS = 24;

    /**
     * 24 * 60 * 60 * 1000 gives 86,400,000 ms; the leading long operand keeps the whole product in
     * long arithmetic.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = PLAYLIST_MAX_AGE_HOURS * 60 * 60 * 1000;

    /**
     * Name given to both playlist expanders, the one in onCreate and the one in expandPlaylist.
     */
    private static final String PLAYLIST_ARRAY = "Audio377533/playlist_0";

    /**
     * The three storage codes double as permission request codes and as pendingPermission values;
     * each maps to one RingtoneManager sound type in setSoundWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;

    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;

    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sFirstRun = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; comparisons
     * against the no_track string decide whether a new title replaces it.
     */
    private String currentTitle;

    private int toolbarColor;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Set to true when a non-configuration instance is retained and reset to false on each
     * onPause.
     */
    private boolean configRetained;

    /**
     * Kept only when the menu was built with needRefreshAction set; while it is null,
     * showRefreshAction and hideRefreshAction cannot touch the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
     * expand it later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; a recreated activity that was
     * showing it loads the stored playlist with a zero max age.
     */
    boolean showingTrackInfo;

    private boolean playlistExpandable;

    /**
     * The activity's own playlist. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's instance when the two match.
     */
    private Playlist playlist;

    /**
     * The trackInfo fields are filled by setTrackInfo, read by onPrepareDialog and saved in the
     * Bundle, so the dialog text survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated info dialog content; onSaveInstanceState reads the scroll offset from it while
     * the dialog is showing.
     */
    private View trackInfoView;

    /**
     * -1 means not yet resolved; onCreate fills it once for use in share messages.
     */
    int appNameRes = -1;

    /**
     * Html text reported by the last stream info lookup; onPrepareDialog skips the lookup for an
     * item whose uri equals it. Declared volatile so a write from another thread is seen.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
     * when a result or failure arrives, and parcelled into the Bundle so an interrupted lookup can
     * be detected after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;

    private AudioCacheEvents cacheEvents;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;

    /**
     * The view fields are found lazily by findViewById; onStop and playTrack null titleView and
     * seekBar so the next use looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 in both means no pending sound request; together they carry the sound type and track
     * index across the settings screen, the rationale dialog and the permission result.
     */
    private int pendingPermission = -1;
    private int pendingIndex = -1;

    /**
     * When true and no explicit track is set, track 0 is played once the playlist and service are
     * ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors recomputes both, and the shuffle and repeat
     * indicators read them.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag decides whether onCreateTrackMenu adds its entry and whether onContextItemSelected
     * acts on it; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Non-null exactly while registered, so onStart registers only missing receivers and onStop
     * unregisters only present ones.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick applies timeBlinkVisible and then flips it. Starting from false, the first tick
     * hides the current time, the second shows it, and so on, which makes it blink while paused.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Track index from the launching intent, -1 for none. It is consumed by whichever of
     * onServiceConnected or refreshPlaylistView first has both the service and the playlist.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The later checks treat audioService as possibly null, so a null service from the
            // binder does not crash the rest of this method.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls at once, because until now audioService was null and the UI
            // showed the stopped state.
            updatePlaybackUi();

            // The service may already be paused on this playlist from an earlier session, so the
            // time blink resumes on reconnect.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When matches reports the service's playlist as this one, the activity adopts
                    // the service's instance so both share one object and the current index stays
                    // in step.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index takes precedence over autoPlayPending, and both are cleared so
                // a later reconnect does not start playback again. If the playlist is still null
                // here, autoPlayTrack stays set for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both indicators are refreshed because getShuffleMode and getRepeatMode can fall back
            // to the service, which has only now become available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * selectCache runs before mergeCache, so the merge runs against the selected cache.
     * Keep that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache(CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Drops the cache event holder together with the connection.
            cacheBound = false;
            cacheEvents = null;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.ZALRERIA.DJdonal.R.string.Audio377533_activity_title);

        // The playback controls are a ViewStub filled with the music_controls layout; NO_ID keeps
        // the ids declared inside that layout, which the lookups below depend on.
        ViewStub stub = (ViewStub) findViewById(com.ZALRERIA.DJdonal.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.ZALRERIA.DJdonal.R.layout.music_controls);

            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            // A stub that yields no view is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is optional; a button missing from the layout is skipped, not treated as
        // an error.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in later methods, so the layout must
        // provide it.
        recyclerView = (RecyclerView) findViewById(com.ZALRERIA.DJdonal.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Saved state is read here rather than in onRestoreInstanceState because the playlist load
        // below depends on showingTrackInfo and pendingItem.
        final boolean isRecreating = savedInstanceState != null;
        boolean updatingPlaylist = false;
        if (isRecreating) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            // A parcelled item means an info lookup was interrupted, which makes the load below
            // ignore the stored playlist's age.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                updatingPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            currentTitle = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The notification extra is read with no effect, while the autoplay index is kept for
            // later.
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // A new request is started only when the manager is idle; otherwise the running one
        // reports back through PlaylistManagerReceiver, registered in onStart.
        if (!Audio377533_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            com.ZALRERIA.DJdonal.R.array.Audio377533_track_types,
                            com.ZALRERIA.DJdonal.R.array.Audio377533_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a fresh load while track info is showing or pending;
                // otherwise a stored playlist up to 24 hours old is accepted (86,400,000 ms).
                loadPlaylist((showingTrackInfo || updatingPlaylist)
                        ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // A non-expandable playlist is built right away from four parallel resource
                // arrays, passed as files, titles, descriptions, types, with the stored shuffle
                // and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_ARRAY;

                Playlist.PlaylistExpander playlistExpander = builder.fromResources(
                        this,
                        com.ZALRERIA.DJdonal.R.array.Audio377533_track_files,
                        com.ZALRERIA.DJdonal.R.array.Audio377533_track_titles,
                        com.ZALRERIA.DJdonal.R.array.Audio377533_track_descriptions,
                        com.ZALRERIA.DJdonal.R.array.Audio377533_track_types);
                playlistExpander.mode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.category = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, needRefreshAction was already restored from the Bundle, so it is
            // recomputed only on a fresh start.
            if (!isRecreating) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                com.ZALRERIA.DJdonal.R.array.Audio377533_track_types,
                                com.ZALRERIA.DJdonal.R.array.Audio377533_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before keeps its refresh spinner.
            if (Audio377533_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.ZALRERIA.DJdonal.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup so its result is not shown after the activity is gone; the services
        // are unbound earlier, in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean differsFromLastBadHtml(String streamUri) {
        // Returns false for a null uri or one equal to lastBadHtml. For example, a uri "u" returns
        // true while lastBadHtml is null, and false once lastBadHtml is "u".
        return (streamUri != null) && !streamUri.equals(lastBadHtml);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.action.SAVE",
                null, this, Audio377533_PlaylistManager.class);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static holder, not the intent, so it has to
        // be stored before the service is started.
        Audio377533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.action.LOAD",
                null, this, Audio377533_PlaylistManager.class);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the
        // receiver starts an expansion.
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and asks it to start at the
            // current index, or at 0 when there is no playlist; nothing happens while the service
            // is unbound.
            if (id == com.ZALRERIA.DJdonal.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra(
                            KEY_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.ZALRERIA.DJdonal.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == com.ZALRERIA.DJdonal.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the local cursor moves and the list redraws to mark it, without starting
                // playback.
                if (id == com.ZALRERIA.DJdonal.R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.ZALRERIA.DJdonal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == com.ZALRERIA.DJdonal.R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceSource.MANUAL);
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.ZALRERIA.DJdonal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == com.ZALRERIA.DJdonal.R.id.indicator_shuffle) {
                    // Two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes to
                    // SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ZALRERIA.DJdonal.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ZALRERIA.DJdonal.R.string.audio_shuffle_is_off));
                    }
                } else if (id == com.ZALRERIA.DJdonal.R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                    // toast.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ZALRERIA.DJdonal.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ZALRERIA.DJdonal.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ZALRERIA.DJdonal.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when a lookup is in progress, so onCreate reading null means none was
        // pending.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, currentTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause stores the list position, the player state and the current track, so
        // restoreListPosition can scroll back.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ZALRERIA.DJdonal.R.menu.audio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its own icon; otherwise it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(com.ZALRERIA.DJdonal.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.ZALRERIA.DJdonal.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ZALRERIA.DJdonal.R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed, recorded in startProgressWhenReady, is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.ZALRERIA.DJdonal.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.ZALRERIA.DJdonal.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = true;

        MenuItem item = menu.findItem(com.ZALRERIA.DJdonal.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the current shuffle mode, so the menu
                // reflects changes made with the indicator buttons.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        com.ZALRERIA.DJdonal.R.id.shuffle_mode_off : com.ZALRERIA.DJdonal.R.id.shuffle_mode_on;
                MenuItem choice = subMenu.findItem(id);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.ZALRERIA.DJdonal.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = com.ZALRERIA.DJdonal.R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK or ALL_TRACKS keeps repeat_mode_off checked.
                switch (mode) {
                    case ONE_TRACK:
                        id = com.ZALRERIA.DJdonal.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.ZALRERIA.DJdonal.R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        break;
                }
                MenuItem choice = subMenu.findItem(id);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        result = result && super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Repeat choices from the menu apply only when a playlist exists and show no toast,
            // since the menu shows the checked state itself.
            case com.ZALRERIA.DJdonal.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case com.ZALRERIA.DJdonal.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case com.ZALRERIA.DJdonal.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle choices leave result false, so the item is also passed to the superclass
            // below.
            case com.ZALRERIA.DJdonal.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.ZALRERIA.DJdonal.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.ZALRERIA.DJdonal.R.id.goto_current_track: {
                Toast.makeText(this, com.ZALRERIA.DJdonal.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case com.ZALRERIA.DJdonal.R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            case com.ZALRERIA.DJdonal.R.id.share: {
                // The message is built in order: the service's now-playing text unless empty or
                // "no track", then the item link if it has one. With no prepared service, the
                // current playlist item is described; with nothing at all, the app name is used.
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title;
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.ZALRERIA.DJdonal.R.string.no_track))) {
                        msg = getString(com.ZALRERIA.DJdonal.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        // For example, title "Song A" and a linked item give the listening_to text
                        // for "Song A", then a space, then the item's uri.
                        msg = msg + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }

                if (msg.length() == 0) {
                    msg = getString(com.ZALRERIA.DJdonal.R.string.listening_to,
                            AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                result = true;
                break;
            }
            case com.ZALRERIA.DJdonal.R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }

        // Items not handled above go to the superclass.
        result = result || super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode preference is read again on each start, since it may have changed
        // while the activity was stopped.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Both services are bound together and only once per start; bindRequested blocks a second
        // bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ZALRERIA.DJdonal.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.ZALRERIA.DJdonal.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing; onStop unregisters it and
        // nulls the field so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.broadcast.STATE_CHANGED");
            filter.addAction("com.ZALRERIA.DJdonal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZALRERIA.DJdonal.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZALRERIA.DJdonal.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZALRERIA.DJdonal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZALRERIA.DJdonal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not connected yet, so this first shows the stopped state;
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only for expandable playlists, and only when the manager
        // is not already saving or expanding.
        if (playlistExpandable && !Audio377533_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is set with the bind, connected or not, and reset along with the unbind so
        // the next onStart binds again. The cache service, bound beside it, is let go with it.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the next onStart and setTrackTitle find fresh views.
        titleView = null;
        seekBar = null;

        // Collapses any spinner and clears the deferred request, so a restart does not show a
        // stale one.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart. The manager's status decides the next
        // step: EXPANDED starts another expansion, SAVED reloads with the 24-hour limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio377533_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.ZALRERIA.DJdonal.R.id.contentAdLayout));
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {

        // A local copy keeps one playlist object for the whole method even if a broadcast replaces
        // the field.
        Playlist thisPlaylist = playlist;
        if (thisPlaylist != null && thisPlaylist.isValidIndex(index)) {

            AudioItem item = thisPlaylist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id encodes the action and the item id carries the track index;
                // onContextItemSelected decodes both. Info is group 6, ringtone 1, notification 2,
                // alarm 3, share 4.
                menu.add(6, index, 0, com.ZALRERIA.DJdonal.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.ZALRERIA.DJdonal.R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasPhone reports telephony.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, com.ZALRERIA.DJdonal.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, com.ZALRERIA.DJdonal.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, com.ZALRERIA.DJdonal.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, com.ZALRERIA.DJdonal.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackId = item.getItemId();
        // The item id is the track index; -1 means no track, and the item goes to the superclass.
        if (trackId != -1) {

            int groupId = item.getGroupId();
            int id;
            Intent intent;
            String link;
            AudioItem trackItem;
            switch (groupId) {
                // Groups 1 to 3 differ only in the request code that names the sound type.
                // Settings must be writable first; otherwise the settings screen is requested with
                // that code and index kept pending.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackId);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackId);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackId);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackId);
                        }
                    }
                    break;
                // Share builds the same text as the menu share but for the chosen track; a missing
                // playlist or item shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            trackItem = playlist.getItem(trackId);
                            if (trackItem != null) {
                                String msg = describeItem(trackItem);
                                if (msg.length() == 0) {
                                    msg = getString(com.ZALRERIA.DJdonal.R.string.listening_to,
                                            AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                id = com.ZALRERIA.DJdonal.R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            id = com.ZALRERIA.DJdonal.R.string.error_no_playlist;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The lookup does not start here: pendingItem is set, and onPrepareDialog for the
                // progress dialog starts it.
                case 6:
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Group 11 downloads a non-live downloadable track and plays it when done. A
                // PendingIntent to AudioService carries the track index, playlist id, manager
                // prefix, optional title and a second PendingIntent that reloads the stored
                // playlist.
                case 11:
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // PendingIntentIds.next(), keeping the play and load intents separate.
                            int downloadIntentId = PendingIntentIds.next();
                            Playlist thisPlaylist = playlist;
                            String title = trackItem.title;
                            Intent newIntent = new Intent("com.ZALRERIA.DJdonal.audio.action.PLAY",
                                    null, this, AudioService.class);
                            newIntent.putExtra(KEY_TRACK_INDEX, trackId);
                            newIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0);
                            if (thisPlaylist != null) {
                                newIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYLIST_ID",
                                        thisPlaylist.id);
                            }
                            newIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio377533_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                newIntent.putExtra("com.ZALRERIA.DJdonal.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio377533_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            newIntent.putExtra("com.ZALRERIA.DJdonal.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                            PendingIntent playIntent =
                                    PendingIntent.getService(this, downloadIntentId, newIntent, 0);
                            if (playIntent != null) {
                                // With the cache service bound, the download is asked for
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent is sent to start it.
                                if (cacheService != null) {
                                    cacheService.downloadFile(trackItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.ZALRERIA.DJdonal.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        com.ZALRERIA.DJdonal.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 only downloads: live or non-downloadable items are skipped, and
                // AUTOPLAY is false when the intent path is used.
                case 12:
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                if (cacheService == null) {
                                    link = trackItem.uri;
                                    intent = new Intent("com.ZALRERIA.DJdonal.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI", link);
                                    intent.putExtra("com.ZALRERIA.DJdonal.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(trackItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            trackItem = playlist.getItem(trackId);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the service plays this playlist and the
                // index is its current track; otherwise the request is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Group 18 restarts a track: the current track is seeked to 0 and its stored
                // progress cleared. For any other track only the stored progress is cleared, which
                // needs the cache service. The list redraws when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean listRefreshNeeded = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackId), 0);
                            }
                            listRefreshNeeded = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackId), 0);
                                listRefreshNeeded = true;
                            }
                        }
                        if (listRefreshNeeded) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                case 19:
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.ZALRERIA.DJdonal.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ZALRERIA.DJdonal.extra.FROM_URI",
                                        trackItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Handled groups report true even when a guard made them do nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * This store holds REPEAT_MODE and PLAYLIST_MODE. The list position
     * uses getPreferences, which is a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ZALRERIA.DJdonal.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, where no row is fully visible, is stored
            // as 0.
            int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int saveIndex = completeIndex != -1 ? completeIndex : 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", saveIndex);
                    Playlist thisPlaylist = playlist;
                    if (thisPlaylist != null) {
                        editor.putString("playerState", thisPlaylist.playerState.name());
                        editor.putInt("currentTrack", thisPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }

            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The default case comes first but is still reached only for ids other than the two below.
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(com.ZALRERIA.DJdonal.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.ZALRERIA.DJdonal.R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.ZALRERIA.DJdonal.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards the dialog, but
                // only while a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section, whether artist, album, year, shoutcast or description,
                // shows its heading, divider and text only when the value is non-empty, and hides
                // all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View view = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.title_text);
                    if (view != null) {
                        textView = (TextView) view;
                        // An empty or null title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(com.ZALRERIA.DJdonal.R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.album_heading);
                    line = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.year_heading);
                    line = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.description_heading);
                    line = trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.ZALRERIA.DJdonal.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling earlier would be clamped by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Each time the progress dialog is shown, the lookup starts here. With no pending
                // item there is nothing to fetch, so the dialog is removed through a posted call,
                // outside the current prepare step.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else if (pendingItem.type.isLive()) {
                    // For a live stream, a uri equal to lastBadHtml skips the network lookup and
                    // shows empty info at once. Otherwise a StreamInfoTask runs, and its listener
                    // stores any html it gets before showing the result.
                    if (differsFromLastBadHtml(pendingItem.uri)) {
                        final AudioItem itemWithInfo = pendingItem;
                        pendingItem = itemWithInfo;
                        ShoutcastInfoListener listener =
                                new ShoutcastInfoListener() {
                                    public void onResult(String html, StreamInfo info) {
                                        if (html != null) {
                                            lastBadHtml = html;
                                        }

                                        showTrackInfo(itemWithInfo, info);
                                    }
                                };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{itemWithInfo.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem itemWithInfo = pendingItem;
                    pendingItem = itemWithInfo;
                    Id3InfoListener listener =
                            new Id3InfoListener() {
                                public void onResult(StreamInfo info) {
                                    showTrackInfo(itemWithInfo, info);
                                }
                            };
                    // A non-live track is read from app assets when isAsset reports so, and
                    // fetched by URL otherwise; both report through the same listener.
                    if (itemWithInfo.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = itemWithInfo.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". A null or empty folder, or a playlist
                            // still loading, opens the uri as is.
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            if (assetDirectory != null && !"".equals(assetDirectory)) {
                                filename = assetDirectory + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{itemWithInfo.uri});
                    }
                }
                break;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once; the UI steps are posted to the handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Order matters: the progress dialog goes first, the fields are filled and
                    // showingTrackInfo set before showDialog, because onPrepareDialog fills the
                    // view only when that flag is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Compared by reference with the object StreamInfo.empty() returns. Only other info
        // objects add the description and the listener statistics.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, title "Live" and description "Jazz" give "Live", a blank line, then
            // "Jazz"; an empty description leaves just the title.
            trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + newline + newline + info.getDescription() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? com.ZALRERIA.DJdonal.R.string.metadata_status_online
                            : com.ZALRERIA.DJdonal.R.string.metadata_status_offline)).append(newline)
                    .append(getString(com.ZALRERIA.DJdonal.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(com.ZALRERIA.DJdonal.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(com.ZALRERIA.DJdonal.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(com.ZALRERIA.DJdonal.R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZALRERIA.DJdonal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ZALRERIA.DJdonal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // The pause button shows only when playback is requested and the service plays this
        // playlist. For example, show true while the service plays another playlist still shows
        // play.
        show = show && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {

        // Looked up again on every call, since onStop drops the reference; without a seek bar the
        // method changes nothing.
        seekBar = (SeekBar) findViewById(com.ZALRERIA.DJdonal.R.id.seekbar);
        if (seekBar != null) {
            // The enabled path runs only while the service plays this playlist; otherwise every
            // control resets to the stopped state.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title is set
                    // or it reads "no track", so an error or custom title is not overwritten.
                    if (titleView == null ||
                            currentTitle == null ||
                            currentTitle.equals(getString(com.ZALRERIA.DJdonal.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known, shown as 0 and "0:00"; -1 from getDuration
                    // likewise shows a total of "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setCurrentTimeTotal(TimeFormatter.format(total));
                    } else {
                        setCurrentTimeTotal("0:00");
                    }
                    // The once-a-second poll starts only while playing; progressUpdater keeps
                    // rescheduling itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar s, int progress, boolean byUser) {
                        // User drags move playback only while the service plays this playlist, but
                        // the time label follows the thumb in every case.
                        if (byUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setCurrentTimeTotal("0:00");
                setTrackTitle(getString(com.ZALRERIA.DJdonal.R.string.no_track));
                stopTimeBlink();

                // The list redraws so rows lose any playing marker.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The title is recorded even when no view exists yet, so it can be saved and compared
        // later.
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.ZALRERIA.DJdonal.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeTotal(String timeTotalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.ZALRERIA.DJdonal.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeTotalText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.ZALRERIA.DJdonal.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void stopTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            // The blinker may have left the view hidden, so it is made visible after stopping.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // The field is read on every tick, so once onStop nulls it the chain of polls
                // stops.
                SeekBar seekBar = Audio377533.this.seekBar;
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Reschedules itself every 1000 ms only while playing, so pausing or stopping
                    // ends the poll.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this one are ignored entirely.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ZALRERIA.DJdonal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.STATE");
                intent.getIntExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a name that is not a State constant makes
                // valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.ZALRERIA.DJdonal.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked, unless it already reads "no track".
                        if (currentTitle != null && !currentTitle.equals(getString(com.ZALRERIA.DJdonal.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row markers follow the new state.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZALRERIA.DJdonal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.ZALRERIA.DJdonal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ZALRERIA.DJdonal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.NOW_PLAYING_TEXT");
                // An empty title becomes "no track". A real title arriving while the service is
                // stopped blanks the current one instead, unless that already reads "no track".
                if (title == null || title.length() == 0) {
                    title = getString(com.ZALRERIA.DJdonal.R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        currentTitle != null &&
                        !currentTitle.equals(getString(com.ZALRERIA.DJdonal.R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.ZALRERIA.DJdonal.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ZALRERIA.DJdonal.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.ERROR_MESSAGE");
                // The error text replaces the track title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void applyThemeColors(int color) {

        // -1 resolves the accent from the toolbar theme; without that theme attribute, accentColor
        // keeps its previous value.
        if (color == -1) {
            int themeAttr = ThemeUtils.getResourceIdFromAttr(this, com.ZALRERIA.DJdonal.R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.toControlColor(ThemeUtils.resolveThemeColor(this, themeAttr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The tint starts as the accent and is recomputed from the theme when the attribute
        // exists; it colours only the shuffle and repeat indicators.
        tintColor = accentColor;
        int themeAttr = ThemeUtils.getResourceIdFromAttr(this, com.ZALRERIA.DJdonal.R.attr.toolbar_theme);
        if (themeAttr != 0) {
            tintColor = ThemeUtils.toIndicatorColor(ThemeUtils.resolveThemeColor(this, themeAttr), accentColor);
        }

        ImageView view = (ImageView) findViewById(com.ZALRERIA.DJdonal.R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.ZALRERIA.DJdonal.R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(com.ZALRERIA.DJdonal.R.id.track_title);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
        txt = (TextView) findViewById(com.ZALRERIA.DJdonal.R.id.time_current);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(com.ZALRERIA.DJdonal.R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.ZALRERIA.DJdonal.R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.ZALRERIA.DJdonal.R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.ZALRERIA.DJdonal.R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(com.ZALRERIA.DJdonal.R.id.time_total);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The playlist cursor moves even when the service is not available, so the row is
            // marked.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter, so nothing plays for an index the adapter cannot
        // resolve.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra(KEY_TRACK_INDEX, index);
            startService(playIntent);

            // Cleared so the next title update finds the view again.
            titleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio377533_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = PLAYLIST_ARRAY;
        playlistExpander.mode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.category = getClass().getName();
        // The manager receives an empty playlist carrying the stored modes through its static
        // holder before the service starts, so it can expand into it.
        Audio377533_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILES_RES_ID",
                com.ZALRERIA.DJdonal.R.array.Audio377533_track_files);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.TITLES_RES_ID",
                com.ZALRERIA.DJdonal.R.array.Audio377533_track_titles);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ZALRERIA.DJdonal.R.array.Audio377533_track_descriptions);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ZALRERIA.DJdonal.R.array.Audio377533_track_types);
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves to PLAYLIST_FILENAME after expanding and reports PLAYLIST_EXPANDED, or
        // ERROR with ERROR_EXPANDING.
        intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until the receiver gets EXPANDED or ERROR_EXPANDING, or until onStop.
        showRefreshAction();
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode
            // constant makes valueOf throw. The result is null only when no preferences object is
            // returned.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rules as the repeat mode, defaulting to SEQUENTIAL.
            String s =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        return mode;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only handed the new playlist, so the list keeps
        // its layout manager and scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.ZALRERIA.DJdonal.R.layout.audio_list_row_audio377533));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // The explicit index is consumed even when it does not play, so a service busy
                // elsewhere drops the request.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
                // autoPlayPending is cleared once the service is connected, whether or not a track
                // started.
                autoPlayPending = false;
            }
        }
    }

    private void showRefreshAction() {
        boolean start = true;

        // If the menu exists, the spinner expands now; otherwise startProgressWhenReady defers it
        // to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }

        startProgressWhenReady = start;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        if (state != null) {
            // Only MEDIA_MOUNTED counts; a read-only mount counts as not mounted.
            mounted = state.equals(Environment.MEDIA_MOUNTED);
        }

        return mounted;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Central guard used by the controls and receivers: true only with a bound service whose
        // playlist matches this activity's.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // The cache service maps the name to a path; without the service, or with an empty name,
        // the file counts as unavailable.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        String name = null;
        switch (ringtoneType) {
            // Only the three RingtoneManager types are valid; callers pass only the types mapped
            // from the three request codes.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.ZALRERIA.DJdonal.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.ZALRERIA.DJdonal.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.ZALRERIA.DJdonal.R.string.alarm_sound;
                break;
        }
        name = getString(resId);

        return name;
    }

    private void setRingtone(int index, int ringtoneType) {

        // Checks run in order: mounted storage, a playlist, a valid index, a non-live item, then
        // telephony for ringtones only. Each failure shows its own toast and the service is not
        // started.
        if (isExternalStorageMounted()) {
            Playlist thisPlaylist = playlist;
            if (thisPlaylist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(com.ZALRERIA.DJdonal.R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    com.ZALRERIA.DJdonal.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder for asset
                            // paths, and the sound type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ZALRERIA.DJdonal.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ZALRERIA.DJdonal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ZALRERIA.DJdonal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.ZALRERIA.DJdonal.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.ZALRERIA.DJdonal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(com.ZALRERIA.DJdonal.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 the app can always write settings; from API 23 on the user grants it in
        // system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void requestWriteSettings(final int type, final int index) {
        // Pending values are set before the dialog so they survive the trip to the settings screen
        // and back to onActivityResult.
        pendingPermission = type;
        pendingIndex = index;

        showConfirmDialog(
                getString(com.ZALRERIA.DJdonal.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean cleanUp = true;

                        switch (which) {
                            // Only OK opens the settings screen for this package and keeps the
                            // pending request; the negative button and cancel clear it.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ZALRERIA.DJdonal"));
                                startActivityForResult(intent,
                                        PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                cleanUp = false;
                                break;
                            default:

                                break;
                        }

                        if (cleanUp) {
                            pendingPermission = -1;
                            pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                // Returning from settings continues to the storage permission step only if writing
                // is now allowed and a request is still pending; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermission != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingPermission, pendingIndex);
                    }
                } else {
                    pendingPermission = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setSoundWithPermission(int permissionRequestCode, int index) {
        boolean doSetRingtone = false;

        // Stored so the rationale dialog can reuse the code and onRequestPermissionsResult can
        // find the index.
        pendingPermission = permissionRequestCode;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, the user confirms first; otherwise
            // the permission is requested directly with the sound type's code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(com.ZALRERIA.DJdonal.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                boolean cleanUp = true;

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio377533.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermission);
                                        cleanUp = false;
                                        break;
                                    default:

                                        break;
                                }

                                if (cleanUp) {
                                    pendingPermission = -1;
                                    pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermission = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            doSetRingtone = true;
        }

        // With the permission already granted, the sound is set at once and the pending request
        // cleared.
        if (doSetRingtone) {
            switch (permissionRequestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermission = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // An empty result array, for example an interrupted request, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // RINGTONE is the default; the other two codes pick notification or alarm.
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    setRingtone(pendingIndex, ringtoneType);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not, and also for codes
        // passed to the superclass.
        pendingPermission = -1;
        pendingIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String describeItem(AudioItem trackItem) {
        String msg = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year go in parentheses after the title, separated by commas.
                // For example "Song", album "LP" and year "1999" give "Song (LP, 1999)". A linked
                // item adds a space and its uri.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                msg = title;
                if (trackItem.hasLink()) {
                    if (title.length() > 0) {
                        msg += " ";
                    }
                    msg += trackItem.uri;
                }
            } else {
                // An item without a title is described by its uri alone, or by empty text when
                // that is empty too.
                String link = trackItem.uri;
                if (link != null && link.length() > 0) {
                    msg = trackItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to text, even when the description is
        // empty.
        msg = getString(com.ZALRERIA.DJdonal.R.string.listening_to, msg);
        return msg;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // The static sync runs before the comparisons below. At both call sites the
                // playlist field already holds newPlaylist, so sameAs compares the service's list
                // with the new one.
                Playlist.syncState();
                boolean useCurrentPlaylist = currentPlaylist.sameAs(playlist);
                if (!useCurrentPlaylist) {
                    // A service list that matches neither is left untouched, and nothing is handed
                    // to the service.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // The service's current item is looked up in the new list when its index is -1
                    // or no longer points at that item, first by item and then by uri; -1 means
                    // not found.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found keeps the new list's own cursor.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's player state, so row markers stay right.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needHideRefreshAction = false;
            boolean setPlaylist;
            if ("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service is bound
                // and either has no playlist or one matching the old activity playlist.
                setPlaylist =
                        !((audioService == null) ||
                                (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().matches(playlist)));
                // The stored shuffle and repeat modes overwrite whatever the loaded playlist
                // carried.
                Playlist.RepeatMode loopingMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio377533_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loopingMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved back at once, which resets its stored
                    // age.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();

                    // A service paused on this playlist gets the time blink back.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, or it was too old, so the playlist is rebuilt from
                // resources.
                expandPlaylist();
            } else if ("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                setPlaylist =
                        !((audioService == null) ||
                                (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode loopingMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio377533_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loopingMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden after any expansion broadcast, even when no playlist came
                // back.
                needHideRefreshAction = true;
            } else if ("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.ZALRERIA.DJdonal.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING hides the
                    // spinner, and an unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            needHideRefreshAction = true;
                            break;
                        default:
                            break;
                    }
                }

            }
            if (needHideRefreshAction) {
                hideRefreshAction();
            }
        }
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio377533 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist thisPlaylist = activity.playlist;
            boolean itemChanged = false;

            // Each item's cache record is checked against the storage: a downloaded flag whose
            // file is missing or unreachable is cleared, and a DOWNLOADED state without the flag
            // either gets the flag or falls back to NONE.
            if (thisPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtil.isStorageAvailable();
                boolean wifiAvailable = NetworkUtil.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item stands in, so no item here
                    // counts as playing.
                    AudioItem itemPlaying = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            boolean isPlaying = item.matches(itemPlaying);
                            if (activity.cacheService.hasItem(link)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(link);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(link, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(link, true);
                                    } else {
                                        activity.cacheService.setItemState(link, CacheItem.State.NONE);
                                    }

                                    itemChanged = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued downloads start only on wifi and only for non-live
                                // downloadable items. A PLAYING or STREAMING record whose item is
                                // not the one playing becomes STOPPED.
                                if (wifiAvailable && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING ||
                                        state == CacheItem.State.STREAMING) &&
                                        (!playlistPlaying || !isPlaying)) {
                                    activity.cacheService.setItemState(link, CacheItem.State.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistPlaying && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemState(
                                            link,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.State.STREAMING :
                                                    CacheItem.State.PLAYING);
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(
                                            link,
                                            CacheItem.State.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; continue skips items
                    // whose record already agrees with the storage.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            if (activity.cacheService.hasItem(link)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(link);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(link, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(link, true);
                                    } else {
                                        activity.cacheService.setItemState(link, CacheItem.State.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return itemChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            boolean itemChanged = result;
            // A cancelled task leaves the list alone; otherwise the list redraws only when a
            // record changed.
            if (!isCancelled()) {
                if (itemChanged) {

                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String promptText) {
        // The mode goes to the service, the playlist, the indicator and the preferences. The
        // stored value is what getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (promptText != null && promptText.length() > 0) {
            showToast(promptText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        // The fallback chain, the playlist, then the service, then SEQUENTIAL, applies only when
        // loadShuffleMode returns null, which happens only without a preferences object.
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        // Same order as getShuffleMode, ending with OFF.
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

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(com.ZALRERIA.DJdonal.R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // OFF and ALL_TRACKS share the plain repeat icon and differ only in colour: tint for
            // OFF, accent for ALL_TRACKS. ONE_TRACK uses its own icon in accent.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(com.ZALRERIA.DJdonal.R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(com.ZALRERIA.DJdonal.R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(com.ZALRERIA.DJdonal.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, com.ZALRERIA.DJdonal.R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.ZALRERIA.DJdonal.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String promptText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the activity's playlist at once; switching back only
            // changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's list is shuffled unless hasSameOrder reports it already in the
            // activity list's order; with no activity playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (promptText != null && promptText.length() > 0) {
            showToast(promptText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(com.ZALRERIA.DJdonal.R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                // SHUFFLE keeps the current icon and uses the accent colour; SEQUENTIAL uses the
                // shuffle icon in tint.
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(com.ZALRERIA.DJdonal.R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.ZALRERIA.DJdonal.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

}
