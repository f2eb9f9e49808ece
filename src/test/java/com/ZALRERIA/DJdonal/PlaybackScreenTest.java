/*
 * Drives playback on the tones screen (Audio377533) and the feed screen (Audio377543) the way a
 * user would, by tapping rows and buttons, dragging the seek bar and picking menu items, and then
 * reads back texts, row marks, the notification and share intents. Each action is followed by
 * host.run() so the checks that come after it see its effects. idle() moves the main looper's
 * clock forward so the screens' once-a-second updates can be stepped through without real waiting.
 * Only the feed screen needs the content server, which feed() starts on first use and stopServer()
 * stops after each test.
 */
package com.ZALRERIA.DJdonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Playback as the user drives it on the two screens: rows, controls, seek bar, options menu and
 * the notification; each check reads what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    /**
     * URL of the feed's first row; it ends the share text and is the data source that the error
     * test makes fail.
     */
    private static final String EPISODE = "http://localhost:8377/episode2.mp3";

    private final Host host = new Host();
    /**
     * Stays null in tests that only use the tones screen; feed() starts it at most once per test,
     * so a second feed screen reuses it.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        // Tests that never open the feed screen have no server to stop.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Unlike feed(), this does not wait in shown() for the rows to appear.
     */
    private ActivityController<Audio377533> tracks() {
        return host.launch(Audio377533.class);
    }

    /** The feed screen, once its list (Episode 2, Episode 1, Tone Radio) is shown. */
    private ActivityController<Audio377543> feed() throws IOException {
        // The server is started before the screen launches, so the screen's first fetch of the
        // feed can reach it.
        if (server == null) {
            server = Host.contentServer(new File("stubs/content"));
        }
        return shown(host.launch(Audio377543.class));
    }

    /**
     * Polls until the list has an adapter holding exactly three rows, which is what both screens
     * show with these stubs; if runUntil gives up and returns false, the test fails here.
     */
    private <T extends Activity> ActivityController<T> shown(ActivityController<T> controller) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        return controller;
    }

    /**
     * The row must already be laid out: RecyclerView returns no view holder for a position that is
     * not bound, and the click would then throw.
     */
    private void tap(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void choose(Activity screen, int id) {
        screen.onOptionsItemSelected(Host.optionsItem(screen, id));
        host.run();
    }

    /**
     * Returns the view's current text, which is an empty string once the screen blanks a field.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** One character a row: X where the row is marked as playing. */
    private static String marks(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        StringBuilder marks = new StringBuilder();
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            View mark = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_now_playing);
            // Row 1 of three playing gives "-X-"; nothing playing gives "---".
            marks.append(mark.getVisibility() == View.VISIBLE ? 'X' : '-');
        }
        return marks.toString();
    }

    /**
     * Runs whatever falls due on the main looper within that many milliseconds, for example one
     * tick of the time display per 1000 ms.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The seek bar's progress is read in milliseconds, so formatting 1000 gives "0:01" and must
     * agree with the time text at each one-second step; every stub track is ten seconds long,
     * hence "0:10".
     */
    private void assertPlays(Activity screen, int row, String title, String marks) {
        tap(screen, row);
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(marks, marks(screen));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        for (String time : new String[] {"0:00", "0:01", "0:02"}) {
            assertEquals(time, text(screen, R.id.time_current));
            assertEquals(time, TimeFormatter.format(seekBar.getProgress()));
            idle(1000);
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowItEverySecond() throws IOException {
        ActivityController<Audio377533> tracks = tracks();
        assertPlays(tracks.get(), 1, "Tone C", "-X-");
        // The tones screen is destroyed before the feed screen opens, so only one screen is alive
        // at a time.
        tracks.pause().stop().destroy();
        Audio377543 feed = feed().get();
        assertPlays(feed, 0, "Episode 2", "X--");
        // A second tap on the same screen switches tracks: the mark moves from row 0 to row 2 and
        // the clock restarts at 0:00.
        assertPlays(feed, 2, "Tone Radio", "--X");
    }

    @Test
    public void pauseKeepsThePlaceAndBlinksTheTimeAndPlayGoesOnFromThere() {
        Audio377533 screen = tracks().get();
        tap(screen, 0);
        // Two seconds of playback put the paused position at 0:02.
        idle(2000);
        click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(time.getVisibility());
            assertEquals("0:02", text(screen, R.id.time_current));
        }
        // Two distinct visibilities across four half-second steps show that the time view turns
        // off and on while paused, even though its text stays at 0:02.
        assertEquals(2, seen.size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Play resumes from 0:02, so one second later the clock reads 0:03 and the time view is
        // left visible again.
        click(screen, R.id.play);
        idle(1000);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        Audio377533 screen = tracks().get();
        tap(screen, 0);
        // Tone A is row 0, so next moves to Tone C at row 1, and prev goes back to row 0.
        click(screen, R.id.next);
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals("-X-", marks(screen));
        click(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("X--", marks(screen));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        Audio377533 screen = tracks().get();
        tap(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser set to true stands for a drag to 6500 ms,
        // which shows as "0:06".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6500, true);
        host.run();
        assertEquals("0:06", text(screen, R.id.time_current));
        idle(1000);
        assertEquals("0:07", text(screen, R.id.time_current));
        // Progress set in code is no drag.
        seekBar.setProgress(1000);
        idle(1000);
        // The clock ran on from 0:07 to 0:08 instead of jumping to the 1000 ms that was set in
        // code.
        assertEquals("0:08", text(screen, R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsAndBlanksTheTitle() {
        Audio377533 screen = tracks().get();
        tap(screen, 1);
        // One second of Tone C first, so the check below shows that stop resets the clock to 0:00.
        idle(1000);
        choose(screen, R.id.stop);
        // Waiting one more second shows that nothing resumes after the stop.
        idle(1000);
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("---", marks(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Returns the text of the send intent that the share item starts.
     */
    private String share(Activity screen) {
        choose(screen, R.id.share);
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesWhatPlaysTheCurrentTrackOrTheApp() throws IOException {
        Audio377543 screen = feed().get();
        // Before anything has been played, the share text names only the app.
        assertEquals("Listening to DJdonal", share(screen));
        tap(screen, 0);
        assertEquals("Listening to Episode 2 " + EPISODE, share(screen));
        choose(screen, R.id.stop);
        // After a stop, the share text also carries the album and artist in parentheses before the
        // URL.
        assertEquals("Listening to Episode 2 (Tone Talk, Tone Talk) " + EPISODE, share(screen));
    }

    /** Plays the row, reopens its screen from the notification's tap and checks it goes on. */
    private <T extends Activity> void reopenFromTheNotification(ActivityController<T> controller, int row,
                                                                  String title) {
        tap(controller.get(), row);
        Notification shown = shadowOf((NotificationManager) controller.get()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent's saved intent must target the same screen class, which the rebuilt
        // screen below is then launched from.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(controller.get().getClass().getName(), open.getComponent().getClassName());
        idle(2000);
        // The screen is destroyed two seconds into the track; playback has to go on without it.
        controller.pause().stop().destroy();

        Activity screen = shown(Robolectric.buildActivity(controller.get().getClass(), open).setup()).get();
        assertEquals(title, text(screen, R.id.track_title));
        // The new screen picks up at 0:02, where the old one was destroyed, and keeps counting to
        // 0:03.
        assertEquals("0:02", text(screen, R.id.time_current));
        idle(1000);
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void theNotificationNamesTheTrackAndReopensItsScreenWhilePlaybackGoesOn() throws IOException {
        reopenFromTheNotification(tracks(), 1, "Tone C");
        reopenFromTheNotification(feed(), 0, "Episode 2");
    }

    @Test
    public void aScreenStoppedAfterItsServicesWentAwayLetsThemGoAndBindsAgainOnStart() throws IOException {
        assertBindsAgain(tracks());
        assertBindsAgain(feed());
    }

    /** The screen's services go away, as when their process dies; then it stops and starts. */
    private void assertBindsAgain(ActivityController<? extends Activity> controller) {
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        // Each screen holds two bound service connections while it is running.
        assertEquals(2, android.getBoundServiceConnections().size());
        for (ServiceConnection connection : android.getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        // Stopping must unbind both connections even though each has already been told its service
        // disconnected.
        controller.pause().stop();
        assertTrue(android.getBoundServiceConnections().isEmpty());
        // Restart then binds two new connections.
        controller.restart();
        host.run();
        assertEquals(2, android.getBoundServiceConnections().size());
        controller.stop().destroy();
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws IOException {
        // The shadow player throws this IOException when EPISODE is set as its data source; it is
        // registered before the screen opens, so the first tap hits it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("episode2.mp3 not found"));
        Audio377543 screen = feed().get();
        tap(screen, 0);
        // The exception's message takes the place of the track title, no row is marked and play
        // stays offered.
        assertEquals("episode2.mp3 not found", text(screen, R.id.track_title));
        assertEquals("---", marks(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
