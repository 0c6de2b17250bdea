// Stand-in for the k-d tree library's node: a key and its stored value v.
package edu.wlu.cs.levy.cg;

public class KDNode {
    final double[] key;
    public final Object v;
    KDNode left, right;

    KDNode(double[] key, Object v) {
        this.key = key;
        this.v = v;
    }
}
