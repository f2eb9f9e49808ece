/*
 * Robolectric tests of AudioCacheService and AudioCacheMap: each test sends action intents, lets
 * Host run the work, and checks the cache's broadcasts, files and item states. setUp starts a
 * content server over stubs/content, makes the service and registers a receiver that records each
 * broadcast. tearDown undoes all three so no test sees another's state. The tests that use shared
 * static state, Player.started and the cache registry, reset it themselves.
 */
package com.ZALRERIA.DJdonal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ZALRERIA.DJdonal.CacheItem.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Served from stubs/content by the server setUp starts, as the byte comparison in the first
     * test shows.
     */
    private static final String EPISODE = "http://localhost:8377/episode1.mp3";
    private static final String EXTRA = "com.ZALRERIA.DJdonal.extra.";

    /**
     * Stands in for the player an AUTOPLAY_INTENT starts.
     */
    public static class Player extends Service {
        /**
         * Static because the system creates the Player, so the test can read the started intent
         * only from here; tests reset it before use.
         */
        static Intent started;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            started = intent;
            return START_NOT_STICKY;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so an action ending in broadcast.DOWNLOADED
            // is recorded as DOWNLOADED.
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private final List<AudioCacheService> services = new ArrayList<>();
    private ContentServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = Host.contentServer(new File("stubs/content"));
        host = new Host();
        service = host.service(AudioCacheService.class);
        services.add(service);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.ZALRERIA.DJdonal.AudioCache.broadcast." + action);
        }
        // An intent matches only if the filter lists every category the intent carries, so
        // CATEGORY_DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: its receivers must not hear the next one.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (AudioCacheService each : services) {
            each.onDestroy();
        }
        server.stop();
    }

    /**
     * Starts the service with the action and uri, then lets host run what that start queued, so
     * immediate effects can be asserted without waiting.
     */
    private void send(String action, String uri) {
        app.startService(new Intent("com.ZALRERIA.DJdonal.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.run();
    }

    @Test
    public void downloadsThenFindsThenDeletesTheEpisode() throws Exception {
        send("DOWNLOAD", EPISODE);
        // runUntil returns whether the condition came true, so asserting it turns a condition that
        // never holds into a test failure.
        assertTrue(host.runUntil(() -> received.contains("DOWNLOADED")));
        File file = new File(service.getItemPath(EPISODE));
        // The file lives directly in the service's cache directory and holds the served bytes
        // unchanged.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/episode1.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        // The exact list also proves that no ERROR or other broadcast came in between.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), received);
        assertEquals(State.DOWNLOADED, service.getCacheItem(EPISODE).state);
        assertTrue(service.isItemReady(EPISODE));
        // A finished download leaves no foreground notification behind.
        assertNull(shadowOf(service).getLastForegroundNotification());

        send("DOWNLOAD", EPISODE);
        // Checked right after send, with no wait: an item already cached is answered while the
        // start is handled.
        assertTrue(received.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        send("DELETE", EPISODE);
        assertTrue(host.runUntil(() -> received.contains("DELETED")));
        assertFalse(file.exists());
        // Deleting keeps the entry but returns it to READY, which isItemReady treats as not ready.
        assertEquals(State.READY, service.getCacheItem(EPISODE).state);
        assertFalse(service.isItemReady(EPISODE));
    }

    @Test
    public void sendsTheAutoplayIntentOnceTheFileIsThere() {
        // Reset first, because the static field keeps its value from earlier tests.
        Player.started = null;
        PendingIntent play = PendingIntent.getService(app, 0, new Intent("play", null, app, Player.class), 0);
        app.startService(new Intent("com.ZALRERIA.DJdonal.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", EPISODE)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // Waits until the PendingIntent has started Player; by then the downloaded file must
        // already exist.
        assertTrue(host.runUntil(() -> Player.started != null));
        assertEquals("play", Player.started.getAction());
        assertTrue(new File(service.getItemPath(EPISODE)).exists());
    }

    @Test
    public void rejectsHtmlAndDoesNothingOffline() {
        String page = "http://localhost:8377/7.html";
        send("DOWNLOAD", page);
        // The rejected page ends in ERROR with an ERROR broadcast, and no file is kept under its
        // path.
        assertTrue(host.runUntil(() -> service.getCacheItem(page).state == State.ERROR));
        assertTrue(received.contains("ERROR"));
        assertFalse(new File(service.getItemPath(page)).exists());

        // With no active network, a DOWNLOAD is dropped: no entry, no broadcast and no
        // notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        received.clear();
        send("DOWNLOAD", EPISODE);
        assertFalse(service.hasItem(EPISODE));
        assertEquals(Arrays.asList(), received);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartialFile() {
        String stream = "http://localhost:8377/stream";
        send("DOWNLOAD", stream);
        File file = new File(service.getItemPath(stream));
        // Waiting for bytes on disk makes sure the cancel hits a running download, not one still
        // queued.
        assertTrue(host.runUntil(() -> file.length() > 0));
        service.cancelDownload(stream);
        assertTrue(host.runUntil(() -> service.getCacheItem(stream).state == State.CANCELLED));
        assertFalse(file.exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        String file = "audio_cache.dat";
        service.selectCache(file);
        send("DOWNLOAD", EPISODE);
        // The service saves on its own once the download is done.
        assertTrue(host.runUntil(() -> received.contains("SAVED")));
        received.clear();
        // A change made while a save is on its way is still unsaved once that save is done.
        service.onStartCommand(new Intent("com.ZALRERIA.DJdonal.AudioCache.action.SAVE_CACHE"), 0, 0);
        Thread.sleep(2);
        // Changes episode2's entry directly, with no download, while the SAVE_CACHE started above
        // may still be running.
        service.setItemProgressState("http://localhost:8377/episode2.mp3", 7, State.QUEUED);
        assertTrue(host.runUntil(() -> received.contains("SAVED")));
        received.clear();
        app.startService(new Intent("com.ZALRERIA.DJdonal.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Asserting SAVED for an ONLY_IF_CHANGED save confirms that the episode2 change still
        // counted as unsaved after the earlier save.
        assertTrue(host.runUntil(() -> received.contains("SAVED")));

        String path = service.getItemPath(EPISODE);
        service.onDestroy();
        // Removing the registered map makes the next service read the saved file, so its LOADED
        // broadcast and its items come from disk.
        AudioCacheService.registerCache(file, null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(other);
        other.selectCache(file);
        assertTrue(host.runUntil(() -> received.contains("LOADED")));
        // Both the finished download and the queued entry with progress 7 survive the round trip,
        // and the episode keeps the same file path.
        assertTrue(other.isItemReady(EPISODE));
        assertEquals(path, other.getItemPath(EPISODE));
        CacheItem queued = other.getCacheItem("http://localhost:8377/episode2.mp3");
        assertEquals(State.QUEUED, queued.state);
        assertEquals(7, queued.progress);
        // The registry is static, so the entry is cleared again for later tests.
        AudioCacheService.registerCache(file, null);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() {
        AudioCacheMap a = new AudioCacheMap(2, null);
        // Registering a map under a.dat makes selectCache use that map, which the test can then
        // inspect directly.
        AudioCacheService.registerCache("a.dat", a);
        service.selectCache("a.dat");
        service.download(EPISODE);
        // The cache is switched while the download runs; completion is still recorded in a, the
        // map selected when the download started, and not in the b.dat cache.
        service.selectCache("b.dat");
        assertTrue(host.runUntil(() -> received.contains("DOWNLOADED")
                && a.isReady(EPISODE)));
        assertFalse(service.hasItem(EPISODE));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Both names are unregistered so that later tests start without them.
        AudioCacheService.registerCache("a.dat", null);
        AudioCacheService.registerCache("b.dat", null);
    }

    @Test
    public void openingAScreenMergesItsOwnCacheFileIntoTheSharedOne() throws Exception {
        AudioCacheMap own = new AudioCacheMap(2, null);
        own.setState(EPISODE, State.QUEUED);
        // The launched screen must merge this file into the shared audio_cache.dat and delete it,
        // as the wait and checks below require.
        own.write(app, "Audio377543_cache.dat");
        host.launch(Audio377543.class);
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("Audio377543_cache.dat").exists()));
        assertEquals(State.QUEUED, service.getCacheItem(EPISODE).state);
        assertTrue(AudioCacheService.findCache("audio_cache.dat").hasItem(EPISODE));
    }

    @Test
    public void mapEvictsTheOldestMergesMissingKeysAndAnswersForMissingOnes() throws Exception {
        List<String> events = new ArrayList<>();
        // The second argument is told of each deleted file with its key and whether deletion
        // succeeded; events records both kinds of event in order.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> events.add("deleted " + key + " " + success));
        map.statusCallback = (key, state) -> events.add(key + " " + state);
        File file = new File(app.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setFlag("a", true);
        map.setState("b", State.QUEUED);
        // Setting the same state twice is reported once, as the single b QUEUED event shows.
        map.setState("b", State.QUEUED);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setState("b", State.ERROR);
        other.setState("c", State.READY);
        // The merge keeps b's own QUEUED over other's ERROR and adds the missing c.
        map.mergeFrom(other);
        assertEquals(State.QUEUED, map.getState("b"));
        assertEquals(State.READY, map.getState("c"));
        // After the merge, a is gone and its file was deleted successfully; setting a's path and
        // flag and merging c gave no status events.
        assertFalse(map.hasItem("a"));
        assertTrue(host.runUntil(() -> events.size() == 2));
        assertEquals(Arrays.asList("b QUEUED", "deleted a true"), events);
        assertFalse(file.exists());

        // A missing key answers with the shared empty item, an empty path and NONE, not null.
        assertSame(CacheItem.empty(), map.getItem("x"));
        assertEquals("", map.getPath("x"));
        assertEquals(State.NONE, map.getState("x"));
        map.setFlag("c", true);
        // c has a READY state and a flag but no path set here, and isReady is still false.
        assertFalse(map.isReady("c"));
        // The same file name on different hosts gets different paths, and the same uri gets the
        // same path each time.
        assertNotEquals(map.allocatePath("http://one/x.mp3"), map.allocatePath("http://two/x.mp3"));
        assertEquals(map.allocatePath("http://one/x.mp3"), map.allocatePath("http://one/x.mp3"));
    }
}
