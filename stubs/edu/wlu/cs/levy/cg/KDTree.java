// Stand-in for the k-d tree library: a plain k-d tree with insertion and box (range) search.
package edu.wlu.cs.levy.cg;

import java.util.ArrayList;
import java.util.List;

public class KDTree {
    private final int k;
    private KDNode root;

    public KDTree(int k) {
        this.k = k;
    }

    /** Equal keys are allowed; they go to the right. */
    public void insert(double[] key, Object value) {
        KDNode node = new KDNode(key.clone(), value);
        if (root == null) {
            root = node;
            return;
        }
        KDNode at = root;
        for (int depth = 0; ; depth++) {
            int d = depth % k;
            if (key[d] < at.key[d]) {
                if (at.left == null) { at.left = node; return; }
                at = at.left;
            } else {
                if (at.right == null) { at.right = node; return; }
                at = at.right;
            }
        }
    }

    /** The nodes whose keys lie inside the box from lo to hi, bounds included. */
    public List<KDNode> range(double[] lo, double[] hi) {
        List<KDNode> found = new ArrayList<>();
        range(root, 0, lo, hi, found);
        return found;
    }

    private void range(KDNode node, int depth, double[] lo, double[] hi, List<KDNode> found) {
        if (node == null) return;
        int d = depth % k;
        boolean inside = true;
        for (int i = 0; i < k; i++) inside &= node.key[i] >= lo[i] && node.key[i] <= hi[i];
        if (inside) found.add(node);
        if (lo[d] < node.key[d]) range(node.left, depth + 1, lo, hi, found);
        if (hi[d] >= node.key[d]) range(node.right, depth + 1, lo, hi, found);
    }
}
