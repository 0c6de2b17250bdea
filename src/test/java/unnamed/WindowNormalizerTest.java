package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WindowNormalizerTest {
    @Test
    void profileSpansSevenScansEachSideOfTheApex() {
        // 23 values: five before startScan, then the 18 scans 10 to 27.
        Candidate c = new Candidate(10, 27, 0, 6, 0, 16, 0, 0, 3, 8, 0);
        c.apexScan = 18;
        // five leading scans before startScan, then a triangle that peaks at the apex (index 13)
        c.intensities = new int[23];
        for (int i = 0; i < 23; i++) c.intensities[i] = 100 - 5 * Math.abs(i - 13);
        new WindowNormalizer(50).normalizeProfile(c);
        // the smoothed apex is (90 + 95 + 100 + 95 + 90) / 5 = 94
        assertEquals(1.0, c.apexProfile[7], 1e-9);
        // Index 0 is scan 11, seven before the apex: 100 - 5 × 7 = 65, and a 5-point mean on a
        // straight flank is also 65.
        assertEquals(65 / 94.0, c.apexProfile[0], 1e-9);
        assertEquals(65 / 94.0, c.apexProfile[14], 1e-9);
    }
}
