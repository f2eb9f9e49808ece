package com.ZALRERIA.DJdonal;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with its current track and its repeat and shuffle modes. Asset
 * tracks lie in the asset folder named by folder. Shuffling changes the play order, not the
 * order the list shows.
 */
public class Playlist {

    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's prev or next; AUTOMATIC is the end of a track.
     */
    enum AdvanceSource {
        MANUAL, AUTOMATIC
    }

    String id;
    String name;
    String folder;
    /**
     * The class name of the screen that owns the playlist.
     */
    String category;
    String album = "";
    String description = "";
    String artist = "";
    String artwork = "";
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    PlaybackMode playMode = PlaybackMode.STREAM;
    AudioService.State playerState = AudioService.State.Stopped;
    int currentTrack = -1;

    private final List<AudioItem> items;
    /**
     * The play order while shuffling: order[n] is the index of the n-th track to play.
     */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Playlists pass from the managers' worker threads to the main thread; a thread that built
     * one and a thread that reads it both pass through here, so the reader sees it whole.
     */
    static synchronized void syncState() {
    }

    /**
     * True when an entry of the track arrays is a feed, which must be fetched to become tracks.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /**
     * The same playlist, whatever its tracks now: null-safe.
     */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    boolean sameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        return sameAs(other) && Arrays.equals(order, other.order);
    }

    int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    void setCurrentIndex(int index) {
        currentTrack = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private int playPosition(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int n = 0; n < order.length; n++) {
                if (order[n] == index) {
                    return n;
                }
            }
        }
        return index;
    }

    private int atPlayPosition(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first track it wraps to the last, unless repeat is OFF, where it stays. -1 when empty.
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int current = getCurrentIndex();
        int position = current == -1 ? 0 : playPosition(current) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentTrack = atPlayPosition(position);
        return currentTrack;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track,
     * ONE_TRACK stays on it. After the last track ALL_TRACKS and ONE_TRACK wrap to the first;
     * OFF returns -1 and leaves the current track as it is.
     */
    int next(AdvanceSource source) {
        if (items.isEmpty()) {
            return -1;
        }
        int current = getCurrentIndex();
        if (current == -1) {
            currentTrack = atPlayPosition(0);
            return currentTrack;
        }
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        int position = playPosition(current) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentTrack = atPlayPosition(position);
        return currentTrack;
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        int current = getCurrentIndex();
        if (current != -1) {
            shuffled.remove(Integer.valueOf(current));
            shuffled.add(0, current);
        }
        for (int n = 0; n < order.length; n++) {
            order[n] = shuffled.get(n);
        }
    }

    List<AudioItem> getItems() {
        return items;
    }

    /**
     * Builds a playlist from the track arrays. build() takes the entries as they are; expand()
     * also fetches each feed and puts its episodes in its place.
     */
    static class PlaylistExpander {
        String id;
        String name;
        ExpandMode mode = ExpandMode.AUTOMATIC;
        String category;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        PlaybackMode playMode = PlaybackMode.STREAM;
        int currentTrack = -1;
        String album = "";
        String description = "";
        String artist = "";
        String artwork = "";

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile Playlist expanded;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes the tracks from the four arrays, entry by entry.
         */
        PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                       int trackTypesRes) {
            Resources resources = context.getResources();
            addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                        i < descriptions.length ? descriptions[i] : "", AudioItem.Type.fromName(trackTypes[i])));
            }
        }

        Playlist build() {
            Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<>(tracks));
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.playMode = playMode;
            playlist.currentTrack = currentTrack;
            playlist.album = album;
            playlist.description = description;
            playlist.artist = artist;
            playlist.artwork = artwork;
            syncState();
            return playlist;
        }

        /**
         * Fetches each feed among the entries and builds the playlist; getPlaylist() gives it, or
         * null when a feed could not be read or the expansion was cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            throw new UnsupportedOperationException("issue 3");
        }

        Playlist getPlaylist() {
            return expanded;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !running && !done && !cancelled;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON in internal storage and reads it back. timestamp is the time the
     * file was saved.
     */
    static class PlaylistFile {

        enum CancelMode {
            NONE, CANCEL
        }

        volatile CancelMode cancelMode = CancelMode.NONE;
        long timestamp;

        private final Playlist playlist;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is none.
         */
        void open(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("issue 3");
        }

        /**
         * The playlist in the file that open read.
         */
        Playlist read(Context context) throws IOException {
            throw new UnsupportedOperationException("issue 3");
        }

        void save(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("issue 3");
        }

        boolean isCancelled() {
            throw new UnsupportedOperationException("issue 3");
        }

        boolean isFailed() {
            throw new UnsupportedOperationException("issue 3");
        }

        boolean isPending() {
            throw new UnsupportedOperationException("issue 3");
        }

        boolean isRunning() {
            throw new UnsupportedOperationException("issue 3");
        }
    }
}
