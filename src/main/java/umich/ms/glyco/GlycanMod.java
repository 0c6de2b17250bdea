package umich.ms.glyco;

import java.util.List;

/**
 * A modification of glycan residues: a residue of its own that can sit only on the residues it
 * requires.
 */
public class GlycanMod extends GlycanResidue {
    public final List<GlycanResidue> requiredRes;

    /**
     * The list is stored as passed, so later changes to it are seen by this modification.
     */
    public GlycanMod(String name, String formula, int intrinsicCharge, List<GlycanResidue> requiredRes) {
        super(name, formula, intrinsicCharge);
        this.requiredRes = requiredRes;
    }
}
