/*
 * Checks that a parent's weights are the sum of its leaves' weights for each weighting, whether
 * leaves are added before or after their parents are linked, and how a leaf without descriptions
 * shows its weight.
 */
package nz.co.evdedor.treemap;

import static nz.co.evdedor.treemap.NodePositionerTest.leaf;
import static nz.co.evdedor.treemap.NodePositionerTest.parent;
import static nz.co.evdedor.treemap.NodePositionerTest.root;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NodeTest {

    @Test
    public void eachNodeWeighsTheSumOfItsLeavesWhateverTheLinkingOrder() {
        // Leaves first
        assertSums(root(parent("schema", parent("table", leaf("rows", 8, 2), leaf("index", 4, 0)), parent("other", leaf("rows2", 1, 1)))));
        // Parent first, as SQLCreator may link them
        Node schema = parent("schema"), table = parent("table"), other = parent("other");
        Node root = root(schema);
        schema.add(table);
        table.add(leaf("rows", 8, 2));
        schema.add(other);
        other.add(leaf("rows2", 1, 1));
        table.add(leaf("index", 4, 0));
        assertSums(root);
    }

    @Test
    public void aLeafMadeWithoutDescriptionsDescribesItsWeightAsANumber() {
        // The leaf's first weight is 8, shown as a plain number.
        assertEquals("8", leaf("rows", 8, 2).getWeightDescription());
    }

    /**
     * Returns the summed weights of the subtree so each level checks itself against its children's
     * sums exactly, for both weightings.
     */
    private static double[] assertSums(Node node) {
        if (node.children.isEmpty())
            return node.weights;
        double[] sum = new double[2];
        for (Node child : node.children) {
            double[] weights = assertSums(child);
            sum[0] += weights[0];
            sum[1] += weights[1];
        }
        assertArrayEquals(sum, node.weights, 0);
        return sum;
    }
}
