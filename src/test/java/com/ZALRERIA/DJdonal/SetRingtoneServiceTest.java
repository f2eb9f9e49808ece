/*
 * Starts SetRingtoneService directly, without a screen, and waits for the result it sends by local
 * broadcast. setUp builds the asset playlist from the Audio377533 resource arrays only to get the
 * folder handed to the service. It also registers a receiver that stores the latest RINGTONE_SET
 * or ERROR intent in outcome. set clears outcome, starts the service and runs pending work until a
 * broadcast arrives.
 */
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
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * SetRingtoneService broadcasts an error for a track it can't copy and leaves no file behind;
 * RingtoneScreenTest sets sounds through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * A prefix shared by the action names and the extra keys.
     */
    private static final String SERVICE = "com.ZALRERIA.DJdonal.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private Playlist playlist;
    private Intent outcome;

    @Before
    public void setUp() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio377533/playlist_0";
        playlist = expander.fromResources(context, R.array.Audio377533_track_files,
                R.array.Audio377533_track_titles, R.array.Audio377533_track_descriptions,
                R.array.Audio377533_track_types).build();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent with no categories still matches; the default category also lets a broadcast
        // that carries it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                outcome = intent;
            }
        }, filter);
    }

    @Test
    public void missingAssetIsAnError() {
        set(new AudioItem("Gone", "gone.mp3", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SERVICE + "ERROR", outcome.getAction());
        assertTrue(outcome.getStringExtra(SERVICE + "ERROR_MESSAGE").contains("gone.mp3"));
        // The failed copy must not leave a file in the ringtones folder.
        assertFalse(publicFile(Environment.DIRECTORY_RINGTONES, "gone.mp3").exists());
    }

    private void set(AudioItem item, int type) {
        // Cleared so that the wait below is ended only by this call's broadcast.
        outcome = null;
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", playlist.folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
        assertTrue(host.runUntil(() -> outcome != null));
    }

    private static File publicFile(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }
}
