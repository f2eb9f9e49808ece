/*
 * Opens Track info from a row's menu on the asset screen and on the feed screen, and checks what
 * the dialogs show. trackInfo returns the progress dialog that the menu item opens. infoAfter runs
 * pending work until that dialog closes, then returns the latest dialog if it is a showing
 * AlertDialog, or null otherwise. Feed tests start a ContentServer through feedScreen; the @After
 * method stops it, and a test may call it early to make later lookups fail. The cancel test blocks
 * AsyncTask's serial executor so that the lookup cannot start before the progress dialog is
 * cancelled.
 */
package com.ZALRERIA.DJdonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Track info, the first item of a row's context menu: a progress dialog while the lookup runs,
 * then the info dialog, or nothing when the lookup fails or is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {

    private final Host host = new Host();
    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            // Nulled so that a second call, from @After once a test has already stopped the
            // server, does nothing.
            server = null;
        }
    }

    @Test
    public void assetTrackShowsTitleAndDescriptionOnly() {
        // Row 0 of the asset screen is Tone A.
        ProgressDialog progress = trackInfo(host.launch(Audio377533.class).get(), 0);
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        AlertDialog info = infoAfter(progress);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A steady 440 Hz tone.", text(info, R.id.description_text));
        // An asset track has only a title and a description, so every artist, album, year and
        // status view must be hidden.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void liveStreamShowsSongAndStatus() throws Exception {
        // Row 2 is the live stream. The status text maps the 7.html fields in order: current
        // listeners, status (1 shown as Online), peak, maximum, unique listeners, bitrate in kbps.
        AlertDialog info = infoAfter(trackInfo(feedScreen(), 2));
        assertEquals("Tone Radio\n\nTone Radio - Sweep", text(info, R.id.title_text));
        // 7.html with nobody listening: 0,1,0,32,0,32,Tone Radio - Sweep
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 32 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void feedEpisodeShowsItsInfoAndUnreachableTracksShowNothing() throws Exception {
        Audio377543 screen = feedScreen();
        AlertDialog info = infoAfter(trackInfo(screen, 0));
        assertEquals("Episode 2", text(info, R.id.title_text));
        assertEquals("A 392 Hz tone.", text(info, R.id.description_text));
        // With the server down, the lookups for rows 1 and 2 fail and no info dialog may appear.
        stopServer();
        assertNull(infoAfter(trackInfo(screen, 1)));
        assertNull(infoAfter(trackInfo(screen, 2)));
    }

    @Test
    public void cancelStopsTheLookupAndInfoSurvivesRecreation() {
        ActivityController<Audio377533> controller = host.launch(Audio377533.class);
        // A task holding AsyncTask's serial executor keeps the lookup queued until the user cancels.
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this task holds it and the lookup queued
        // after it has to wait.
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ProgressDialog progress = trackInfo(controller.get(), 1);
        // Kept so that its status can still be checked after the cancel.
        TrackInfoTask<?> task = controller.get().infoTask;
        // Cancelled while the lookup is still queued behind the blocking task.
        progress.cancel();
        host.run();
        // Released only after the cancel has been handled; the lookup task must still reach
        // FINISHED.
        hold.countDown();
        assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        // The progress dialog is still the latest one, so no info dialog opened after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());

        // A second lookup on row 1 completes and shows its info dialog before the activity is
        // recreated.
        infoAfter(trackInfo(controller.get(), 1));
        controller.recreate();
        host.run();
        // After recreation, the latest dialog must be a showing info dialog for the same track,
        // Tone C.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone C", text(info, R.id.title_text));
        assertEquals("A steady 523 Hz tone.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    private Audio377543 feedScreen() throws IOException {
        server = Host.contentServer(new File("stubs/content"));
        Audio377543 screen = host.launch(Audio377543.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        return screen;
    }

    /**
     * Long-presses the row, chooses Track info and returns the progress dialog that opens.
     */
    private ProgressDialog trackInfo(Activity screen, int row) {
        shadowOf(host.longPress(screen, row)).clickOnItem(0);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the app until the progress dialog closes; returns the info dialog then shown, or null.
     */
    private AlertDialog infoAfter(ProgressDialog progress) {
        // Fails the test if runUntil gives up before the progress dialog closes.
        assertTrue(host.runUntil(() -> !progress.isShowing()));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is still the progress dialog, or is an info dialog that is
        // not showing.
        return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
