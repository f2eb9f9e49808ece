/*
 * Runs the info tasks against local HTTP servers and an asset file and records what reaches each
 * callback in results, in call order. The one-value callbacks add one entry and the two-value ones
 * add a pair, so tests read results by position. run executes a task and waits through
 * host.runUntil until results grow, so a callback that never comes fails after 15 seconds.
 */
package com.ZALRERIA.DJdonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

    private static final String STREAM = "http://localhost:8377/stream";

    /**
     * Built with each test instance, so statics are reset before any task runs.
     */
    private final Host host = new Host();
    private final List<Object> results = new ArrayList<>();
    private final Id3InfoListener id3 = results::add;
    private final TrackInfoTask.Callback done = results::add;
    /**
     * The two-value callbacks add both values, so one call takes two slots.
     */
    private final StreamInfoTask.Callback stream = (result, info) -> results.addAll(Arrays.asList(result, info));
    private final ShoutcastInfoListener shoutcast = (html, info) -> results.addAll(Arrays.asList(html, info));
    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void statusPageIsParsedOrReportedBad() throws Exception {
        server = Host.contentServer(new File("stubs/content"));
        // A listener connection is held open with one byte read while the status page is fetched,
        // which is why the counts below are one.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            run(new StreamInfoTask(shoutcast), STREAM);
        }
        // The first value of the two-value callback is null on success; on failure it is the URI,
        // as the loop below checks.
        assertNull(results.get(0));
        StreamInfo info = (StreamInfo) results.get(1);
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(32, info.bitrate);
        assertEquals("Tone Radio - Sweep", info.getDescription());
        server.stop();
        server = null;

        // A title with commas; then no server, and a page not in the status format: both kinds
        // get the failure values.
        String[] agent = new String[1];
        // Held in an array so the handler sees it replaced below.
        String[] page = {"<html><body>0,0,0,0,0,0,Song, live, 2</body></html>"};
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 8378), 0);
        // The stream URI on this server is answered through its /7.html page, which also records
        // the request's User-Agent.
        other.createContext("/7.html", exchange -> {
            agent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            run(new StreamInfoTask(stream), "http://localhost:8378/;stream.mp3");
            assertEquals(TrackInfoTask.Result.Success, results.get(2));
            // Only the first six comma-separated values are numbers; the rest, commas included, is
            // the song title.
            assertEquals("Song, live, 2", ((StreamInfo) results.get(3)).songTitle);
            page[0] = "<html><body>Offline</body></html>";
            // STREAM now fails because the content server is stopped, and the other server serves
            // a page not in the status format.
            for (String uri : new String[] {STREAM, "http://localhost:8378/;stream.mp3"}) {
                results.clear();
                run(new StreamInfoTask(shoutcast), uri);
                run(new StreamInfoTask(stream), uri);
                assertEquals(uri, results.get(0));
                assertNull(results.get(1));
                assertEquals(TrackInfoTask.Result.Failure, results.get(2));
                assertNull(results.get(3));
            }
        } finally {
            other.stop(0);
        }
        assertTrue(agent[0].startsWith("Mozilla/"));
    }

    @Test
    public void id3TasksReportSuccessOrFailure() throws Exception {
        server = Host.contentServer(new File("stubs/content"));
        run(new UrlInfoTask(id3), "http://localhost:8377/episode1.mp3");
        run(new UrlInfoTask(id3), "http://localhost:8377/missing.mp3");
        run(new UrlInfoTask(done), "http://localhost:8377/episode2.mp3");
        run(new UrlInfoTask(done), "http://localhost:8377/missing.mp3");
        // An ID3 success reports the one shared empty StreamInfo; a failure reports null.
        assertSame(StreamInfo.empty(), results.get(0));
        assertNull(results.get(1));
        assertEquals(TrackInfoTask.Result.Success, results.get(2));
        assertEquals(TrackInfoTask.Result.Failure, results.get(3));

        // The asset task takes an AssetFileDescriptor instead of a URI.
        run(new AssetInfoTask(done), RuntimeEnvironment.getApplication().getAssets().openFd("Audio377533/playlist_0/tone_c.mp3"));
        assertEquals(TrackInfoTask.Result.Success, results.get(4));
    }

    @Test
    public void cancelledTaskCallsBackNothing() {
        UrlInfoTask task = new UrlInfoTask(id3);
        task.execute("http://localhost:8377/episode1.mp3");
        // Cancelled at once, so the wait is for FINISHED rather than for a result, and none must
        // arrive.
        task.cancel(true);
        assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertTrue(results.isEmpty());
    }

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P> task, P... params) {
        // Counting first makes the wait cover only this task's callback.
        int before = results.size();
        task.execute(params);
        assertTrue(host.runUntil(() -> results.size() > before));
    }
}
