/*
 * Builds small trees with the root, parent and leaf helpers, which NodeTest also uses, lays them
 * out with NodePositioner and checks the rectangles: children tile each parent with areas near
 * their share of the weight, equal weights in a square form a grid, and switching weighting moves
 * the split.
 */
package nz.co.evdedor.treemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NodePositionerTest {
    private static final NodeCategory CATEGORY = new NodeCategory("rows", 0xFF0097C8);

    static Node root(Node... children) {
        Node root = new Node("root", "root", new String[] {"first", "second"}, new String[] {"Type"});
        for (Node child : children)
            root.add(child);
        return root;
    }

    static Node parent(String label, Node... children) {
        // A parent starts with zero weights and no category; adding children fills its weights, as
        // NodeTest checks.
        Node parent = new Node(null, label, label, label, new double[2], new String[2], new NodeCategory[] {null});
        for (Node child : children)
            parent.add(child);
        return parent;
    }

    static Node leaf(String label, double first, double second) {
        return new Node(label, label, new double[] {first, second}, new NodeCategory[] {CATEGORY});
    }

    @Test
    public void childrenTileTheirParentExactlyWithAreasFollowingWeightsAndZeroWeightsGetNone() {
        Node none = leaf("none", 0, 1), negative = leaf("negative", -1, 1);
        Node root = root(leaf("a", 610, 1), leaf("b", 377, 1), parent("c", leaf("c1", 144, 1), leaf("c2", 89, 1), leaf("c3", 55, 1), none),
                leaf("d", 34, 1), leaf("e", 21, 1), leaf("f", 13, 1), negative, leaf("g", 8, 1));
        // Odd sizes make the splits round, testing that rounding leaves neither gaps nor overlaps.
        NodePositioner.layout(root, 479, 331);
        assertEquals(0, root.x);
        assertEquals(0, root.y);
        assertEquals(479, root.width);
        assertEquals(331, root.height);
        assertTiles(root);
        // Width times 1000 plus height is 0 only when both are 0, so zero and negative weights get
        // no area.
        for (Node empty : Arrays.asList(none, negative))
            assertEquals(0, empty.width * 1000 + empty.height);
    }

    private static void assertTiles(Node parent) {
        if (parent.children.isEmpty())
            return;
        double parentArea = parent.width * parent.height, total = 0;
        int area = 0;
        for (Node child : parent.children)
            total += Math.max(0, child.weights[child.chosenWeight]);
        for (Node child : parent.children) {
            assertTrue(parent.x <= child.x && child.x + child.width <= parent.x + parent.width);
            assertTrue(parent.y <= child.y && child.y + child.height <= parent.y + parent.height);
            for (Node other : parent.children)
                assertTrue(child == other || child.x + child.width <= other.x || other.x + other.width <= child.x
                        || child.y + child.height <= other.y || other.y + other.height <= child.y);
            double expected = Math.max(0, child.weights[child.chosenWeight]) / total * parentArea;
            // Each side is rounded to whole pixels, so the area may miss its share by about width
            // plus height; the tolerance allows that plus 2.
            assertEquals(expected, child.width * child.height, child.width + child.height + 2);
            area += child.width * child.height;
            assertTiles(child);
        }
        // With overlaps ruled out above, equal total area means the children leave no gap.
        assertEquals(parent.width * parent.height, area);
    }

    @Test
    public void fourEqualChildrenInASquareMakeATwoByTwoGrid() {
        // Adding b to a's column lowers the worst ratio from 4 to 1, and adding c would raise it
        // to 2.25, so a 50-wide column of two forms and the rest splits into rows of 50. Equal
        // weights leave placement to the sort, so rectangles are compared sorted.
        Node root = root(leaf("a", 1, 1), leaf("b", 1, 1), leaf("c", 1, 1), leaf("d", 1, 1));
        NodePositioner.layout(root, 100, 100);
        String[] rectangles = new String[4];
        for (int i = 0; i < 4; i++) {
            Node child = root.children.get(i);
            rectangles[i] = child.x + "," + child.y + " " + child.width + "x" + child.height;
        }
        Arrays.sort(rectangles);
        assertEquals("[0,0 50x50, 0,50 50x50, 50,0 50x50, 50,50 50x50]", Arrays.toString(rectangles));
    }

    @Test
    public void changingTheWeightingChangesTheLayout() {
        Node small = leaf("small", 1, 3), large = leaf("large", 3, 1);
        Node root = root(small, large);
        // With the first weights, large takes round(3/4 of 400) = 300 pixels first and small the
        // last 100; the second weights swap this.
        NodePositioner.layout(root, 400, 100);
        assertEquals(100, small.width);
        root.setChosenWeight(1);
        NodePositioner.layout(root, 400, 100);
        assertEquals(300, small.width);
        assertNotEquals(small.x, large.x);
        assertTiles(root);
    }
}
