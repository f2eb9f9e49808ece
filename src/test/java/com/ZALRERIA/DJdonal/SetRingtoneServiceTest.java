package com.ZALRERIA.DJdonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * SetRingtoneService copies a track into the public folder of its type, adds it to the media
 * store, makes it the default of the type and broadcasts the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String SERVICE = "com.ZALRERIA.DJdonal.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private MediaStoreProvider media;
    private Playlist playlist;
    private Intent outcome;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio377533/playlist_0";
        playlist = expander.fromResources(context, R.array.Audio377533_track_files,
                R.array.Audio377533_track_titles, R.array.Audio377533_track_descriptions,
                R.array.Audio377533_track_types).build();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                outcome = intent;
            }
        }, filter);
    }

    @Test
    public void assetBecomesTheRingtone() {
        set(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE);
        File file = assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.mp3");
        assertEquals(12546, file.length());
        assertEquals("Tone A", media.row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void notificationAndAlarmLandInTheirFolders() {
        set(playlist.getItem(1), RingtoneManager.TYPE_NOTIFICATION);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_c.mp3");
        assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        set(playlist.getItem(2), RingtoneManager.TYPE_ALARM);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_e.mp3");
        assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void remoteEpisodeIsDownloaded() throws Exception {
        ContentServer server = Host.contentServer(new File("stubs/content"));
        try {
            set(new AudioItem("Episode 1", "http://localhost:8377/episode1.mp3", "", AudioItem.Type.REMOTE),
                    RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop();
        }
        File file = assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "episode1.mp3");
        assertEquals(new File("stubs/content/episode1.mp3").length(), file.length());
    }

    @Test
    public void missingAssetIsAnError() {
        set(new AudioItem("Gone", "gone.mp3", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SERVICE + "ERROR", outcome.getAction());
        assertTrue(outcome.getStringExtra(SERVICE + "ERROR_MESSAGE").contains("gone.mp3"));
        assertFalse(publicFile(Environment.DIRECTORY_RINGTONES, "gone.mp3").exists());
    }

    private void set(AudioItem item, int type) {
        outcome = null;
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", playlist.folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
        assertTrue(host.runUntil(() -> outcome != null));
    }

    /**
     * RINGTONE_SET came, the file is in the folder and the row added for it is the default.
     */
    private File assertSet(int type, String folder, String name) {
        assertEquals(SERVICE + "RINGTONE_SET", outcome.getAction());
        File file = publicFile(folder, name);
        assertEquals(file.getAbsolutePath(), media.row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(media.rowUri, RingtoneManager.getActualDefaultRingtoneUri(context, type));
        return file;
    }

    private static File publicFile(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }
}
