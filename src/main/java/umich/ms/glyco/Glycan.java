/*
 * Represents a glycan as a map from residue to count, with its mass and name cached in public
 * fields at construction. The mass is the sum of each residue's mass times its count, and the name
 * lists residues with nonzero counts in sorted order. addMod builds a new glycan on a copied map,
 * while addGlycan changes this one in place and refreshes the cached name and mass.
 */
package umich.ms.glyco;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import umich.ms.util.ElementalComposition;

public class Glycan {
    public Map<GlycanResidue,Integer> composition;
    public double mass;
    public String name;
    public int numModTypes;

    /**
     * Stores the given map itself rather than a copy, so a later addGlycan call also changes the
     * caller's map.
     */
    public Glycan(Map<GlycanResidue,Integer> comp){
        this.composition = comp;
        mass = computeMonoisotopicMass();
        name = toString();
        numModTypes = 0;
    }

    public Glycan(Map<GlycanResidue,Integer> comp, int numModTypes){
        this.composition = comp;
        mass = computeMonoisotopicMass();
        name = toString();
        this.numModTypes = numModTypes;
    }

    public double computeMonoisotopicMass(){
        return computeCompositionMass(composition);
    }

    public static double computeCompositionMass(Map<GlycanResidue,Integer> comp){
        double mass = 0;
        for (Map.Entry<GlycanResidue,Integer> e : comp.entrySet()){
            mass += e.getKey().mass * e.getValue();
        }
        return mass;
    }

    /**
     * Sums the counts of the residue types the mod requires; two of one required type and one of
     * another give 3.
     */
    public int getNumAllowedSites(GlycanMod mod){
        int allowedSites = 0;
        for (GlycanResidue gr : mod.requiredRes){
            allowedSites += composition.getOrDefault(gr, 0);
        }
        return allowedSites;
    }

    /**
     * The mod is stored as a residue key in a copied map, replacing any earlier count for it, and
     * the result has one more modification type; this glycan stays unchanged.
     */
    public Glycan addMod(GlycanMod mod, int numModSites){
        HashMap<GlycanResidue,Integer> modComposition = new HashMap<>(this.composition);
        modComposition.put(mod, numModSites);
        return new Glycan(modComposition, numModTypes+1);
    }

    public int getNumResidues(){
        int num = 0;
        for (int n: composition.values()){
            num += n;
        }
        return num;
    }

    @Override
    public String toString(){
        return toGlycanString(composition);
    }

    public static String toGlycanString(Map<GlycanResidue,Integer> composition){
        StringBuilder output = new StringBuilder();
        ArrayList<GlycanResidue> keys = new ArrayList<>(composition.keySet());
        Collections.sort(keys);
        for (GlycanResidue gr : keys){
            if (composition.get(gr) > 0){
                output.append(gr.toString()).append("(").append(composition.get(gr)).append(")");
            }
        }

        return output.toString();
    }

    public String toPSMString(){
        // %% prints a literal percent sign, so a mass of 910.3278 gives the name followed by " %
        // 910.3278".
        return String.format("%s %% %.4f", this, mass);
    }

    public String getElementalCompositionStr(){
        return getElementalComposition().toString();
    }

    public ElementalComposition getElementalComposition(){
        ElementalComposition ec = new ElementalComposition("");
        for (GlycanResidue residue : composition.keySet()){
            ec.addComposition(residue.elementalComp, false, composition.get(residue));
        }
        return ec;
    }

    /**
     * Each residue with positive intrinsic charge removes one hydrogen per unit of charge per
     * copy; charge 1 with count 2 removes 2 H. The check runs on the composition built so far, so
     * the result can depend on key order, and null is returned when the subtraction is invalid.
     */
    public ElementalComposition getElementalCompositionOfIon(){
        ElementalComposition ec = new ElementalComposition("");
        ElementalComposition proton = new ElementalComposition("H");
        for (GlycanResidue residue : composition.keySet()){
            ec.addComposition(residue.elementalComp, false, composition.get(residue));
            if (residue.intrinsicCharge > 0){
                if (ec.isValidSubtraction(proton, residue.intrinsicCharge*composition.get(residue))) {
                    ec.addComposition(proton, true, residue.intrinsicCharge * composition.get(residue));
                }
                else {
                    return null;
                }
            }
        }
        return ec;
    }

    /** Add another glycan (and its mass) to this one */
    public void addGlycan(Glycan g){
        // Counts are summed per residue, and numModTypes is left unchanged.
        for (Map.Entry<GlycanResidue,Integer> e : g.composition.entrySet()){
            composition.put(e.getKey(), composition.getOrDefault(e.getKey(), 0)+e.getValue());
        }
        name = toString();
        mass = computeMonoisotopicMass();
    }
}
