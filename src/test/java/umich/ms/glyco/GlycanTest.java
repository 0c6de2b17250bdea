/*
 * Checks that a Glycan built from residue counts gets the right mass, name, PSM string and
 * elemental formula, and that merging another glycan updates name and mass. It also checks that
 * adding a modification returns a new glycan and leaves the source unchanged, and that the ion
 * formula drops hydrogens for charged residues.
 */
package umich.ms.glyco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GlycanTest {
    private static final GlycanResidue HEX = new GlycanResidue("Hex", "C6H10O5", 0);
    private static final GlycanResidue HEXNAC = new GlycanResidue("HexNAc", "C8H13NO5", 0);

    /**
     * Arguments alternate residue and count; an odd number of arguments throws on the missing
     * count.
     */
    private static Glycan glycan(Object... residueCounts) {
        Map<GlycanResidue, Integer> composition = new HashMap<>();
        for (int i = 0; i < residueCounts.length; i += 2) {
            composition.put((GlycanResidue) residueCounts[i], (Integer) residueCounts[i + 1]);
        }
        return new Glycan(composition);
    }

    @Test
    void massNameAndComposition() {
        Glycan g = glycan(HEXNAC, 1, HEX, 2);
        assertEquals(2 * 162.052823 + 203.079373, g.mass, 1e-5);
        // Hex comes before HexNAc in the name although HexNAc was given first.
        assertEquals("Hex(2)HexNAc(1)", g.name);
        assertEquals("Hex(2)HexNAc(1) % 527.1850", g.toPSMString());
        assertEquals("C20H33NO15", g.getElementalCompositionStr());

        g.addGlycan(glycan(HEX, 1));
        assertEquals("Hex(3)HexNAc(1)", g.name);
        assertEquals(3 * 162.052823 + 203.079373, g.mass, 1e-5);
    }

    @Test
    void modifications() {
        Glycan g = glycan(HEX, 2, HEXNAC, 1);
        GlycanMod sulfo = new GlycanMod("Sulfo", "SO3", 0, List.of(HEX));
        // Sulfo is allowed only on Hex, so the two Hex residues give two sites.
        assertEquals(2, g.getNumAllowedSites(sulfo));

        Glycan modified = g.addMod(sulfo, 1);
        assertEquals("Hex(2)HexNAc(1)Sulfo(1)", modified.name);
        assertEquals(1, modified.numModTypes);
        assertEquals(g.mass + 79.956815, modified.mass, 1e-5);
        assertEquals("Hex(2)HexNAc(1)", g.name);
    }

    @Test
    void ionCompositionRemovesOneHydrogenPerIntrinsicCharge() {
        GlycanResidue charged = new GlycanResidue("Am", "NH4", 1);
        // NH4 with charge 1 loses one H: C6H10O5 plus NH4 minus H gives C6H13NO5.
        assertEquals("C6H13NO5", glycan(HEX, 1, charged, 1).getElementalCompositionOfIon().toString());
        assertEquals("C6H10O5", glycan(HEX, 1).getElementalCompositionOfIon().toString());
        assertNull(glycan(new GlycanResidue("Na", "Na", 1), 1).getElementalCompositionOfIon());
    }
}
