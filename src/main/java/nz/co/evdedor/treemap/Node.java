/*
 * Represents one rectangle of a treemap tree: a node with labels, a vector of weights, optional
 * per-index categories, and the position and size its layout gives it. Adding a child links it to
 * this node and adds the child's weight vector to this node and to every ancestor, so an interior
 * node's weights are sums over what was added beneath it. The chosen weight and category indices
 * pick which entry is used for sorting, printing and colour, and their setters push them down the
 * whole subtree. describeLayout prints the subtree with children ordered by compareTo, heaviest
 * first.
 */
package nz.co.evdedor.treemap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Node implements Serializable, Comparable<Node> {
    private static final long serialVersionUID = 3120557677073061087L;

    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Null for a root; add sets it, and getCategory and addWeights climb through it.
     */
    public Node parent = null;
    /**
     * Index into weights used for sorting, describing and rendering; setChosenWeight keeps it the
     * same across a subtree.
     */
    public int chosenWeight = 0;
    /**
     * Index into the categories array; a null array or a null entry makes getCategory fall back to
     * the parent.
     */
    public int chosenCategory = 0;

    public final String parent_oid;
    public final String oid;
    public final String fullLabel;
    public final String shortLabel;

    public final List<Node> children;
    public double[] weights;
    private NodeCategory[] categories;
    public String[] weightDescriptions;
    public String[] weightLabels;
    public String[] categoryLabels;

    /**
     * Weights stay null here until the first add, when addWeights makes an array as long as the
     * child's.
     */
    public Node(String fullLabel, String shortLabel) {
        parent_oid = oid = null;
        this.fullLabel = fullLabel;
        this.shortLabel = shortLabel;
        this.children = new LinkedList<Node>();
    }

    public Node(String parent_oid, String oid, String fullLabel, String shortLabel, double[] weights, String[] weightDescriptions, NodeCategory[] categories) {
        this.parent_oid = parent_oid;
        this.oid = oid;
        this.fullLabel = fullLabel;
        this.shortLabel = shortLabel;
        this.weights = weights;
        this.categories = categories;
        children = new ArrayList<Node>();
        this.weightDescriptions = weightDescriptions;
    }

    /**
     * Leaf constructor: children is an immutable empty list, so calling add on this node throws
     * UnsupportedOperationException.
     */
    public Node(String fullLabel, String shortLabel, double[] weights, NodeCategory[] categories) {
        parent_oid = oid = null;
        this.fullLabel = fullLabel;
        this.shortLabel = shortLabel;
        this.weights = weights;
        this.categories = categories;
        children = Collections.emptyList();
    }

    /**
     * Root constructor: the zeroed weight array takes its length from weightLabels, and the two
     * label arrays are what getAvailableWeightings and getAvailableCategories count.
     */
    public Node(String fullLabel, String shortLabel, String[] weightLabels, String[] categoryLabels) {
        parent_oid = oid = null;
        this.fullLabel = fullLabel;
        this.shortLabel = shortLabel;
        children = new LinkedList<Node>();
        this.weights = new double[weightLabels.length];
        this.weightLabels = weightLabels;
        this.categoryLabels = categoryLabels;
    }

    public Node(String fullLabel, String shortLabel, double[] weights, String[] weightDescriptions, NodeCategory[] categories) {
        // The full label also serves as the oid, with no parent oid.
        this(null, fullLabel, fullLabel, shortLabel, weights, weightDescriptions, categories);
    }

    /**
     * The parent link is set before addWeights, so the added node's weights also reach this
     * node's ancestors.
     */
    public Node add(Node node) {
        children.add(node);
        node.parent = this;
        addWeights(node);
        return this;
    }

    public void addWeights(Node node) {
        // A node without weights takes only the length of the first added vector; the loop below
        // then fills it.
        if (weights == null && node.weights != null)
            this.weights = new double[node.weights.length];
        // Adds entry by entry over this node's length, so the added vector must be at least that
        // long.
        for (int i = 0; i < weights.length; i++)
            weights[i] += node.weights[i];
        // The added node, not this one, is passed up, so each ancestor adds the same vector once:
        // adding a leaf of {3} under B, itself under A, raises both B and A by 3.
        if (parent != null)
            parent.addWeights(node);
    }

    public String describeLayout() {
        StringBuilder sb = new StringBuilder();
        describeLayout(sb);
        return sb.toString();
    }

    public void describeLayout(StringBuilder sb) {
        // Each entry reads label = chosen weight [w x h] (area) @ x,y, with any children nested
        // inside braces.
        sb.append(fullLabel); sb.append(" = "); sb.append(weights[chosenWeight]);
        sb.append(" ["); sb.append(width); sb.append(" x "); sb.append(height); sb.append("] (");
        sb.append(width*height); sb.append(") @ ");
        sb.append(x); sb.append(","); sb.append(y);
        if (!children.isEmpty()) {
            sb.append(" {\n");
            // Sorting a copy leaves the children list in insertion order.
            Node[] sortedChildren = children.toArray(new Node[0]);
            Arrays.sort(sortedChildren);
            for (Node child : sortedChildren)
                child.describeLayout(sb);
            sb.append("}");
        }
        sb.append("\n");
    }

    /**
     * Orders by descending chosen weight, so 5 sorts before 3; equal weights fall back to
     * shortLabel order.
     */
    public int compareTo(Node o) {
        return (weights[chosenWeight] < o.weights[o.chosenWeight]) ?  1 :
                (weights[chosenWeight] > o.weights[o.chosenWeight]) ? -1 : shortLabel.compareTo(o.shortLabel);
    }

    public String getWeightDescription() {
        // A leaf made without descriptions shows its weight as a number.
        String description = weightDescriptions == null ? null : weightDescriptions[chosenWeight];
        if (description == null)
            description = String.format("%-1.0f", weights[chosenWeight]);
        return description;
    }

    public void setChosenWeight(int chosenWeight) {
        this.chosenWeight = chosenWeight;
        for (Node child : children)
            child.setChosenWeight(chosenWeight);
    }

    public int getAvailableWeightings() {
        return weightLabels.length;
    }

    public NodeCategory getCategory() {
        // Uses this node's category at the chosen index when present, else the nearest ancestor's.
        return categories == null ? parent.getCategory() :
                (categories[chosenCategory] == null ? parent.getCategory() : categories[chosenCategory]);
    }

    public void setChosenCategory(int chosenCategory) {
        this.chosenCategory = chosenCategory;
        for (Node child : children)
            child.setChosenCategory(chosenCategory);
    }

    public int getAvailableCategories() {
        return categoryLabels.length;
    }

    public String cacheKey() {
        // Nodes with equal size and the same weight and category choices share a key, whatever
        // their labels or position.
        return width + "x" + height + "," + chosenWeight + "," + chosenCategory;
    }
}
