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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

    private static final String STREAM = "http://localhost:8377/stream";

    private final Host host = new Host();
    private final List<Object> results = new ArrayList<>();
    private final Id3InfoListener id3 = results::add;
    private final TrackInfoTask.Callback done = results::add;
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
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            run(new StreamInfoTask(shoutcast), STREAM);
        }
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
        String[] page = {"<html><body>0,0,0,0,0,0,Song, live, 2</body></html>"};
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 8378), 0);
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
            assertEquals("Song, live, 2", ((StreamInfo) results.get(3)).songTitle);
            page[0] = "<html><body>Offline</body></html>";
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
    public void id3TagsAreRead() throws Exception {
        byte[] mp3 = Files.readAllBytes(new File("src/main/assets/Audio377533/playlist_0/tone_a.mp3").toPath());
        assertTag("DJdonal", "Tones", "2026", mp3);

        // v2.4: synchsafe frame sizes (a 200-byte frame first), TDRC, UTF-8 and ISO-8859-1.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "COMM", new byte[200]);
        frame(frames, "TPE1", text(3, "Zoë"));
        frame(frames, "TDRC", text(0, "2024-05-01"));
        frames.write(new byte[20]);
        ByteArrayOutputStream v24 = new ByteArrayOutputStream();
        v24.write(new byte[] {'I', 'D', '3', 4, 0, 0});
        v24.write(synchsafe(frames.size()));
        frames.writeTo(v24);
        v24.write(new byte[100]);
        assertTag("Zoë", "", "2024", v24.toByteArray());

        // v1 at the end of a file longer than the read buffer; no tag at all.
        byte[] v1 = new byte[128];
        put(v1, 0, "TAG");
        put(v1, 3, "Title");
        put(v1, 33, "Artist");
        put(v1, 63, "Album                         ");
        put(v1, 93, "1999");
        assertTag("Artist", "Album", "1999", cat(new byte[20000], v1));
        assertTag("", "", "", new byte[20000]);
    }

    @Test
    public void id3TasksReportSuccessOrFailure() throws Exception {
        server = Host.contentServer(new File("stubs/content"));
        UrlInfoTask task = new UrlInfoTask(id3);
        run(task, "http://localhost:8377/episode1.mp3");
        assertEquals("Tone Talk", task.metadata.artist);
        run(new UrlInfoTask(id3), "http://localhost:8377/missing.mp3");
        run(new UrlInfoTask(done), "http://localhost:8377/episode2.mp3");
        run(new UrlInfoTask(done), "http://localhost:8377/missing.mp3");
        assertSame(StreamInfo.empty(), results.get(0));
        assertNull(results.get(1));
        assertEquals(TrackInfoTask.Result.Success, results.get(2));
        assertEquals(TrackInfoTask.Result.Failure, results.get(3));

        AssetInfoTask asset = new AssetInfoTask(done);
        run(asset, RuntimeEnvironment.getApplication().getAssets().openFd("Audio377533/playlist_0/tone_c.mp3"));
        assertEquals(TrackInfoTask.Result.Success, results.get(4));
        assertEquals("Tones", asset.metadata.album);
    }

    @Test
    public void cancelledTaskCallsBackNothing() {
        UrlInfoTask task = new UrlInfoTask(id3);
        task.execute("http://localhost:8377/episode1.mp3");
        task.cancel(true);
        assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertTrue(results.isEmpty());
    }

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P> task, P... params) {
        int before = results.size();
        task.execute(params);
        assertTrue(host.runUntil(() -> results.size() > before));
    }

    private static void assertTag(String artist, String album, String year, byte[] file) throws Exception {
        TrackMetadata tag = TrackInfoTask.readId3(new ByteArrayInputStream(file));
        assertEquals(artist + "|" + album + "|" + year, tag.artist + "|" + tag.album + "|" + tag.year);
    }

    private static byte[] text(int encoding, String text) {
        return cat(new byte[] {(byte) encoding},
                text.getBytes(encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] body) {
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(synchsafe(body.length), 0, 4);
        out.write(new byte[2], 0, 2);
        out.write(body, 0, body.length);
    }

    private static byte[] synchsafe(int n) {
        return new byte[] {0, 0, (byte) (n >> 7), (byte) (n & 0x7f)};
    }

    private static void put(byte[] block, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, block, offset, bytes.length);
    }

    private static byte[] cat(byte[] a, byte... b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
