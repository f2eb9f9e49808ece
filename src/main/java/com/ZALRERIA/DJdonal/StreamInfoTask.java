/*
 * An AsyncTask: doInBackground fetches /7.html from the stream's host and port and parses it with
 * STATUS into a new StreamInfo kept in a field. onPostExecute then hands the result to whichever
 * of the listener or callback the constructor set. Each constructor sets exactly one of them and
 * passes nulls to TrackInfoTask, whose onPostExecute this class replaces.
 */
package com.ZALRERIA.DJdonal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page (7.html on the stream's host and port).
 */
class StreamInfoTask extends TrackInfoTask<String> {

    interface Callback {
        void onStreamInfoTaskFinished(TrackInfoTask.Result result, StreamInfo info);
    }

    interface Listener {
        void onStreamInfo(StreamInfo info);

        void onStatus(String html, int status);
    }

    /**
     * SHOUTcast v1's body: current listeners, status, peak, maximum, unique listeners, bitrate
     * and the song title, which may itself hold commas.
     */
    private static final Pattern STATUS = Pattern.compile(
            "<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>", Pattern.DOTALL);

    private final ShoutcastInfoListener listener;
    private final Callback callback;
    /**
     * Set by doInBackground and read by onPostExecute; info stays null unless parsing succeeds.
     */
    private String streamUri;
    private StreamInfo info;

    StreamInfoTask(ShoutcastInfoListener listener) {
        super(null, null);
        this.listener = listener;
        this.callback = null;
    }

    StreamInfoTask(Callback callback) {
        super(null, null);
        this.listener = null;
        this.callback = callback;
    }

    /**
     * Reads and parses the status page of the stream uris[0]; Failure when the page can't be read
     * or is not a status page.
     */
    @Override
    protected Result doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            // A uri without a port gives getPort() -1, which the URL constructor reads as the
            // protocol's default port.
            URL stream = new URL(streamUri);
            URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // SHOUTcast answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            }
            // DOTALL lets the greedy title group run across line breaks up to the last </body>.
            // For example, <body>3,1,10,100,5,128,Song, Live</body> gives current 3, status 1,
            // peak 10, max 100, unique 5, bitrate 128 and title "Song, Live".
            Matcher matcher = STATUS.matcher(new String(page.toByteArray(), StandardCharsets.UTF_8));
            // A page without the six leading comma-separated numbers is a Failure, even though it
            // was read.
            if (!matcher.find()) {
                return Result.Failure;
            }
            info = new StreamInfo();
            info.currentListeners = Integer.parseInt(matcher.group(1));
            info.status = Integer.parseInt(matcher.group(2));
            info.peakListeners = Integer.parseInt(matcher.group(3));
            info.maxListeners = Integer.parseInt(matcher.group(4));
            info.uniqueListeners = Integer.parseInt(matcher.group(5));
            info.bitrate = Integer.parseInt(matcher.group(6));
            // trim drops the whitespace before </body>.
            info.songTitle = matcher.group(7).trim();
            return Result.Success;
        } catch (IOException e) {
            return Result.Failure;
        }
    }

    /**
     * On success the listener gets (null, info); on failure it gets (stream uri, null), which the
     * screen keeps to skip that stream's next lookup. The callback gets (result, info or null).
     */
    @Override
    protected void onPostExecute(Result result) {
        if (listener != null) {
            listener.onResult(result == Result.Success ? null : streamUri, info);
        }
        if (callback != null) {
            callback.onStreamInfoTaskFinished(result, info);
        }
    }
}
