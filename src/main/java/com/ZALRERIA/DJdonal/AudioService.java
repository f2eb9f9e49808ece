/*
 * Plays audio as both a started and a bound service. Screens bind to it to use the getters and
 * setters, and start it with the action strings. onStartCommand sends those actions to play, stop
 * and playOrStop, which ask the Playlist for an index; playTrack then resets the MediaPlayer and
 * prepares it asynchronously. The player's callbacks start the track, move on at its end, or stop
 * on error. Every state change goes through setState, which copies the state into the playlist,
 * broadcasts it and manages the foreground notification.
 */
package com.ZALRERIA.DJdonal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, bound by the screens and started with their actions.
 * Every change of state, track, now-playing text and position is broadcast locally, and a
 * foreground notification names the track while one is prepared or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.ZALRERIA.DJdonal.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ZALRERIA.DJdonal.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ZALRERIA.DJdonal.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ZALRERIA.DJdonal.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ZALRERIA.DJdonal.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.ZALRERIA.DJdonal.extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_service";

    /**
     * The running service, which the playlist managers' loads reach; read and written on the
     * main thread only.
     */
    private static AudioService instance;

    /**
     * Where the next track that is prepared starts, in milliseconds.
     */
    int resumePosition;

    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    /**
     * The state starts as Stopped, and only a PLAY action leaves Stopped, since PREVIOUS and NEXT
     * only move the current track while stopped.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The track the player holds, null while stopped.
     */
    private AudioItem playingItem;
    /**
     * Never null: it starts as "" and stop sets it back to "".
     */
    private String nowPlayingText = "";
    /**
     * True only after PAUSE or setAutoResume(true). play uses it to choose between resuming and
     * restarting.
     */
    private boolean autoResume;
    private int lastStartId;

    /**
     * Hands a playlist the manager loaded from its file to the service, on the main thread.
     * Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /**
     * Same as onPlaylistLoaded, for an expanded playlist; one without tracks changes nothing.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /**
     * On the main thread, a playlist with tracks that matches the service's takes its place,
     * and playback goes on.
     */
    private static void replacePlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Playlist.syncState runs on the main thread before the check, whatever the check
                // decides.
                Playlist.syncState();
                // When no service is running, instance is null and the loaded playlist is dropped.
                // A playlist with no tracks never replaces the current one.
                if (instance != null && playlist.size() > 0 && playlist.matches(instance.playlist)) {
                    instance.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The field is set here and cleared in onDestroy, both on the main thread, which is why
        // replacePlaylist reads it only inside a posted Runnable.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        // The player holds a partial wake lock while playing, so the CPU keeps running with the
        // screen off; this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Notification channels exist only from API 26. On earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        player.release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * START only binds. PLAY plays the track TRACK_INDEX names (the current one without it),
     * PREVIOUS and NEXT move in play order and play the track unless stopped, PAUSE and STOP act
     * on the player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // Without TRACK_INDEX the current index is used, which is -1 when no track is
                // current; play handles -1.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                // Set so that a later PLAY of this same track resumes instead of restarting.
                autoResume = true;
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // playOrStop below stops when the playlist returns -1.
                int index = ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceSource.MANUAL)
                        : playlist.previous();
                if (state == State.Stopped) {
                    // Nothing plays: only the current track moves, and the screens redraw it.
                    setState(State.Stopped);
                } else {
                    playOrStop(index);
                }
            }
        }
        // With START_NOT_STICKY, the system does not restart the service if its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * A tap on play with no current track (-1) starts the first track in play order. The paused
     * track resumes where it was when auto-resume is on; otherwise the track starts afresh.
     */
    private void play(int index) {
        if (index == -1) {
            index = playlist.next(Playlist.AdvanceSource.MANUAL);
        }
        // All four conditions must hold. Example: when a matching playlist is swapped in and the
        // paused track moves from index 2 to 5, setPlaylist points the current index at 5, so PLAY
        // with index 5 still resumes.
        if (state == State.Paused && autoResume && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), playingItem)) {
            player.start();
            setState(State.Playing);
        } else {
            playOrStop(index);
        }
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    /**
     * Opens the track and prepares it; onPrepared starts it at resumePosition.
     */
    private void playTrack(int index) {
        // The current index moves before preparing, so a track that fails to open is still the
        // current one after the stop.
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Any new preparation cancels a pending resume, even of the same track.
        autoResume = false;
        boolean trackChanged = !AudioItem.areSame(item, playingItem);
        playingItem = item;
        // Replaying the same track sends no TRACK_CHANGED.
        if (trackChanged) {
            broadcast(new Intent("com.ZALRERIA.DJdonal.broadcast.TRACK_CHANGED"));
        }
        setNowPlayingText(item.title);
        setState(State.Preparing);
        // reset puts the player back in its idle state, so setDataSource can be called whatever
        // the player held before.
        player.reset();
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder in the app's assets: folder
                // "tracks" with uri "a.mp3" opens "tracks/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // If the track cannot be opened or set as the data source, the service stops and
            // reports the exception's message, and prepareAsync is never reached.
            stopWithError(e.getMessage());
            return;
        }
        // prepareAsync returns at once. onPrepared or onError is called later on the main thread,
        // where the player was created.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A position of 0 skips the seek. The value is cleared after one use, so only the next
        // prepared track starts there.
        if (resumePosition > 0) {
            player.seekTo(resumePosition);
        }
        resumePosition = 0;
        player.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist picks the next one by its repeat and shuffle modes; none
     * (repeat OFF after the last track) stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns -1, playOrStop stops.
        playOrStop(playlist.next(Playlist.AdvanceSource.AUTOMATIC));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // nowPlayingText is read before stop clears it, so the message names the track that
        // failed.
        stopWithError(getString(R.string.unable_to_play, nowPlayingText));
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports the error, so that the screens show the message over the title the
     * stop blanks.
     */
    private void stopWithError(String message) {
        stop();
        broadcast(new Intent("com.ZALRERIA.DJdonal.broadcast.ERROR")
                .putExtra("com.ZALRERIA.DJdonal.extra.ERROR_MESSAGE", message));
    }

    /**
     * The text is cleared without a broadcast: the screens blank a real title on Stopped, and an
     * empty text would turn that blank into no_track.
     */
    private void stop() {
        player.reset();
        playingItem = null;
        autoResume = false;
        nowPlayingText = "";
        setState(State.Stopped);
        // stopSelf(lastStartId) stops the service only if no newer start request has arrived. A
        // screen still bound to the service keeps it alive anyway.
        stopSelf(lastStartId);
    }

    /**
     * Mirrors the state in the playlist, broadcasts it and shows, updates or removes the
     * notification.
     */
    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // The playlist gets a copy of the state, and setPlaylist copies it into a matching
            // replacement.
            playlist.playerState = state;
        }
        broadcast(new Intent("com.ZALRERIA.DJdonal.broadcast.STATE_CHANGED")
                .putExtra("com.ZALRERIA.DJdonal.extra.STATE", state.name())
                .putExtra("com.ZALRERIA.DJdonal.extra.PLAYER_TYPE", 0));
        if (state == State.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
        } else {
            // Calling startForeground again with the same id replaces the notification, so each
            // state change refreshes the title it shows.
            startForeground(R.id.audio_service_notification, buildNotification());
        }
    }

    /**
     * Names the track and opens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        // Without a category, the screen class comes from the part of the playlist id before the
        // first "/": an id of "Audio377543/list" opens com.ZALRERIA.DJdonal.Audio377543.
        String screen = playlist.category != null ? playlist.category
                : "com.ZALRERIA.DJdonal." + playlist.id.split("/")[0];
        // With SINGLE_TOP, if the screen is already on top it receives the intent instead of a new
        // copy being created.
        Intent open = new Intent().setClassName(this, screen)
                .putExtra("AutoPlayTrack", -1)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, with its extras replaced by the latest ones.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void setNowPlayingText(String text) {
        // If the text is unchanged, no broadcast is sent.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            broadcast(new Intent("com.ZALRERIA.DJdonal.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.ZALRERIA.DJdonal.extra.NOW_PLAYING_TEXT", text));
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must name that category
        // to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Off, a PLAY of the paused track starts it afresh; pausing turns it on.
     */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist becomes the service's. One that matches the service's takes over its
     * playback: its current track becomes the playing one (when it holds it) and it takes the
     * state. Any other playlist stops the playback first.
     */
    void setPlaylist(Playlist playlist) {
        // A null playlist never takes the first branch, so it stops any playback.
        if (playlist != null && playlist.matches(this.playlist)) {
            if (playingItem != null) {
                // If indexOf returns -1, the playing track is absent and the new playlist keeps
                // its own current index.
                int index = playlist.indexOf(playingItem);
                if (index != -1) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playerState = state;
        } else if (state != State.Stopped) {
            // stop runs while this.playlist is still the old one, so the Stopped state goes into
            // the old playlist, not the new one.
            stop();
        }
        this.playlist = playlist;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Playing or paused: the player holds a prepared track.
     */
    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track the player holds is a live stream.
     */
    boolean isStreaming() {
        // LIVE is the only type that counts. playingItem is null while stopped, which gives false.
        return playingItem != null && playingItem.type.isLive();
    }

    /**
     * The playing track's title, "" when stopped.
     */
    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The playlist's current track, or null.
     */
    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * In milliseconds; -1 when nothing is prepared.
     */
    int getDuration() {
        // Preparing also gives -1, because the duration is not known until the track is prepared.
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 when nothing is prepared.
     */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Moves the prepared track to the position and broadcasts it.
     */
    void seekTo(int millisecs) {
        if (isPrepared()) {
            // While Preparing or Stopped, the call does nothing and sends no broadcast.
            // resumePosition sets where a track that is about to be prepared starts.
            player.seekTo(millisecs);
            broadcast(new Intent("com.ZALRERIA.DJdonal.broadcast.POSITION_CHANGED")
                    .putExtra("com.ZALRERIA.DJdonal.extra.SEEK_POSITION", millisecs));
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored when there is no playlist. The mode is stored in the playlist, so a
            // replacement playlist brings its own mode.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
