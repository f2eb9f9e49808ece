/*
 * Tests Audio377543_PlaylistManager through its intents and local broadcasts: listen() registers a
 * receiver for the five broadcast actions, and send() starts the manager and waits for a broadcast
 * other than EXPANDED, returning the last one received. expand() gives the manager a current
 * playlist and asks it to expand from the screen's resource arrays and save the result to FILE;
 * load() reads that file back. describe() flattens a playlist and its items into text, so whole
 * playlists can be compared as one string. The tones manager's expansion and PlaylistExpander's
 * cancel, both before and during a fetch, are also driven directly.
 */
package com.ZALRERIA.DJdonal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Expanding, saving and loading playlists through Audio377543's manager; expanding through
 * Audio377533's too.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Actions are built from PREFIX; EXTRA carries no screen name and is used for both managers'
     * extras.
     */
    private static final String PREFIX = "com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = "com.ZALRERIA.DJdonal.PlaylistManager.extra.";
    /**
     * The saved-file name that expand(), load() and the file-level tests all share.
     */
    private static final String FILE = "Audio377543_playlist.json";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver with every matching broadcast; send() clears it first, so an old
     * reply cannot end its wait.
     */
    private final List<Intent> received = new ArrayList<>();
    private Host host;

    @Before
    public void listen() {
        // A fresh Host for each test, made before the receiver is registered.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : "PLAYLIST_EXPANDED PLAYLIST_SAVED PLAYLIST_LOADED PLAYLIST_NOT_LOADED ERROR".split(" ")) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Sends the intent to the manager; returns its last broadcast (EXPANDED has more after it). */
    private Intent send(Intent intent) {
        received.clear();
        context.startService(intent.setClass(context, Audio377543_PlaylistManager.class));
        // A save or an error follows EXPANDED, so waiting past it returns the final outcome of the
        // request.
        assertTrue(host.runUntil(() -> !received.isEmpty() && !last().getAction().endsWith("EXPANDED")));
        return last();
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    private Intent expand() {
        // The manager expands into the playlist set here, which has only its name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = "Audio377543/playlist_1";
        Audio377543_PlaylistManager.setCurrentPlaylist(builder.build());
        return send(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio377543_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio377543_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio377543_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio377543_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** A LOAD with the default one-day age limit. */
    private Intent load() {
        return send(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
    }

    private static String describe(Playlist p) {
        // String.join writes a null field as "null", which is why the category shows "null" in the
        // expected text; enums and numbers are turned into strings with "" +.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.folder, p.category, p.album,
                p.description, p.artist, p.artwork, "" + p.repeatMode, "" + p.shuffleMode, "" + p.playMode,
                "" + p.playerState, "" + p.currentTrack));
        for (AudioItem i : p.getItems()) {
            s.append("\n").append(String.join("|", i.title, i.uri, i.album, i.artist, i.year, i.description,
                    "" + i.type));
        }
        return s.toString();
    }

    @Test
    public void expandPutsFeedEpisodesInPlaceAndSavesThem() throws Exception {
        ContentServer server = Host.contentServer(new File("stubs/content"));
        try {
            // Saving is the last step because SAVE_AFTER_EXPANDING is set; the server can stop
            // once the reply is in.
            assertEquals(BROADCAST + "PLAYLIST_SAVED", expand().getAction());
        } finally {
            server.stop();
        }
        // The first broadcast of the same request is EXPANDED.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        Playlist expanded = Audio377543_PlaylistManager.getCurrentPlaylist();
        String name = "Audio377543/playlist_1|";
        String at = "|http://localhost:8377/";
        // id, name and folder all take the playlist's name; album, artist, description and artwork
        // come from the feed; the modes start at OFF, SEQUENTIAL, STREAM and Stopped, with no
        // current track (-1); feed episodes are REMOTE with an empty year, and the stream is LIVE
        // with blank album and artist.
        assertEquals(name + name + name + "null|Tone Talk|Short talks in pure tones.|Tone Talk" + at
                + "cover.png|OFF|SEQUENTIAL|STREAM|Stopped|-1"
                + "\nEpisode 2" + at + "episode2.mp3|Tone Talk|Tone Talk||A 392 Hz tone.|REMOTE"
                + "\nEpisode 1" + at + "episode1.mp3|Tone Talk|Tone Talk||A 330 Hz tone.|REMOTE"
                + "\nTone Radio" + at + "stream||||Tones, live around the clock.|LIVE", describe(expanded));

        // Every field changed here differs from its expanded value, so the round trip below shows
        // that each one is saved and loaded.
        expanded.category = "screen";
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.playerState = AudioService.State.Paused;
        expanded.currentTrack = 1;
        expanded.getItem(2).year = "2024";
        assertEquals(BROADCAST + "PLAYLIST_SAVED",
                send(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)).getAction());
        // Clearing the current playlist makes the compared playlist come from the file, not from
        // memory.
        Audio377543_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", load().getAction());
        assertEquals(describe(expanded), describe(Audio377543_PlaylistManager.getCurrentPlaylist()));
    }

    /** The player holds each list as it was before expanding; the expanded list takes its place. */
    @Test
    public void managersGiveThePlayerTheExpandedList() throws Exception {
        AudioService player = host.service(AudioService.class);
        // The player holds an unexpanded list with the same id and name as the one the manager
        // will expand.
        player.setPlaylist(new Playlist.PlaylistExpander("Audio377543/playlist_1", "Audio377543/playlist_1").build());
        ContentServer server = Host.contentServer(new File("stubs/content"));
        try {
            expand();
        } finally {
            server.stop();
        }
        // The player ends up holding the very object the manager expanded, not a copy.
        assertSame(Audio377543_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());

        Playlist.PlaylistExpander tones = new Playlist.PlaylistExpander("Audio377533/playlist_0", "Audio377533/playlist_0");
        Audio377533_PlaylistManager.setCurrentPlaylist(tones.build());
        player.setPlaylist(tones.build());
        // The tones manager is sent no FILENAME; the test then waits for the player's list to
        // reach three items.
        context.startService(new Intent("com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.action.EXPAND", null, context,
                Audio377533_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio377533_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio377533_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio377533_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio377533_track_types));
        assertTrue(host.runUntil(() -> player.getPlaylist().size() == 3));
        assertEquals("Tone A", player.getPlaylist().getItem(0).title);
    }

    @Test
    public void loadTellsWhyNoPlaylistCameBack() throws Exception {
        // Saves a minimal playlist so the file holds valid JSON that can be edited below.
        new Playlist.PlaylistFile(new Playlist.PlaylistExpander("id", "name").build()).save(context, FILE);
        Path path = context.getFileStreamPath(FILE).toPath();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(path), UTF_8));
        long now = System.currentTimeMillis();
        // Saved 25 hours ago, stamped an hour ahead, not JSON, no file.
        String[] files = {saved.put("timestamp", now - 90000000).toString(),
                saved.put("timestamp", now + 3600000).toString(), "garbage", null};
        String[] statuses = {"STALE", "STALE", "ERROR_LOADING", "NOT_FOUND"};
        for (int i = 0; i < files.length; i++) {
            // null stands for the case with no file at all.
            if (files[i] == null) {
                Files.delete(path);
            } else {
                Files.write(path, files[i].getBytes(UTF_8));
            }
            Intent reply = load();
            assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", reply.getAction());
            assertEquals(statuses[i], reply.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandReportsUnreadableFeed() throws Exception {
        File folder = temp.newFolder();
        for (File file : new File("stubs/content").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        File feed = new File(folder, "feed.xml");
        // A truncated feed that cannot be parsed.
        Files.write(feed.toPath(), "<rss><channel><item><title>Episode".getBytes(UTF_8));
        ContentServer server = Host.contentServer(folder);
        try {
            for (int i = 0; i < 2; i++) {
                Intent reply = expand();
                // Both failures, unparsable and missing, report the same status.
                assertEquals(BROADCAST + "ERROR", reply.getAction());
                assertEquals("ERROR_EXPANDING", reply.getStringExtra(EXTRA + "STATUS"));
                // Then a missing feed: HTTP 404.
                feed.delete();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelStopsExpansionBeforeAndDuringAFetch() throws Exception {
        // One one-element array serves as files, titles and descriptions.
        String[] one = {"x"};
        Playlist.PlaylistExpander before = new Playlist.PlaylistExpander("id", "name");
        before.cancel();
        // An expander cancelled before it starts still returns from expand(), with no playlist.
        assertNull(before.expand(one, one, one, new String[] {"live"}).getPlaylist());
        assertTrue(before.isCancelled());

        // Port 0 takes any free port, and the socket listens on loopback only; it accepts
        // connections but never replies.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Playlist.PlaylistExpander during = new Playlist.PlaylistExpander("id", "name");
            String[] feed = {"http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml"};
            Thread worker = new Thread(() -> during.expand(feed, one, one, new String[] {"feed"}));
            worker.start();
            try (Socket client = silent.accept()) {
                // The request came: the fetch waits for a reply that never comes.
                client.getInputStream().read();
                assertTrue(during.isRunning());
                during.cancel();
                // The JDK's HttpURLConnection (not Android's) retries a GET once on a new
                // connection when the first is cut off while it waits: close that one.
                silent.setSoTimeout(100);
                // Connections are accepted and closed every 100 ms, up to 50 times, about five
                // seconds in all, until the worker ends.
                for (int i = 0; i < 50 && worker.isAlive(); i++) {
                    try {
                        silent.accept().close();
                    } catch (SocketTimeoutException e) {
                        // none yet
                    }
                }
                // The worker gets one more second to finish before the test asserts that it has
                // ended.
                worker.join(1000);
                assertFalse(worker.isAlive());
            }
            // A fetch cancelled mid-way leaves no playlist behind.
            assertNull(during.getPlaylist());
            assertTrue(during.isCancelled());
        }
    }
}
