/*
 * Drives the two list screens through a row's long-press menu and checks each way of setting a
 * system sound. Audio377533 plays packaged tracks. Audio377543 loads a three-row feed from a
 * ContentServer, which openFeed starts on stubs/content and the @After method stops. Every test
 * begins with mounted storage and the write-settings operation refused. grantAndSet walks the
 * whole grant path in order: explanation dialog, settings screen, then storage request.
 * assertDefault waits for the background copy and checks that the default URI names the row
 * inserted into the fake media provider, while the refusal tests check a toast and that no service
 * was started.
 */
package com.ZALRERIA.DJdonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * A row's context menu makes its track the ringtone, notification or alarm sound once the app
 * may change system settings and save files.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest {

    /**
     * Granted or denied on the application shadow, and also sent back as the single permission
     * name in answerStorage's reply.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** Menu positions on a phone, and the storage request codes. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Registered under the authority "media", the one MediaStore uses, so rows the app inserts
     * through MediaStore land here and can be read back through rowUri and row.
     */
    private final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    /**
     * Set only by openFeed, so stopServer must allow null for tests that use the asset screen
     * alone.
     */
    private ContentServer server;

    /**
     * A device with storage, where the app may not change system settings.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starting refused makes a test's first menu choice show the explanation dialog rather
        // than go straight to the storage request.
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void assetBecomesTheRingtone() {
        grantAndSet(host.launch(Audio377533.class).get(), 0, RINGTONE);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.mp3");
    }

    @Test
    public void assetsBecomeTheNotificationAndAlarmSounds() {
        Activity screen = host.launch(Audio377533.class).get();
        // The same screen is reused, and grantAndSet refuses both grants again first, so the
        // second sound also goes through the full dialog, settings and permission sequence.
        grantAndSet(screen, 1, NOTIFICATION);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_c.mp3");
        grantAndSet(screen, 2, ALARM);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_e.mp3");
    }

    @Test
    public void episodeIsDownloadedAsTheNotificationSound() throws IOException {
        // Row 1 of the feed is an episode; matching its length against the served file shows the
        // whole download reached the notifications folder.
        grantAndSet(openFeed(), 1, NOTIFICATION);
        File file = assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "episode1.mp3");
        assertEquals(new File("stubs/content/episode1.mp3").length(), file.length());
    }

    @Test
    public void liveStreamIsRefused() throws IOException {
        // Both grants are in place beforehand, so any refusal here can only come from the row
        // itself, the live stream at position 2.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(STORAGE);
        Activity screen = openFeed();
        String[] types = {"ringtone", "notification sound", "alarm sound"};
        for (int item = RINGTONE; item <= ALARM; item++) {
            // item runs from 1 to 3, so types[item - 1] gives the matching wording, e.g. ALARM (3)
            // gives "alarm sound".
            shadowOf(host.longPress(screen, 2)).clickOnItem(item);
            assertEquals("A live stream cannot be set as the " + types[item - 1] + ".",
                    ShadowToast.getTextOfLatestToast());
            // No service start means the refusal happened on the screen, before any copy began.
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }

    @Test
    public void decliningSetsNothing() {
        Activity screen = host.launch(Audio377533.class).get();
        shadowOf(host.longPress(screen, 0)).clickOnItem(RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative answer and the pending work, no settings screen may have been
        // started.
        host.run();
        assertNull(shadowOf(screen).getNextStartedActivity());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With settings writable, the menu goes straight to the storage request, whose code is the
        // menu item.
        shadowOf(host.longPress(screen, 0)).clickOnItem(RINGTONE);
        answerStorage(screen, RINGTONE, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void noStorageOrNoPhone() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(STORAGE);
        // Unmounted storage is reported by a toast before any service starts, even though both
        // grants are present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity screen = host.launch(Audio377533.class).get();
        shadowOf(host.longPress(screen, 0)).clickOnItem(NOTIFICATION);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // With no phone radio the menu drops its ringtone item, so the positions in RINGTONE,
        // NOTIFICATION and ALARM no longer apply, and the titles are read from a fresh menu
        // instead.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ListAdapter items = host.longPress(screen, 0).getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            titles.append(items.getItem(i)).append(';');
        }
        assertEquals("Track info;Set as notification sound;Set as alarm sound;Share;", titles.toString());
    }

    /**
     * Chooses the row's menu item, accepts the write-settings dialog, returns from the settings
     * screen with the grant, and grants the storage permission the screen then asks for.
     */
    private void grantAndSet(Activity screen, int row, int item) {
        // Both grants are refused first, so the sequence starts from the same point whatever
        // earlier calls granted.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(host.longPress(screen, row)).clickOnItem(item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, this app needs permission to change system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The positive button must have started the system write-settings screen for this package,
        // for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.ZALRERIA.DJdonal", settings.intent.getDataString());
        // The grant is switched on before the result is delivered, so any check made when the
        // result arrives already sees it.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage grant is applied before the answer, so a later permission check agrees with
        // the granted result.
        shadowOf(app).grantPermissions(STORAGE);
        answerStorage(screen, item, PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The system answers the storage request, which must have the code.
     */
    private void answerStorage(Activity screen, int requestCode, int result) {
        // Robolectric records the permission request as an activity started for a result, and its
        // request code must be the chosen menu item, e.g. 2 for NOTIFICATION.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // One name and one result at the same index make up the answer to the request.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /**
     * Waits for the default of the type: the media store row of the file, which exists.
     */
    private File assertDefault(int type, String folder, String name) {
        // The copy runs off the main thread, so pending work runs until a default appears; if
        // runUntil returns false, the test fails.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
        assertEquals(media.rowUri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // The inserted row's DATA column must be the absolute path in the public folder, e.g. the
        // ringtones folder plus tone_a.mp3.
        assertEquals(file.getAbsolutePath(), media.row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(file.exists());
        return file;
    }

    private Activity openFeed() throws IOException {
        server = Host.contentServer(new File("stubs/content"));
        Activity screen = host.launch(Audio377543.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The feed is fetched from the server, so the list is ready only once the adapter reports
        // its three rows.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        return screen;
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }
}
