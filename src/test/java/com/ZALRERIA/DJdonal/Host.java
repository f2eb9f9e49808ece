/*
 * Tests create a Host before touching the app: its constructor wipes the app's statics, gives
 * every media source a fixed duration, and registers bind answers, which builds the services it
 * answers with. After that, tests call run to let the main looper's work and any started intents
 * play out, or runUntil when worker threads are involved. service hands out the same instance that
 * binds and started intents reach, so a test can call the service directly and see what a screen
 * sees.
 */
package com.ZALRERIA.DJdonal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, which leaves it out: it keeps one instance
 * of each service the app starts or binds, answers the screens' binds with those services'
 * binders, delivers each started intent to onStartCommand, and tells ShadowMediaPlayer about
 * the media the app opens (ten seconds each). No class of the app is replaced.
 */
final class Host {

    /**
     * Duration in milliseconds that ShadowMediaPlayer reports for every source; tests idle this
     * long to reach a track's end.
     */
    static final int MEDIA_DURATION = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, built lazily by service and shared by binds and started
     * intents, so a screen's binder and onStartCommand reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start ids given to onStartCommand count up from 1 across all intents this Host delivers.
     */
    private int startId;

    Host() {
        // Must come first: answerBind below builds the services, which would otherwise see statics
        // from the previous test.
        startNewProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        // Both audio actions bind to the same AudioService instance.
        answerBind("com.ZALRERIA.DJdonal.audio.action.START", AudioService.class);
        answerBind("com.ZALRERIA.DJdonal.audio.action.PLAY", AudioService.class);
        answerBind("com.ZALRERIA.DJdonal.AudioCache.action.START", AudioCacheService.class);
    }

    /**
     * Each test is a new process: the app's static state, and the local broadcast receivers of
     * the last test's services, are gone.
     */
    private static void startNewProcess() {
        try {
            for (Class<?> owner : new Class<?>[]{AudioService.class, AudioCacheService.class,
                    Audio377533_PlaylistManager.class, Audio377543_PlaylistManager.class}) {
                // Clears every static, non-final reference field of those classes; primitives and
                // static finals keep their values.
                for (Field field : owner.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                            && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // Dropping the support library's singleton makes getInstance build a new manager, so
            // receivers registered by earlier tests' services no longer get broadcasts.
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The content server on its default port, serving the given folder.
     */
    static ContentServer contentServer(File folder) throws IOException {
        // The two 32s and the title come back in InfoTaskTest's checks of the status page.
        return new ContentServer(ContentServer.DEFAULT_PORT, folder, 32, 32, "Tone Radio - Sweep").start();
    }

    private void answerBind(String action, Class<? extends Service> serviceClass) {
        // The shadow answers a bind whose intent matches this one, so action and component must be
        // those the app binds with.
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    <T extends Service> T service(Class<T> serviceClass) {
        // Built with create only, so onCreate runs once per class per Host; started intents reach
        // it later through run.
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Opens a screen through its launcher entry in the manifest, as a launcher would.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // setPackage keeps the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                ActivityController<T> controller = Robolectric.buildActivity(screen,
                        launcher.setClassName(app, info.activityInfo.name)).setup();
                run();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /**
     * The options menu item with that id, as the screen's toolbar holds it.
     */
    static MenuItem optionsItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Long-presses a row of the screen's list and returns the context menu that opens; its items
     * are chosen with shadowOf(menu).clickOnItem(position).
     */
    AlertDialog longPress(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        run();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs the main thread and delivers the intents started so far until neither has work left.
     */
    void run() {
        Intent intent;
        do {
            // Idling first lets posted work start services; a delivered intent can post more work
            // or start more services, so the loop repeats until a pass finds no started intent.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    // The service class is taken from the intent's component name.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (intent != null);
    }

    /**
     * Runs the app, worker threads included, until the condition holds or 15 seconds pass.
     */
    boolean runUntil(BooleanSupplier condition) {
        // Worker threads finish in real time, so this polls every 20 ms and runs the main looper
        // between polls to deliver what they post; an interrupt counts as failure.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
