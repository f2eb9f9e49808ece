/*
 * Renders one screen without a display and saves it to disk for inspection. start picks the
 * activity class from the screen property and starts a ContentServer only when the default port is
 * free, stopping only a server it started itself. It then launches the activity through Host and
 * waits for its list. save lays the window out at 480 by 800 pixels, writes a PNG and passes the
 * same tree to dump, which writes one indented line per visible view.
 */
package com.ZALRERIA.DJdonal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;

/**
 * The README's start command, not a test of its own: opens the screen named by -Dscreen
 * through its launcher entry, with the host doing its part and the content server up unless
 * one already runs, and saves what it shows as target/screens/SCREEN.png and SCREEN.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // With no -Dscreen the asset screen is shown; any other name must be an Activity in this
        // package, or the lookup or the cast throws.
        String screen = System.getProperty("screen", "Audio377533");
        // A port already taken counts as a server already running, so that server is used rather
        // than starting a second one.
        ContentServer server = portIsFree() ? Host.contentServer(new File("stubs/content")) : null;
        try {
            Host host = new Host();
            Activity activity = host.launch(Class.forName("com.ZALRERIA.DJdonal." + screen)
                    .asSubclass(Activity.class)).get();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // The result is not checked, so a list that never fills is still saved.
            host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            host.run();
            save(activity.getWindow().getDecorView(), new File("target/screens/" + screen));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static boolean portIsFree() {
        // The probe socket closes again at once, leaving the port free for contentServer to bind.
        try (ServerSocket socket = new ServerSocket(ContentServer.DEFAULT_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void save(View root, File name) throws IOException {
        name.getParentFile().mkdirs();
        // There is no real window size, so the root is measured and laid out at a fixed 480 by 800
        // to match the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter(name + ".txt", "UTF-8")) {
            dump(root, "", text);
        }
        System.out.println("Saved " + name + ".png and " + name + ".txt");
    }

    private static void dump(View view, String indent, PrintWriter out) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of -1 or below have no resource entry, so only positive ids are looked up.
        String id = view.getId() != View.NO_ID && view.getId() > 0
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each level adds two spaces, so a TextView one level down with id title_text showing Tone
        // A prints as two spaces, then TextView #title_text "Tone A".
        out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
