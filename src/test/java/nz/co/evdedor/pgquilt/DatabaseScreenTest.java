/*
 * Drives the viewer through Screen against the database of with-postgres.sh, checking that the
 * weighting and category controls, refresh, touch and D-pad focus, the menu items, rotation and
 * low memory each update the map, its three lines and its background bitmap. The click, pick and
 * key helpers all end in Screen.settle, so loads, renders, the main looper and any redraw have run
 * before the next assertion.
 */
package nz.co.evdedor.pgquilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import nz.co.evdedor.treemap.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen on the database of with-postgres.sh, which has two weightings and four categories. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatabaseScreenTest {
    private Screen screen;
    private TreeMapView map;

    @Before
    public void start() {
        screen = new Screen(Screen.testDatabase());
        map = screen.map();
    }

    @Test
    public void weightingButtonCyclesAndMenuPicksAndTheLayoutFollows() {
        Node index = screen.node("sales.orders_pkey");
        assertTrue(index.width > 0);
        // The second weighting lays the map out again, and NodePositioner gives a child weighing
        // zero or less a 0 by 0 rectangle.
        click(R.id.weighting_selection);
        // An index has no tuples.
        assertEquals(0, index.width);
        assertTrue(screen.line(R.id.selected_item_weight).startsWith("Tuples: "));
        // Choice 0 of the weightings dialog is the first weighting, Disk Space, so the index gets
        // its area back.
        pick(R.id.menu_weightings, 0);
        assertTrue(index.width > 0);
        assertTrue(screen.line(R.id.selected_item_weight).startsWith("Disk Space: "));
    }

    @Test
    public void categoryButtonCyclesAndMenuPicksAndTheColoursFollow() {
        Bitmap byTable = background();
        click(R.id.category_change);
        assertTrue(screen.line(R.id.selected_item_category).startsWith("Type: "));
        // Colours follow the category, so the drawn background must change.
        assertFalse(byTable.sameAs(background()));
        // Choice 3 is the fourth category, matching the order Table, Type, Tablespace, Owner that
        // DatabaseTest expects of the root.
        pick(R.id.menu_categories, 3);
        assertTrue(screen.line(R.id.selected_item_category).startsWith("Owner: "));
    }

    @Test
    public void refreshFromButtonAndMenuReloadsAndKeepsTheFocus() {
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        String focused = screen.line(R.id.selected_item_label);
        Node root = map.root;
        View button = screen.activity.findViewById(R.id.refresh);
        button.performClick();
        // The load waits in the paused background executor until settle runs it, and the button
        // stays disabled meanwhile.
        assertFalse(button.isEnabled());
        screen.settle();
        assertTrue(button.isEnabled());
        assertNotSame(root, map.root);
        assertEquals(focused, screen.line(R.id.selected_item_label));
        root = map.root;
        assertTrue(shadowOf(screen.activity).clickMenuItem(R.id.refresh));
        screen.settle();
        assertNotSame(root, map.root);
        assertEquals(focused, screen.line(R.id.selected_item_label));
    }

    @Test
    public void anAnnotationEndingAfterAChangeOrARefreshCachesOnlyItsOwnMap() {
        Bitmap byDiskSpace = background();
        screen.activity.findViewById(R.id.weighting_selection).performClick();
        // Leaves the annotation of the Tuples render queued, so it ends during the picks below,
        // after the weighting has changed again.
        renderLeavingTheAnnotationQueued();
        pick(R.id.menu_weightings, 0);
        pick(R.id.menu_weightings, 1);
        pick(R.id.menu_weightings, 0);
        // Returning to Disk Space must give back the very bitmap drawn at the start, so the late
        // annotation did not overwrite that weighting's cached map.
        assertSame(byDiskSpace, background());
        screen.activity.findViewById(R.id.category_change).performClick();
        renderLeavingTheAnnotationQueued();
        Bitmap oldTree = background();
        // The refresh replaces the tree while the old tree's annotation is still queued; the pick
        // after it must draw for the new tree.
        click(R.id.refresh);
        pick(R.id.menu_categories, 1);
        assertNotSame(oldTree, background());
    }

    /** Lays out and draws the map and runs the render that this starts, but not its annotation. */
    private void renderLeavingTheAnnotationQueued() {
        shadowOf(Looper.getMainLooper()).idle();
        map.draw(new Canvas(screen.window));
        // Runs exactly one background task, the render that drawing started; the task it leads to
        // stays queued, as checked below.
        assertTrue(screen.background.runNext());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.background.hasQueuedTasks());
    }

    @Test
    public void touchAndEachDpadKeyFocusAnItemThatTheThreeLinesShow() {
        // A leaf strictly inside the root, so a neighbour exists in each of the four directions.
        Node inner = inner(map.root);
        // Each row holds a key and the pixel one step past inner's edge that way; children tile
        // exactly, so that pixel lies in the neighbour. Inner at x 40 and width 30 gives x 70 for
        // the right key.
        int[][] steps = {
                {KeyEvent.KEYCODE_DPAD_UP, inner.x, inner.y - 1},
                {KeyEvent.KEYCODE_DPAD_DOWN, inner.x, inner.y + inner.height},
                {KeyEvent.KEYCODE_DPAD_LEFT, inner.x - 1, inner.y},
                {KeyEvent.KEYCODE_DPAD_RIGHT, inner.x + inner.width, inner.y}};
        for (int[] step : steps) {
            // Touching the centre focuses inner again, so each key starts from the same item.
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    inner.x + inner.width / 2, inner.y + inner.height / 2, 0));
            assertShows(inner);
            key(step[0]);
            Node focused = screen.node(screen.line(R.id.selected_item_label));
            assertNotSame(inner, focused);
            // The stepped pixel must fall inside the focused item, with its right and bottom edges
            // excluded.
            assertTrue(focused.x <= step[1] && step[1] < focused.x + focused.width
                    && focused.y <= step[2] && step[2] < focused.y + focused.height);
            assertShows(focused);
        }
    }

    @Test
    public void aboutShowsTheAboutText() {
        shadowOf(screen.activity).clickMenuItem(R.id.about);
        assertEquals(screen.activity.getString(R.string.about),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsOpenFromTheMenuKeepWhatIsTypedAndReloadOnReturn() {
        shadowOf(screen.activity).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        // Pauses and stops the viewer as when the settings screen covers it, so the restart below
        // runs the return path.
        screen.controller.pause().stop();
        ConnectionPreferences preferences = Robolectric.buildActivity(ConnectionPreferences.class, intent).setup().get();
        for (String key : new String[] {"demo", "host", "db", "user", "password", "other_connection_options"})
            assertNotNull(preferences.findPreference(key));
        ((EditTextPreference) preferences.findPreference("connection_timeout")).setText("7");
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(preferences).getString("connection_timeout", null));
        Node root = map.root;
        screen.controller.restart().resume();
        screen.settle();
        assertNotSame(root, map.root);
        assertNotNull(map.root);
    }

    @Test
    public void rotationKeepsTheTreeFocusAndBitmapWithoutReloadingOrLoadsAgainAndLowMemoryDropsTheBitmaps() {
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        String focused = screen.line(R.id.selected_item_label);
        Node root = map.root;
        Bitmap bitmap = background();
        rotate();
        // Nothing is queued after turning, so the tree and bitmap came through without a reload or
        // a new render.
        assertFalse(screen.background.hasQueuedTasks());
        screen.settle();
        map = screen.map();
        assertSame(root, map.root);
        assertEquals(focused, screen.line(R.id.selected_item_label));
        assertSame(bitmap, background());
        // Turned while loading, before any item has the focus
        screen.activity.findViewById(R.id.refresh).performClick();
        // Turning while a load is pending must still end with a new tree and a focused item.
        rotate();
        screen.settle();
        map = screen.map();
        assertNotSame(root, map.root);
        assertFalse(screen.line(R.id.selected_item_label).isEmpty());
        screen.activity.onLowMemory();
        // After low memory, switching the category away and back must draw again instead of giving
        // back the dropped bitmap.
        pick(R.id.menu_categories, 1);
        pick(R.id.menu_categories, 0);
        assertNotSame(bitmap, background());
    }

    private void rotate() {
        // recreate builds a new activity, so the field must follow it or later lookups would reach
        // the old one.
        screen.controller.recreate();
        screen.activity = screen.controller.get();
    }

    private void click(int button) {
        screen.activity.findViewById(button).performClick();
        screen.settle();
    }

    private void pick(int menuItem, int choice) {
        shadowOf(screen.activity).clickMenuItem(menuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        screen.settle();
    }

    private void key(int keyCode) {
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        screen.settle();
    }

    private Bitmap background() {
        return ((BitmapDrawable) map.getBackground()).getBitmap();
    }

    private void assertShows(Node node) {
        // Expects the first category and weighting, the state right after start.
        QuiltViewerTest.assertFocused(screen, node.fullLabel, "Table: " + node.getCategory().label,
                "Disk Space: " + node.getWeightDescription());
    }

    /** A leaf with neighbours on all four sides. */
    private Node inner(Node node) {
        // A leaf counts only with a nonzero size and a root pixel beyond each edge; x must be at
        // least 1 so x minus 1 is still inside.
        if (node.children.isEmpty())
            return node.width > 0 && node.height > 0 && node.x > 0 && node.y > 0
                    && node.x + node.width < map.root.width && node.y + node.height < map.root.height ? node : null;
        for (Node child : node.children) {
            Node found = inner(child);
            if (found != null)
                return found;
        }
        return null;
    }
}
