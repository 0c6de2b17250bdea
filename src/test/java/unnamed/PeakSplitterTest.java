/*
 * Checks how PeakSplitter divides a traced intensity profile: the pieces' scan ranges, apexes,
 * intensities and carried fields, and that an unsplit peak comes back as the same object.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class PeakSplitterTest {
    private static Candidate traced(int startScan, int... intensities) {
        // Only the scan range follows the intensities: endScan = startScan + length - 1, so 10
        // with 8 values gives 17.
        Candidate c = new Candidate(startScan, startScan + intensities.length - 1, 0, 6, 0, 16, 0, 0, 3, 8, 0);
        c.intensities = intensities;
        return c;
    }

    @Test
    void splitsAtADeepValleyOnly() {
        // The maxima are 100 and 60 with a valley of 10, which is below 30, half of 60; scan 14,
        // the valley, ends the first piece.
        Candidate twoPeaks = traced(10, 5, 40, 100, 40, 10, 30, 60, 20);
        ArrayList<Candidate> pieces = new PeakSplitter(twoPeaks).split(1);
        assertEquals(2, pieces.size());
        assertEquals(10, pieces.get(0).startScan);
        assertEquals(14, pieces.get(0).endScan);
        assertEquals(12, pieces.get(0).apexScan);
        assertArrayEquals(new int[]{5, 40, 100, 40, 10}, pieces.get(0).intensities);
        assertEquals(15, pieces.get(1).startScan);
        assertEquals(17, pieces.get(1).endScan);
        assertEquals(16, pieces.get(1).apexScan);
        assertEquals(60, pieces.get(1).apexIntensity);
        assertEquals(30, pieces.get(1).startIntensity);
        // The second piece must keep the source's mz value of 3.
        assertEquals(3, pieces.get(1).mz);
        // Each piece needs its own charges list, so adding to one must not show in the other.
        pieces.get(0).charges.add(2);
        assertEquals(0, pieces.get(1).charges.size());

        // the valley (40) is not below half of the smaller maximum (60)
        Candidate shoulder = traced(10, 5, 40, 100, 70, 40, 50, 60, 20);
        assertSame(shoulder, new PeakSplitter(shoulder).split(1).get(0));
        assertEquals(1, new PeakSplitter(shoulder).split(1).size());
    }
}
