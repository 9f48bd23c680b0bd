package nz.co.evdedor.pgquilt;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric, as Android would; not a test, so the plain test command leaves
 * it out (see README). Takes the settings from -D properties named after the preference keys,
 * writes the window to target/quilt.png and prints the focused item's three lines, or the
 * dialog's message when the load fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuiltLauncher {

    @Test
    public void start() throws IOException {
        Map<String, Object> settings = new HashMap<>();
        // Only properties that are set are saved. Screen clears the rest, so the app's defaults
        // apply to them.
        for (String key : new String[] {"host", "db", "user", "password", "other_connection_options", "connection_timeout"})
            if (System.getProperty(key) != null)
                settings.put(key, System.getProperty(key));
        // Always saved. Boolean.getBoolean is true only when the property is "true", ignoring
        // case.
        settings.put("demo", Boolean.getBoolean("demo"));
        Screen screen = new Screen(settings);
        // The path is relative to the working directory, and target must already exist.
        try (OutputStream out = new FileOutputStream("target/quilt.png")) {
            screen.window.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A null root means the load failed and its dialog is showing.
        if (screen.map().root == null)
            System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        else
            for (int id : new int[] {R.id.selected_item_label, R.id.selected_item_category, R.id.selected_item_weight})
                System.out.println(screen.line(id));
    }
}
