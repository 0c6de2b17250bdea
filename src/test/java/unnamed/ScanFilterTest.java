/*
 * Checks which fragment peaks ScanFilter keeps for a precursor: those whose apex, mobility bin and
 * profile shape are close to the precursor's. It also checks that raising the fifth argument from
 * 2 to 500 admits the weaker fragment as well.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScanFilterTest {
    private static final double IM_RESOLUTION = 0.004;

    // A peak whose trace runs over scans apex-5 to apex+5, with the given shape and mobility bin.
    private static Candidate peak(int apex, double imBin, int height, boolean dip) {
        // Apex - 5 to apex + 5 is 11 scans, matching the 11 entries of scanIntensities.
        Candidate c = new Candidate(apex - 5, apex + 5, 0, 6, 0, 16, 0, 0, 3, 8, 0);
        c.apexScan = apex;
        c.imBin = imBin;
        c.highestPeak = height;
        c.scanIntensities = new int[11];
        c.apexProfile = new double[15];
        for (int i = -5; i <= 5; i++) {
            // The Gaussian is exp(-i²/8); dip inverts it, so at the apex (i = 0) the trace falls
            // to 0 while apexProfile stays 1.
            double shape = Math.exp(-i * i / 8.0);
            c.scanIntensities[i + 5] = (int) (height * (dip ? 1 - shape : shape));
            // apexProfile has 15 points with the apex at index 7; indices 0, 1, 13 and 14 stay 0.
            c.apexProfile[i + 7] = shape;
        }
        return c;
    }

    @Test
    void keepsCoElutingFragmentsUpToTheMostIntense() {
        ScanFilter filter = new ScanFilter(0.0048, 0.01, 3, 0.3, 2, IM_RESOLUTION);
        Candidate precursor = peak(20, 225, 1000, false);
        Candidate kept1 = peak(20, 225, 300, false);
        Candidate kept2 = peak(22, 227, 200, false);
        Candidate weaker = peak(19, 224, 100, false);
        Candidate late = peak(24, 225, 900, false);
        // The apex of late is 4 scans after 20, and otherMobility is 3 mobility bins above 225.
        Candidate otherMobility = peak(20, 228, 900, false);
        Candidate notCorrelated = peak(20, 225, 900, true);
        List<Candidate> fragments = List.of(weaker, late, kept2, otherMobility, kept1, notCorrelated);

        // The result is in falling height, 300 then 200, whatever the input order.
        assertEquals(List.of(kept1, kept2), filter.filter(precursor, fragments));
        assertEquals(List.of(kept1, kept2, weaker),
                new ScanFilter(0.0048, 0.01, 3, 0.3, 500, IM_RESOLUTION).filter(precursor, fragments));
    }
}
