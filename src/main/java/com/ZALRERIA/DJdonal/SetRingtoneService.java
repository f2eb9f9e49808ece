/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras, copy streams the track from assets or the network into the public folder chosen by
 * directoryFor, and addToMediaStore registers that file. RingtoneManager then points the type's
 * default at the new row. Any IOException or RuntimeException in these steps becomes an ERROR
 * broadcast, so a failure in any step still ends in a broadcast.
 */
package com.ZALRERIA.DJdonal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public sounds folders and makes it the default sound of a type.
 * The intent gives the track (AUDIO_ITEM), its playlist's asset folder (AUDIO_FOLDER) and the
 * RingtoneManager type (RINGTONE_TYPE). The outcome is broadcast locally: RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String AUDIO_ITEM = "com.ZALRERIA.DJdonal.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.ZALRERIA.DJdonal.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.ZALRERIA.DJdonal.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.ZALRERIA.DJdonal.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.ZALRERIA.DJdonal.SetRingtoneService.ERROR";
    private static final String ERROR_MESSAGE = "com.ZALRERIA.DJdonal.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the track, adds it to the media store as a sound of the type only, makes it the
     * default of that type and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, which directoryFor and addToMediaStore then
        // treat as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing AUDIO_ITEM gives a null item; using it throws a NullPointerException here,
            // and the catch turns that into an ERROR broadcast.
            File file = copy(item, folder, type);
            // The default is set only after the media store has returned a row, because
            // addToMediaStore throws rather than return null.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, type));
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
        }
        // LocalBroadcastManager matches categories the way other intent filters do, so a receiver
        // must list CATEGORY_DEFAULT to hear either outcome.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the track into the public folder of the type, named after the last segment of its
     * uri. A copy that fails midway is deleted.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // The input is opened before the output, so a source that can't be opened fails before any
        // file is created.
        try (InputStream in = open(item, folder)) {
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        }
        return file;
    }

    /**
     * An asset is read from the playlist's asset folder; any other track is downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the asset root, so folder shows and uri a.mp3 open
            // shows/a.mp3.
            return getAssets().open(folder + "/" + item.uri);
        }
        // For any uri that is not http or https, the cast throws ClassCastException, which
        // onHandleIntent reports as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        return connection.getInputStream();
    }

    /**
     * Maps the type to a public folder; TYPE_RINGTONE and any unlisted value, such as TYPE_ALL,
     * use the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Adds the file to the media store as a sound of the type only and returns the row's uri.
     */
    @SuppressWarnings("deprecation")
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one flag is true for each of the three known types; any other type gives a row
        // with all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not add " + file);
        }
        return uri;
    }
}
