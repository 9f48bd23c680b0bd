package nz.co.evdedor.pgquilt;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import nz.co.evdedor.treemap.Node;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts QuiltViewer as Android would under Robolectric, and runs its background tasks, its main
 * looper and the drawing of its window until nothing is left to do.
 */
class Screen {
    final PausedExecutorService background = new PausedExecutorService();
    final ActivityController<QuiltViewer> controller;
    QuiltViewer activity;
    Bitmap window;

    /** Saves these settings alone, as the settings screen would, then starts the activity. */
    Screen(Map<String, ?> settings) {
        // Clearing first keeps settings from earlier tests from carrying over. commit writes them
        // before the activity reads them.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear();
        // Only Boolean and String values are handled. Booleans are stored as booleans, and
        // everything else is cast to String.
        for (Map.Entry<String, ?> setting : settings.entrySet())
            if (setting.getValue() instanceof Boolean)
                editor.putBoolean(setting.getKey(), (Boolean) setting.getValue());
            else
                editor.putString(setting.getKey(), (String) setting.getValue());
        editor.commit();
        // Set before the activity starts, so even its first AsyncTask waits on this executor until
        // runAll or runNext.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(QuiltViewer.class).setup();
        activity = controller.get();
        settle();
    }

    /** The database of with-postgres.sh. */
    static Map<String, String> testDatabase() {
        // Map.of rejects null values, so every TESTDB_ variable must be set.
        return Map.of("host", System.getenv("TESTDB_HOST"), "db", System.getenv("TESTDB_NAME"),
                "user", System.getenv("TESTDB_USER"), "password", System.getenv("TESTDB_PASSWORD"));
    }

    /**
     * Draws the window when the map asked for it, as a hardware-accelerated window calls onDraw
     * only for invalidated views, then runs what that queued, until nothing is left.
     */
    void settle() {
        // Drawing can queue a render, and a task can post to the looper. So this repeats until a
        // pass runs no task and the looper is idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (window == null || map().isDirty()) {
                View decor = activity.getWindow().getDecorView();
                // A fresh bitmap is sized to the window each time, so it follows a rotation.
                window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(window));
            }
        } while (background.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    TreeMapView map() {
        return activity.findViewById(R.id.tree_map);
    }

    /** The node of the map's tree with the given full label. */
    Node node(String fullLabel) {
        return find(map().root, fullLabel);
    }

    private static Node find(Node node, String fullLabel) {
        // Searches depth-first; the first match wins, and null means none.
        if (node.fullLabel.equals(fullLabel))
            return node;
        for (Node child : node.children) {
            Node found = find(child, fullLabel);
            if (found != null)
                return found;
        }
        return null;
    }

    String line(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
