/*
 * Checks the playlists through what the two screens show: rows, the feed list's saved file and how
 * long it lasts, refresh, the shuffle and repeat modes, prev and next, the row's long-press menu
 * and the list's scroll position. serve() copies the stub content into a temporary folder so
 * addEpisode() can rewrite feed.xml without touching the stubs, and a server started on that
 * folder serves the copy. open() launches a screen and waits for a given row count; settle()
 * pushes a final LOAD through the feed screen's playlist manager so its earlier work is done
 * before savedHoursAgo() rewrites the saved file. Toasts, option menus and row backgrounds are
 * read back as the user would see them.
 */
package com.ZALRERIA.DJdonal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlists as the screens show them: the lists, the feed list's file and refresh, the mode
 * controls, prev and next, the row menu and the list's scroll position.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Holds the feed copy for each test; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Host host = new Host();
    /**
     * The application is the context for starting the manager and reading its saved file.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    /**
     * Set by serve(); addEpisode() and any server restarted later both use it, so serve() must run
     * first.
     */
    private File folder;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves a copy of stubs/content, whose feed the test may change. */
    private void serve() throws IOException {
        folder = temp.newFolder();
        for (File file : new File("stubs/content").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        server = Host.contentServer(folder);
    }

    /** Puts an "Episode 3" at the top of the served feed. */
    private void addEpisode() throws IOException {
        File feed = new File(folder, "feed.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), UTF_8);
        // The whole new item is inserted before the first existing item, so Episode 3 becomes the
        // first row; its enclosure reuses episode1.mp3.
        Files.write(feed.toPath(), xml.replaceFirst("<item>", "<item><title>Episode 3</title><enclosure"
                + " url=\"http://localhost:8377/episode1.mp3\" type=\"audio/mpeg\"/></item><item>").getBytes(UTF_8));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, int rows) {
        ActivityController<T> controller = host.launch(screen);
        RecyclerView list = list(controller.get());
        // Fails the test if the list never reaches exactly this many rows.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows));
        // One more run lets work queued after the rows arrived finish before the caller checks.
        host.run();
        return controller;
    }

    private void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        host.run();
    }

    /** Waits until the feed screen's playlist manager has handled every intent sent to it. */
    private void settle() {
        // The file name "none" has no saved list, so this LOAD ends in NOT_FOUND; since it is sent
        // last, seeing that status means the intents sent before it were handled.
        app.startService(new Intent("com.ZALRERIA.DJdonal.Audio377543.PlaylistManager.action.LOAD", null, app,
                Audio377543_PlaylistManager.class).putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", "none"));
        assertTrue(host.runUntil(() -> status() == PlaylistStatus.NOT_FOUND));
    }

    private PlaylistStatus status() {
        return Audio377543_PlaylistManager.readStatus(app);
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Only laid-out children are read, so rows scrolled off screen are not listed.
     */
    private List<String> titles(Activity screen) {
        host.run();
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The position of the row marked as the current track, or -1. */
    private static int marked(Activity screen) {
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getBackground() != null) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    private void tap(Activity screen, int button, String toast) {
        screen.findViewById(button).performClick();
        host.run();
        // ShadowToast keeps only the latest toast, so a test that expects the same text twice
        // resets it in between.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Several items can be chosen in one call, in order; unlike tap(), nothing here runs the host
     * afterwards.
     */
    private void choose(Activity screen, int... items) {
        for (int item : items) {
            screen.onOptionsItemSelected(Host.optionsItem(screen, item));
        }
    }

    /** Prepares the options menu, as opening it does, and checks which mode items are checked. */
    private static void assertChecked(Activity screen, int... items) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        for (int item : items) {
            assertTrue(menu.findItem(item).isChecked());
        }
    }

    @Test
    public void assetTracksAreListedInArrayOrder() {
        // The rows keep the order of the tones screen's resource arrays.
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), titles(open(Audio377533.class, 3).get()));
    }

    @Test
    public void feedListIsSavedAndServesForADay() throws Exception {
        serve();
        ActivityController<Audio377543> controller = open(Audio377543.class, 3);
        assertEquals(Arrays.asList("Episode 2", "Episode 1", "Tone Radio"), titles(controller.get()));
        // The first open fetches the feed and saves the list; closing and then stopping the server
        // leaves only the saved file to serve from.
        close(controller);
        server.stop();
        savedHoursAgo(23);
        // At 23 hours old the saved list still fills three rows with no server running.
        close(open(Audio377543.class, 3));

        // At 25 hours the saved list is past the one-day limit, so the next open fetches the
        // changed feed and shows four rows.
        savedHoursAgo(25);
        addEpisode();
        // A new server on the same folder, because the old one was stopped.
        server = Host.contentServer(folder);
        assertEquals("Episode 3", titles(open(Audio377543.class, 4).get()).get(0));
    }

    /** Once the manager is done, dates the saved feed list that many hours back. */
    private void savedHoursAgo(int hours) throws Exception {
        // settle() runs first so the manager has finished writing the file before it is rewritten.
        settle();
        Path path = app.getFileStreamPath("Audio377543_playlist.json").toPath();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(path), UTF_8));
        // The timestamp is in milliseconds: 23 hours back is 82,800,000 ms, and the long literal
        // keeps the product a long.
        Files.write(path, saved.put("timestamp", System.currentTimeMillis() - hours * 3600000L).toString().getBytes(UTF_8));
    }

    @Test
    public void refreshFetchesTheFeedAgainOrKeepsTheList() throws Exception {
        serve();
        Audio377543 screen = open(Audio377543.class, 3).get();
        // The same menu item is kept so its action view can be checked before and after each
        // refresh.
        MenuItem refresh = Host.optionsItem(screen, R.id.refresh);
        addEpisode();
        screen.onOptionsItemSelected(refresh);
        // The action view stays expanded while the fetch runs and collapses once the fourth row
        // has arrived.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.runUntil(() -> list(screen).getAdapter().getItemCount() == 4));
        assertEquals("Episode 3", titles(screen).get(0));
        assertFalse(refresh.isActionViewExpanded());

        server.stop();
        // With the server stopped, the refresh still expands and then collapses, but the status
        // becomes ERROR_EXPANDING and the four rows are kept.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio377543_PlaylistManager.readStatus(screen));
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Episode 3", titles(screen).get(0));
    }

    @Test
    public void modesFollowButtonsAndMenusAndOutliveTheScreen() throws Exception {
        serve();
        // The last pick leaves shuffle off and repeat on all tracks, the state the taps below
        // start from.
        int[][] picks = {{R.id.shuffle_mode_on, R.id.repeat_mode_off},
                {R.id.shuffle_mode_off, R.id.repeat_mode_single}, {R.id.shuffle_mode_off, R.id.repeat_mode_all}};
        // The two screens share the modes; each starts by choosing them from its menu.
        for (Class<? extends Activity> type : Arrays.asList(Audio377533.class, Audio377543.class)) {
            ActivityController<? extends Activity> controller = open(type, 3);
            Activity screen = controller.get();
            for (int[] pick : picks) {
                choose(screen, pick);
                assertChecked(screen, pick);
            }
            // The repeat indicator cycles all, off, single, then all again; the shuffle indicator
            // flips between on and off.
            tap(screen, R.id.indicator_repeat, "Repeat is off");
            tap(screen, R.id.indicator_repeat, "Repeating the current song");
            tap(screen, R.id.indicator_shuffle, "Shuffle is on");
            close(controller);

            // After reopening, the menu still shows shuffle on and repeat single, which the two
            // taps then move to shuffle off and repeat all.
            screen = open(type, 3).get();
            assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_single);
            tap(screen, R.id.indicator_repeat, "Repeating all songs");
            tap(screen, R.id.indicator_shuffle, "Shuffle is off");
            assertChecked(screen, R.id.shuffle_mode_off, R.id.repeat_mode_all);
        }
    }

    @Test
    public void prevAndNextMoveTheMarkOrTellThereIsNoPlaylist() throws Exception {
        ActivityController<Audio377543> controller = host.launch(Audio377543.class);
        // No server is running, so the feed screen's expansion fails and it has no playlist.
        assertTrue(host.runUntil(() -> status() == PlaylistStatus.ERROR_EXPANDING));
        tap(controller.get(), R.id.prev, "There is no playlist.");
        // Without this reset, the next check would pass on the toast left by prev.
        ShadowToast.reset();
        tap(controller.get(), R.id.next, "There is no playlist.");
        close(controller);

        // The stopped service moves the tone list's mark; it then keeps that list, so the feed
        // list's own mark moves.
        ActivityController<Audio377533> tones = open(Audio377533.class, 3);
        assertButtonsMoveTheMark(tones.get());
        close(tones);
        serve();
        assertButtonsMoveTheMark(open(Audio377543.class, 3).get());
    }

    /**
     * Nothing is marked at the start; next marks row 0, a second next marks row 1 and prev marks
     * row 0 again, while the service stays Stopped, so moving the mark does not start playback.
     */
    private void assertButtonsMoveTheMark(Activity screen) {
        assertEquals(-1, marked(screen));
        int[] buttons = {R.id.next, R.id.next, R.id.prev};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            host.run();
            // i = 1 is the second next, the only step that leaves row 1 marked.
            assertEquals(i == 1 ? 1 : 0, marked(screen));
        }
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
    }

    @Test
    public void rowMenuOffersSoundsAndSharesTheTrack() throws Exception {
        Activity screen = open(Audio377533.class, 3).get();
        // Long-pressing row 0 opens the row's menu as a dialog.
        AlertDialog menu = host.longPress(screen, 0);
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]",
                items(menu));
        // Share is item 4 here, and for an asset track its text has no URL.
        shadowOf(menu).clickOnItem(4);
        assertShared(screen, "Listening to Tone A");

        // Without a phone there is no ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        serve();
        screen = open(Audio377543.class, 3).get();
        menu = host.longPress(screen, 0);
        assertEquals("[Track info, Set as notification sound, Set as alarm sound, Share]", items(menu));
        shadowOf(menu).clickOnItem(3);
        assertShared(screen, "Listening to Episode 2 (Tone Talk, Tone Talk) http://localhost:8377/episode2.mp3");
    }

    /**
     * The labels are joined by List.toString, giving "[a, b]".
     */
    private static String items(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items.toString();
    }

    private static void assertShared(Activity screen, String text) {
        // Reads the next activity the screen started, which must be a plain-text send.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void listScrollComesBackOnReopening() {
        ActivityController<Audio377533> controller = open(Audio377533.class, 3);
        RecyclerView list = list(controller.get());
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        host.run();
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        close(controller);

        list = list(open(Audio377533.class, 3).get());
        // A new screen restores the old one's scroll, so row 1 is still the first visible row.
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
