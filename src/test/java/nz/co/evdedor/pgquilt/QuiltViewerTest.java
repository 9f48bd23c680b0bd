/*
 * Checks the demo data, which loads without a server, and the dialog shown when no host is set,
 * whose neutral button loads that demo.
 */
package nz.co.evdedor.pgquilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;

import java.util.Map;

import nz.co.evdedor.treemap.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuiltViewerTest {

    @Test
    public void demoStartLaysOutDrawsAndFocusesTheLargestItem() {
        Screen screen = new Screen(Map.of("demo", true));
        TreeMapView map = screen.map();
        // Four schemas from sample.csv; its table with no space at all is left out.
        assertEquals("Database Tables", map.root.fullLabel);
        assertEquals(4, map.root.children.size());
        // The root is laid out one pixel narrower and shorter than the view.
        assertEquals(map.getWidth() - 1, map.root.width);
        assertEquals(map.getHeight() - 1, map.root.height);
        assertFocused(screen, "audit.events rows", "Type: rows", "Disk Space: 20 MB");
        // The first child at each of three levels, which the test takes as the item with the most
        // space.
        Node largest = map.root.children.get(0).children.get(0).children.get(0);
        int colour = ((BitmapDrawable) map.getBackground()).getBitmap().getPixel(largest.x + largest.width / 2, largest.y + largest.height / 2);
        // A nonzero pixel at its centre shows the background was drawn there.
        assertNotEquals(0, colour);
    }

    @Test
    public void noHostEndsInTheDialogWhoseTryDemoLoadsTheSample() {
        Screen screen = new Screen(Map.of());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.activity.getString(R.string.ermsg_no_host), shadowOf(dialog).getMessage().toString());
        // The neutral button is the dialog's demo choice.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        screen.settle();
        assertFocused(screen, "audit.events rows", "Type: rows", "Disk Space: 20 MB");
    }

    /**
     * Shared with DatabaseScreenTest; compares the three lines under the map with the expected
     * label, category and weight.
     */
    static void assertFocused(Screen screen, String label, String category, String weight) {
        assertEquals(label, screen.line(R.id.selected_item_label));
        assertEquals(category, screen.line(R.id.selected_item_category));
        assertEquals(weight, screen.line(R.id.selected_item_weight));
    }
}
