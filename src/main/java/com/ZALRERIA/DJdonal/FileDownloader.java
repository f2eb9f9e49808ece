/*
 * An IntentService that works through queued requests on one worker thread, streams each URL
 * response into a file, and reports each stage by local broadcast. onStartCommand runs before an
 * intent is queued, so a CANCEL adds its address to the shared cancelled set at once. Both a
 * running read loop and any queued request for that address see that entry. The CANCEL intent
 * itself reaches onHandleIntent later and clears the entry.
 */
package com.ZALRERIA.DJdonal;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING at the start,
 * PROGRESS while reading, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Each broadcast
 * carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT
 * among them). A response whose Content-Type is in UNACCEPTABLE_MIME_TYPES is an error. Nothing is
 * kept at TO_PATH unless the download completes.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ZALRERIA.DJdonal.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ZALRERIA.DJdonal.extra.FROM_URI";
    /**
     * Least time between two PROGRESS broadcasts, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Addresses whose CANCEL has arrived. Each is removed when its CANCEL intent, queued behind the
     * downloads it cancels, reaches onHandleIntent.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download that is
     * running or queued for its FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // This is added here on the main thread because onHandleIntent would only see the
            // CANCEL after the downloads queued ahead of it had finished.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued before this CANCEL has now been handled, so removing the
            // address lets a later request for it run.
            cancelled.remove(fromUri);
            return;
        }
        // A request that was queued before its CANCEL arrived is reported CANCELLED without
        // opening a connection.
        if (cancelled.contains(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File file = new File(intent.getStringExtra("com.ZALRERIA.DJdonal.extra.TO_PATH"));
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // getContentType below sends the request, so the Accept header has to be set before
            // it.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ZALRERIA.DJdonal.extra.ACCEPT_HEADER"));
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.ZALRERIA.DJdonal.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is compared without its parameters, so text/html; charset=UTF-8 is checked
            // as text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                error = "Unacceptable content type " + type;
            } else {
                // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then
                // carries -1.
                long total = connection.getContentLength();
                long bytes = 0;
                long lastProgress = 0;
                // Both streams are closed when this block ends, before the file may be deleted
                // below.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked before each read, so a CANCEL stops the loop once the
                    // current buffer has been written.
                    for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // lastProgress starts at 0, so the first buffer normally sends PROGRESS
                        // and later ones wait at least 500 ms.
                        if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                            lastProgress = SystemClock.uptimeMillis();
                            Intent progress = new Intent();
                            progress.putExtra("com.ZALRERIA.DJdonal.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.ZALRERIA.DJdonal.extra.TOTAL_BYTES", total);
                            broadcast(intent, "PROGRESS", progress);
                        }
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A partial or refused file is deleted on error or cancel, so TO_PATH keeps only complete
        // downloads; when both happen, ERROR is what gets reported.
        if (error != null || cancelled.contains(fromUri)) {
            file.delete();
            if (error != null) {
                Intent message = new Intent();
                message.putExtra("com.ZALRERIA.DJdonal.extra.ERROR_MESSAGE", error);
                broadcast(intent, "ERROR", message);
            } else {
                broadcast(intent, "CANCELLED", null);
            }
        } else {
            broadcast(intent, "DOWNLOADED", null);
        }
    }

    /**
     * Broadcasts the result what with the request's extras, plus those of more when given.
     */
    private void broadcast(Intent request, String what, Intent more) {
        Intent intent = new Intent("com.ZALRERIA.DJdonal.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied first and the extras of more after them, so more's values
        // win on a clash.
        intent.putExtras(request);
        if (more != null) {
            intent.putExtras(more);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
