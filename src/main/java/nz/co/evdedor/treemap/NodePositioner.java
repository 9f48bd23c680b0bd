package nz.co.evdedor.treemap;

import java.util.Arrays;

/**
 * Lays out a tree map in whole pixels with the squarified algorithm of Bruls, Huizing and van
 * Wijk. Children tile their parent's rectangle exactly, so stepping one pixel past a node's edge
 * always lands in its neighbour.
 */
public class NodePositioner {

    /**
     * The root's rectangle starts at the origin and spans exactly width by height.
     */
    public static void layout(Node root, int width, int height) {
        position(root, 0, 0, width, height);
    }

    private static void position(Node node, int x, int y, int width, int height) {
        node.x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        if (node.children.isEmpty())
            return;
        // Heaviest first; this sorts a copy, so the children list keeps its order.
        Node[] children = node.children.toArray(new Node[0]);
        Arrays.sort(children);
        int count = 0;
        double total = 0;
        // Children of zero or negative weight get an empty rectangle at the parent's corner. The
        // rest are packed at the front of the array, still heaviest first, and count says how many
        // there are.
        for (Node child : children) {
            if (weight(child) <= 0)
                position(child, x, y, 0, 0);
            else {
                children[count++] = child;
                total += weight(child);
            }
        }
        int start = 0;
        while (start < count) {
            boolean vertical = width >= height; // a column at the left, or else a row at the top
            int side = vertical ? height : width;
            int length = vertical ? width : height;
            // This is pixels per unit of weight in the rectangle still free. Total is cut by each
            // row placed, so the scale stays right as the rectangle shrinks.
            double scale = width * (double) height / total;
            int end = start + 1;
            double rowWeight = weight(children[start]);
            // Adds the next child while that does not make the row's worst aspect ratio worse;
            // children[start] is the row's heaviest and children[end - 1] its lightest. For four
            // weights of 1 in 100 by 100, scale is 2500: one child gives 4, two give 1 and three
            // give 2.25, so the row stops at two and is 50 pixels thick.
            while (end < count && worst(rowWeight, weight(children[start]), weight(children[end - 1]), side, scale)
                    >= worst(rowWeight + weight(children[end]), weight(children[start]), weight(children[end]), side, scale)) {
                rowWeight += weight(children[end]);
                end++;
            }
            // The last row takes what is left, so rounding leaves no gap.
            int thickness = end == count ? length : (int) Math.round(rowWeight / total * length);
            double done = 0;
            int offset = 0;
            for (int i = start; i < end; i++) {
                done += weight(children[i]);
                // The last child in the row runs to the far end of the side.
                int next = i == end - 1 ? side : (int) Math.round(done / rowWeight * side);
                if (vertical)
                    position(children[i], x, y + offset, thickness, next - offset);
                else
                    position(children[i], x + offset, y, next - offset, thickness);
                offset = next;
            }
            if (vertical) {
                x += thickness;
                width -= thickness;
            } else {
                y += thickness;
                height -= thickness;
            }
            total -= rowWeight;
            start = end;
        }
    }

    private static double weight(Node node) {
        return node.weights[node.chosenWeight];
    }

    /**
     * The worst aspect ratio in a row of the given total weight, laid along a side of the given
     * length, whose heaviest and lightest children weigh max and min.
     */
    private static double worst(double rowWeight, double max, double min, int side, double scale) {
        double area = rowWeight * scale, sideSquared = (double) side * side;
        return Math.max(sideSquared * max * scale / (area * area), area * area / (sideSquared * min * scale));
    }
}
