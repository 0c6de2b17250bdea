package umich.ms.glyco;

import umich.ms.util.ElementalComposition;

/**
 * A glycan residue: its name, elemental composition, the monoisotopic mass of that composition
 * and its intrinsic charge. Residues are ordered by name and print as their name.
 */
public class GlycanResidue implements Comparable<GlycanResidue> {
    public final String name;
    public final ElementalComposition elementalComp;
    public final double mass;
    public final int intrinsicCharge;

    public GlycanResidue(String name, String formula, int intrinsicCharge) {
        this.name = name;
        this.elementalComp = new ElementalComposition(formula);
        // The mass is worked out once, from the formula given here.
        this.mass = elementalComp.getMonoisotopicMass();
        this.intrinsicCharge = intrinsicCharge;
    }

    @Override
    public int compareTo(GlycanResidue other) {
        // Only the name decides the order: two residues with one name compare as 0 whatever their
        // formula or charge.
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
