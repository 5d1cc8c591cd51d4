package com.obsabex.landrule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsabex.landrulemodel.types.SellaVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.map.MapDownloader;
import app.map2.MapConfig;
import app.sellavex.MapLoader;
import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test: Surefire's name patterns don't match it). Starts the game-server
 * stand-in on 127.0.0.1 and points the client at it, then starts the program the way the host
 * does (the manifest's Application, then the launcher activity), prints what the screen shows and
 * saves a screenshot. -Dclick=TEXT taps the main-menu button with that text and shows the screen
 * it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Builds the board of a map from its asset, as the single-player game does. */
    public static SellaVex loadBoard(String mapName) {
        // The map cache is updated before MapLoader reads the map, and the loaded map is wrapped
        // in a MapConfig only to take its board. Any exception on the way is rethrown unchecked
        // with the original as its cause, so callers such as the server built in run handle no
        // checked exceptions.
        try {
            MapDownloader.updateMapCache(RuntimeEnvironment.getApplication(), mapName);
            return new MapConfig(mapName, MapLoader.load(RuntimeEnvironment.getApplication(), mapName, false)).getBoard();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        // Every board the server needs is built by loadBoard from the app's own map assets.
        GameServer server = new GameServer(0, Launcher::loadBoard);
        server.start();
        System.setProperty("landrule.server", server.getServerUrl());
        try {
            // setup() drives the activity through create, start and resume, so its views are laid
            // out before show measures and draws them.
            Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            show(activity, "main");
            String click = System.getProperty("click", "");
            if (!click.isEmpty()) {
                View button = findByText(activity.getWindow().getDecorView(), click);
                if (button == null) {
                    throw new IllegalArgumentException("No view shows \"" + click + "\"");
                }
                button.performClick();
                // Runs the work the click posted to the main looper, so any startActivity call it
                // makes is recorded before the check below.
                ShadowLooper.idleMainLooper();
                // Robolectric records started activities rather than launching them; null means
                // the tap started nothing.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    System.out.println("Tapping \"" + click + "\" opened no screen.");
                } else {
                    // The recorded intent names the target class, and building that class with the
                    // same intent passes its extras along.
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    show(Robolectric.buildActivity(screen, next).setup().get(), "click");
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search in child order that returns the first shown TextView whose text equals
     * the target, ignoring case. Buttons extend TextView, so -Dclick=play finds a button reading
     * "Play". isShown also needs every ancestor visible. Returns null when nothing matches.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(root, "  ");
        // The bitmap takes the decor view's laid-out size, so this relies on the activity having
        // been through setup(). The file lands in target/ relative to the working directory and is
        // named after the screen: main.png or click.png.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree. The indent is passed
     * down unchanged, so the listing is flat rather than nested. TextViews with empty text print
     * nothing.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
