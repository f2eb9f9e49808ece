/*
 * Drives AudioService under Robolectric through a Host, sending it the same start intents the
 * screens send and checking both its getters and the local broadcasts it emits. setUp registers
 * one receiver for the service's broadcast actions and flattens each broadcast into an
 * "ACTION:value" string in events, so a test can compare whole sequences. Playback time moves only
 * when the main looper is idled, and ShadowMediaPlayer follows that clock, so positions and track
 * ends are exact. Each test gets a fresh Host first, which clears static state left by the
 * previous test.
 */
package com.ZALRERIA.DJdonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the service's actions; send appends the suffix, such as PLAY or PAUSE.
     */
    private static final String ACTION = "com.ZALRERIA.DJdonal.audio.action.";
    /**
     * Prefix of the broadcast actions; the receiver strips it, so events hold only the suffix,
     * such as "STATE_CHANGED".
     */
    private static final String BROADCAST = "com.ZALRERIA.DJdonal.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order; tests clear it to check only what follows one step.
     */
    private final List<String> events = new ArrayList<>();
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        // The Host comes before the service because its constructor resets the statics and the
        // LocalBroadcastManager instance, so the receiver below goes onto the fresh manager the
        // service also uses.
        host = new Host();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the first extra present in a fixed order: state, error message,
                // now-playing text, then seek position; a broadcast with none of them records -1,
                // which is why a track change appears as "TRACK_CHANGED:-1".
                String value = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.STATE");
                if (value == null) {
                    value = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.ERROR_MESSAGE");
                }
                if (value == null) {
                    value = intent.getStringExtra("com.ZALRERIA.DJdonal.extra.NOW_PLAYING_TEXT");
                }
                if (value == null) {
                    value = String.valueOf(intent.getIntExtra("com.ZALRERIA.DJdonal.extra.SEEK_POSITION", -1));
                }
                events.add(intent.getAction().substring(BROADCAST.length()) + ":" + value);
            }
        }, filter);
    }

    /**
     * Each call builds a new Playlist object with the same name and items; the takeover test uses
     * this to get distinct but matching playlists. Index 1 is "Tone C" and index 2, the last, is
     * "Tone E".
     */
    private Playlist tones() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio377533/playlist_0";
        return expander.fromResources(app, R.array.Audio377533_track_files, R.array.Audio377533_track_titles,
                R.array.Audio377533_track_descriptions, R.array.Audio377533_track_types).build();
    }

    /**
     * After starting the service, host.run delivers the intent to onStartCommand and drains the
     * main looper, so its effects are complete when this returns.
     */
    private void send(String action, int index) {
        app.startService(new Intent(ACTION + action, null, app, AudioService.class)
                .putExtra("com.ZALRERIA.DJdonal.extra.TRACK_INDEX", index));
        host.run();
    }

    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // With auto-resume off, PLAY starts the given index afresh rather than resuming a paused
        // track.
        service.setAutoResume(false);
        send("PLAY", index);
    }

    /**
     * Advances the main looper's clock by that many milliseconds and runs the tasks that fall due,
     * including the media player's completion and error events.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesRestartsAndSeeks() {
        Playlist tones = tones();
        play(tones, 1);
        // Starting index 1 broadcasts the track change, its title, then Preparing and Playing, in
        // that order.
        assertEquals(Arrays.asList("TRACK_CHANGED:-1", "NOW_PLAYING_TEXT_CHANGED:Tone C", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
        assertEquals(Host.MEDIA_DURATION, service.getDuration());
        assertEquals(AudioService.State.Playing, tones.playerState);
        idle(3000);
        // The track began at 0, so its position equals the 3000 ms idled.
        assertEquals(3000, service.getCurrentPosition());

        send("PAUSE", 0);
        idle(2000);
        assertEquals(AudioService.State.Paused, tones.playerState);
        // Two seconds paused leave the position at 3000: a paused player's clock does not advance.
        assertEquals(3000, service.getCurrentPosition());
        events.clear();
        // A bare PLAY here resumes the paused track: only the state change is broadcast and the
        // position goes on from 3000, reaching 4000 after one more second.
        send("PLAY", 1);
        assertEquals(Collections.singletonList("STATE_CHANGED:Playing"), events);
        idle(1000);
        assertEquals(4000, service.getCurrentPosition());

        // A row tap turns auto-resume off, so the paused track starts afresh, at resumePosition once.
        send("PAUSE", 0);
        service.resumePosition = 7000;
        play(tones, 1);
        assertEquals(7000, service.getCurrentPosition());
        assertEquals(0, service.resumePosition);

        events.clear();
        // The seek's broadcast is posted, so host.run drains it before the checks; it carries the
        // target in the seek-position extra.
        service.seekTo(2500);
        host.run();
        assertEquals(2500, service.getCurrentPosition());
        assertEquals(Collections.singletonList("POSITION_CHANGED:2500"), events);
    }

    @Test
    public void advancesAtTheEndOfATrackByRepeatAndShuffle() {
        Playlist tones = tones();
        // Index 2 is the last track, so with the playlist's default repeat mode its end stops
        // playback and the duration reads -1.
        play(tones, 2);
        events.clear();
        idle(Host.MEDIA_DURATION);
        assertEquals(Collections.singletonList("STATE_CHANGED:Stopped"), events);
        assertEquals(-1, service.getDuration());

        // With ALL_TRACKS the end of the last track wraps to index 0 and playback continues.
        tones.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(tones, 2);
        idle(Host.MEDIA_DURATION);
        assertEquals(0, tones.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Set while track 0 plays from 0: after 11000 ms it has ended at 10000 and restarted
        // itself, so the index stays 0 and the position is 1000.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(Host.MEDIA_DURATION + 1000);
        assertEquals(0, tones.getCurrentIndex());
        assertEquals(1000, service.getCurrentPosition());

        // A shuffled order where track 2 follows track 0.
        tones.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        tones.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles again until the order puts track 2 right after track 0; next(MANUAL) only
        // serves to read that successor, and play below sets index 0 again.
        do {
            tones.setCurrentIndex(0);
            tones.shuffle();
        } while (tones.next(Playlist.AdvanceSource.MANUAL) != 2);
        play(tones, 0);
        // The end of track 0 then goes to track 2 by the shuffled order, not to track 1.
        idle(Host.MEDIA_DURATION);
        assertEquals(2, tones.getCurrentIndex());
        assertEquals("Tone E", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBeOpenedOrPlayedStopsWithAnError() {
        String uri = "http://localhost:8377/gone.mp3";
        // ShadowMediaPlayer throws this IOException when that source is set, so the first track
        // fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("gone.mp3 not found"));
        Playlist remote = new Playlist("Audio377543/playlist_1", "Audio377543/playlist_1", new ArrayList<>(
                Arrays.asList(new AudioItem("Gone", uri, "", AudioItem.Type.REMOTE),
                        new AudioItem("Broken", "http://localhost:8377/broken.mp3", "", AudioItem.Type.REMOTE))));
        play(remote, 0);
        assertTrue(service.isStopped());
        // The first three events come from starting the track; the tail shows the stop followed by
        // the exception's message as the error.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:gone.mp3 not found"),
                events.subList(3, events.size()));

        // From here every source gets media info with an error scheduled 2000 ms into playback;
        // the next test's Host installs the plain provider again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION, 0);
            info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        events.clear();
        play(remote, 1);
        idle(2000);
        assertEquals(AudioService.State.Stopped, remote.playerState);
        // The playback error at 2000 ms is reported with the track's title rather than the error
        // codes.
        assertEquals("ERROR:Unable to play Broken", events.get(events.size() - 1));
    }

    @Test
    public void aMatchingPlaylistTakesOverThePlayback() throws InterruptedException {
        // The first playlist is left playing its index 2.
        play(tones(), 2);
        Playlist same = tones();
        // A playlist matching the playing one takes over its current index and state instead of
        // stopping playback.
        service.setPlaylist(same);
        assertEquals(2, same.getCurrentIndex());
        assertEquals(AudioService.State.Playing, same.playerState);

        final Playlist loaded = tones();
        // An empty playlist with loaded's id and name; delivered as expanded after loaded, it does
        // not replace it, as the assertSame below checks.
        final Playlist unexpanded = new Playlist(loaded.id, loaded.name, new ArrayList<AudioItem>());
        // The static callbacks are made off the main thread; join ensures both were made before
        // host.run drains what they post.
        Thread manager = new Thread(() -> {
            AudioService.onPlaylistLoaded(loaded);
            AudioService.onPlaylistExpanded(unexpanded);
        });
        manager.start();
        manager.join();
        events.clear();
        host.run();
        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The takeover broadcasts nothing, since the same track keeps playing.
        assertEquals(Collections.emptyList(), events);

        // A playlist with a different id stops playback, and the old playlist's state becomes
        // Stopped.
        Playlist other = new Playlist("Audio377543/playlist_1", "Audio377543/playlist_1", new ArrayList<AudioItem>());
        service.setPlaylist(other);
        assertTrue(service.isStopped());
        assertEquals(AudioService.State.Stopped, loaded.playerState);
    }
}
