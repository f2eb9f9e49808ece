package com.ZALRERIA.DJdonal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast host and the radio station that Audio377543's track arrays name. It
 * serves the files of a folder (the feed and its episodes), a live stream at /stream that sends
 * the folder's live.mp3 over and over, and the SHOUTcast status page /7.html, computed from the
 * open stream connections.
 *
 * By hand: java stubs/server/com/ZALRERIA/DJdonal/ContentServer.java [port] [folder]
 * (port 8377 and folder stubs/content by default).
 */
public final class ContentServer {

    static final int DEFAULT_PORT = 8377;

    private final HttpServer server;
    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public ContentServer(int port, File folder, int maxListeners, int bitrate, String songTitle) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        new ContentServer(port, folder, 32, 32, "Tone Radio - Sweep").start();
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (exchange.getRequestURI().getPath().contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, "live.mp3").toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // Only an icy-name header is sent, and the body never carries the metadata blocks that a
        // SHOUTcast server inserts when a client asks with Icy-MetaData, so in this stub the song
        // title is available only from /7.html.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", songTitle);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                out.write(audio);
                out.flush();
                // Paced at the bitrate, as a live stream plays out.
                Thread.sleep(audio.length * 8L / bitrate);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /**
     * SHOUTcast v1's 7.html: current listeners, status (1 on air), peak, maximum, unique
     * listeners, bitrate and the song title.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // The second field is always 1 here, whereas a SHOUTcast server reports 0 while no
            // source is connected.
            body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + listenerAddresses.size() + "," + bitrate + "," + songTitle + "</body></html>";
        }
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                out.write(body);
            }
        }
    }
}
