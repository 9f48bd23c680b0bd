/*
 * Pairs a category label with a colour value; equality compares labels only, so same-labelled
 * categories with different colours are equal.
 */
package nz.co.evdedor.treemap;

public class NodeCategory {
    public final String label;
    public final int color;

    public NodeCategory(String label, int color) {
        this.label = label;
        this.color = color;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeCategory))
            return false;
        NodeCategory c = (NodeCategory) o;
        return label.equals(c.label);
    }
}
