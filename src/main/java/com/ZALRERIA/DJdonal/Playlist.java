/*
 * Models a playlist as a list of AudioItems plus a current index and an order array that maps play
 * positions to list indices while shuffling. previous and next step through play positions and
 * translate them back with playPosition and atPlayPosition. PlaylistExpander builds a Playlist
 * from parallel resource arrays and can fetch RSS feeds on a worker thread, putting each feed's
 * episodes in place of the feed entry. PlaylistFile saves a Playlist as JSON in private storage
 * and loads it back, where open must run before read. Both helpers call syncState last, so a
 * Playlist built on one thread is seen whole on another.
 */
package com.ZALRERIA.DJdonal;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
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
    /**
     * The constructor sets this to name, and PlaylistFile.read sets it from the file.
     */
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
    /**
     * -1 means no current track. A stored value outside the list also reads as -1 through
     * getCurrentIndex.
     */
    int currentTrack = -1;

    /**
     * This is the list passed in, kept by reference and returned by getItems. order is sized from
     * it at construction.
     */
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
        // Starts as the identity order, so a playlist switched to SHUFFLE before shuffle() is
        // called still plays in list order.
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
        // Entries past the end of the shorter array are ignored.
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
        // Compares ids only. A playlist with a null id never matches anything, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    boolean sameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // Tracks are then compared pair by pair with AudioItem.matches, so length and order must
        // agree too.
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
        // The shuffle permutations must also be equal, even when shuffleMode is SEQUENTIAL and
        // order is unused.
        return sameAs(other) && Arrays.equals(order, other.order);
    }

    int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    void setCurrentIndex(int index) {
        currentTrack = index;
    }

    boolean isCurrentIndex(int index) {
        // -1 is excluded, so having no track never counts as being current.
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
            // This is an exact string match, and the first of several equal uris wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds a list index's place in play order by a linear search of order, and in SEQUENTIAL the
     * two are equal. An index not found in order comes back unchanged.
     */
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

    /**
     * This is the inverse of playPosition: while shuffling, position n plays list index order[n].
     */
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
        // With no current track, this starts at the first position. Example with five tracks in
        // SEQUENTIAL order and current 0: the position becomes -1, which turns into 4 under a
        // repeat mode and stays 0 under OFF.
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
            // With no current track, next starts at play position 0, which is order[0] while
            // shuffling.
            currentTrack = atPlayPosition(0);
            return currentTrack;
        }
        // Only automatic advances repeat one track, so a MANUAL next under ONE_TRACK still moves
        // on.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        int position = playPosition(current) + 1;
        // Example with five tracks and current at position 4: position 5 wraps to 0 under
        // ALL_TRACKS, or on a manual next under ONE_TRACK. Under OFF, next returns -1 and leaves
        // currentTrack as it is.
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
        // Collections.shuffle uses its default random source, so each call draws a fresh
        // permutation.
        Collections.shuffle(shuffled);
        int current = getCurrentIndex();
        if (current != -1) {
            // Integer.valueOf makes remove drop the value current rather than the element at index
            // current. The value is then put in front, so the playing track holds play position 0.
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
        /**
         * Tags in this namespace are read only for the channel author, and all other tags in it
         * are skipped.
         */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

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

        /**
         * Collects entries in order from fromResources and expand. build copies this list, so
         * later additions leave a built playlist unchanged.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Set only when expand ends without a cancel or a feed error. It is volatile so a thread
         * polling getPlaylist sees the finished result.
         */
        private volatile Playlist expanded;
        /**
         * These flags are volatile because expand runs on a worker while isPending, isRunning and
         * cancel are called from other threads.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        /**
         * The feed being fetched, so that cancel() can close it.
         */
        private volatile HttpURLConnection connection;

        /**
         * id and name stay null here, so build gives a playlist with null id and name unless they
         * are set afterwards.
         */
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
            // Makes one track per entry of files. Titles or descriptions shorter than files leave
            // the remaining tracks with empty text.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                        i < descriptions.length ? descriptions[i] : "", AudioItem.Type.fromName(trackTypes[i])));
            }
        }

        Playlist build() {
            // id falls back to name, so a playlist built without an id still matches others with
            // the same name.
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
            // syncState is called last, so a thread that later enters it sees every field set
            // above.
            syncState();
            return playlist;
        }

        /**
         * Fetches each feed among the entries and builds the playlist; getPlaylist() gives it, or
         * null when a feed could not be read or the expansion was cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // running is set first, so isPending turns false as soon as expand starts.
            running = true;
            try {
                boolean firstFeed = true;
                // cancelled is checked between entries. A run that is not cancelled keeps list
                // order, with each feed's episodes in its entry's place.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.Type type = AudioItem.Type.fromName(trackTypes[i]);
                    if (type == AudioItem.Type.FEED) {
                        addFeed(files[i], firstFeed);
                        // Only the first feed may fill the expander's album, artist, artwork and
                        // description.
                        firstFeed = false;
                    } else {
                        tracks.add(new AudioItem(title, files[i], description, type));
                    }
                }
                // A cancelled run leaves expanded null, which is how getPlaylist reports the
                // cancel.
                if (!cancelled) {
                    expanded = build();
                }
            } catch (IOException | XmlPullParserException e) {
                // A feed failure is logged instead of thrown, and expanded stays null, so
                // getPlaylist gives null.
                e.printStackTrace();
            } catch (RuntimeException e) {
                // A cancel that closes the connection while it opens can make it throw anything.
                if (!cancelled) {
                    throw e;
                }
            } finally {
                // done is set on every exit, so isPending stays false after any end, even an
                // exception.
                running = false;
                done = true;
            }
            return this;
        }

        /**
         * Fetches the RSS feed at url and adds each item that has an enclosure as a REMOTE track.
         * The first feed's channel fills the playlist details that are still empty.
         */
        private void addFeed(String url, boolean firstFeed) throws IOException, XmlPullParserException {
            // openConnection does not send anything yet. Publishing the connection before the
            // first network call lets cancel() disconnect it.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            this.connection = connection;
            try {
                // This check comes after publishing, so a cancel that arrives around here is
                // caught either by this test or by cancel disconnecting the published connection.
                if (cancelled) {
                    return;
                }
                // getResponseCode sends the request, and any status other than 200 aborts the
                // whole expansion through an IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the encoding from the document.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = "";
                String channelDescription = "";
                String channelAuthor = "";
                String imageUrl = "";
                List<AudioItem> episodes = new ArrayList<>();
                AudioItem episode = null;
                boolean inImage = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String tag = parser.getName();
                    boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                    if (event == XmlPullParser.START_TAG) {
                        if (itunes) {
                            // episode == null limits this to the channel's author; an itunes
                            // author inside an item is skipped.
                            if ("author".equals(tag) && episode == null) {
                                channelAuthor = parser.nextText();
                            }
                        } else if ("item".equals(tag)) {
                            // Each item starts a blank REMOTE episode that the following tags fill
                            // in. episode stays non-null until the item's end tag.
                            episode = new AudioItem("", "", "", AudioItem.Type.REMOTE);
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if ("url".equals(tag) && inImage && episode == null) {
                            imageUrl = parser.nextText();
                        } else if ("enclosure".equals(tag) && episode != null) {
                            // The episode's audio address is the enclosure's url attribute. An
                            // enclosure without one leaves uri empty.
                            String enclosure = parser.getAttributeValue(null, "url");
                            episode.uri = enclosure != null ? enclosure : "";
                        } else if ("title".equals(tag) && !inImage) {
                            if (episode != null) {
                                episode.title = parser.nextText();
                            } else {
                                channelTitle = parser.nextText();
                            }
                        } else if ("description".equals(tag) && !inImage) {
                            if (episode != null) {
                                episode.description = parser.nextText();
                            } else {
                                channelDescription = parser.nextText();
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && !itunes) {
                        if ("item".equals(tag)) {
                            // Items without an enclosure url are dropped, so every added episode
                            // has a non-empty uri.
                            if (!episode.uri.isEmpty()) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    }
                }
                // Album and artist are set only after parsing ends, because the channel's title
                // and author may come after its items.
                for (AudioItem item : episodes) {
                    item.album = channelTitle;
                    item.artist = channelAuthor;
                }
                tracks.addAll(episodes);
                // Fields already set on the expander are kept, and only empty ones take the
                // channel's values.
                if (firstFeed) {
                    album = album.isEmpty() ? channelTitle : album;
                    artist = artist.isEmpty() ? channelAuthor : artist;
                    artwork = artwork.isEmpty() ? imageUrl : artwork;
                    description = description.isEmpty() ? channelDescription : description;
                }
            } finally {
                // disconnect runs on every exit, including a cancel or an error. Clearing the
                // field stops a later cancel() from closing a finished fetch.
                connection.disconnect();
                this.connection = null;
            }
        }

        Playlist getPlaylist() {
            return expanded;
        }

        /**
         * May be called from another thread: a running fetch is cut off by closing its connection.
         */
        void cancel() {
            cancelled = true;
            // The field is read once into a local, because the worker may clear it between the
            // null check and the disconnect.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // Pending means expand has not started and no cancel has come.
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

        /**
         * This is volatile so a cancel set from another thread is seen by the read loop in open.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * open fills this from the file, and save fills it with the current time in milliseconds.
         */
        long timestamp;

        private enum State {
            PENDING, RUNNING, DONE, FAILED
        }

        /**
         * This is volatile so isRunning, isFailed and isPending can be polled from other threads.
         */
        private volatile State state = State.PENDING;
        /**
         * What open read.
         */
        private JSONObject json;
        private final Playlist playlist;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is none, IOException
         * when it is not a saved playlist. Returns early when cancelMode turns to CANCEL.
         */
        void open(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // The file is read as UTF-8, matching the bytes that save writes.
                try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                    char[] buffer = new char[4096];
                    int count;
                    // Cancel is checked between reads of up to 4096 chars, so reading stops within
                    // one buffer of a cancel.
                    while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                }
                // A cancelled open skips parsing, leaving json and timestamp as they were, and
                // still ends in state DONE.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors are rethrown as IOException so callers handle one exception type.
                // FAILED is set first so anyone polling sees the failure.
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /**
         * The playlist in the file that open read.
         */
        Playlist read(Context context) throws IOException {
            try {
                // This relies on json having been set by an earlier open. Every track field is
                // required, so a file missing any of them fails with IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("uri"),
                            track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.getString("album");
                    item.artist = track.getString("artist");
                    item.year = track.getString("year");
                    items.add(item);
                }
                // id, name, folder and category are optional and become null when absent. The
                // remaining playlist fields are required.
                Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
                // This overwrites the folder the constructor copied from name, so a file without
                // folder gives null.
                playlist.folder = json.optString("folder", null);
                playlist.category = json.optString("category", null);
                playlist.album = json.getString("album");
                playlist.description = json.getString("description");
                playlist.artist = json.getString("artist");
                playlist.artwork = json.getString("artwork");
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.playMode = PlaybackMode.valueOf(json.getString("playMode"));
                playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
                // currentTrack is restored as saved, even out of range, and getCurrentIndex then
                // reads such a value as -1.
                playlist.currentTrack = json.getInt("currentTrack");
                syncState();
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // The timestamp is taken before writing and is stored both in the file and in this
                // object.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.getItems()) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("uri", item.uri)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("type", item.type.name()));
                }
                // JSONObject.put drops keys whose value is null, so a null id, name, folder or
                // category is left out, and read's optString turns it back into null.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("category", playlist.category)
                        .put("album", playlist.album)
                        .put("description", playlist.description)
                        .put("artist", playlist.artist)
                        .put("artwork", playlist.artwork)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("playMode", playlist.playMode.name())
                        .put("playerState", playlist.playerState.name())
                        .put("currentTrack", playlist.currentTrack)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name with the new JSON.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write " + filename, e);
            }
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
