/*
 * Each test launches a screen through a Host and checks the controls every screen shares with
 * assertScreen. The feed screen fills its list from the content server on a worker thread, so that
 * test waits with runUntil; the tracks screen's list is full when launch returns.
 */
package com.ZALRERIA.DJdonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Each screen opens from its launcher entry with its toolbar, controls and track list.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void tracksScreenOpens() {
        Audio377533 screen = new Host().launch(Audio377533.class).get();
        assertScreen(screen, "Tracks");
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void feedScreenOpens() throws Exception {
        server = Host.contentServer(new File("stubs/content"));
        Host host = new Host();
        Audio377543 screen = host.launch(Audio377543.class).get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter can still be null while the feed loads, hence the null check.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        assertScreen(screen, "Podcast & Radio");
    }

    private static void assertScreen(AppCompatActivity screen, String title) {
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // Nothing has played yet, so the title shows the placeholder text.
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
