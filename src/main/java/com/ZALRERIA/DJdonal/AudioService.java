package com.ZALRERIA.DJdonal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer, bound by the screens and started with their actions.
 */
public class AudioService extends Service {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Where the next track that is prepared starts, in milliseconds.
     */
    int resumePosition;

    static void onPlaylistLoaded(Playlist playlist) {
        throw new UnsupportedOperationException("issue 4");
    }

    static void onPlaylistExpanded(Playlist playlist) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    void setAutoResume(boolean autoResume) {
        throw new UnsupportedOperationException("issue 4");
    }

    State getState() {
        throw new UnsupportedOperationException("issue 4");
    }

    Playlist getPlaylist() {
        throw new UnsupportedOperationException("issue 4");
    }

    void setPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException("issue 4");
    }

    String getPlayAction() {
        throw new UnsupportedOperationException("issue 4");
    }

    String getPauseAction() {
        throw new UnsupportedOperationException("issue 4");
    }

    String getStopAction() {
        throw new UnsupportedOperationException("issue 4");
    }

    String getPrevAction() {
        throw new UnsupportedOperationException("issue 4");
    }

    String getNextAction() {
        throw new UnsupportedOperationException("issue 4");
    }

    boolean isPrepared() {
        throw new UnsupportedOperationException("issue 4");
    }

    boolean isPlaying() {
        throw new UnsupportedOperationException("issue 4");
    }

    boolean isPaused() {
        throw new UnsupportedOperationException("issue 4");
    }

    boolean isStopped() {
        throw new UnsupportedOperationException("issue 4");
    }

    boolean isStreaming() {
        throw new UnsupportedOperationException("issue 4");
    }

    String getNowPlayingText() {
        throw new UnsupportedOperationException("issue 4");
    }

    AudioItem getCurrentItem() {
        throw new UnsupportedOperationException("issue 4");
    }

    int getDuration() {
        throw new UnsupportedOperationException("issue 4");
    }

    int getCurrentPosition() {
        throw new UnsupportedOperationException("issue 4");
    }

    void seekTo(int millisecs) {
        throw new UnsupportedOperationException("issue 4");
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        throw new UnsupportedOperationException("issue 4");
    }

    Playlist.RepeatMode getRepeatMode() {
        throw new UnsupportedOperationException("issue 4");
    }

    Playlist.ShuffleMode getShuffleMode() {
        throw new UnsupportedOperationException("issue 4");
    }
}
