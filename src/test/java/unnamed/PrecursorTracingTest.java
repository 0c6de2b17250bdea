/*
 * Runs the MS1 stages on a synthetic run written to a temporary folder. Frame analysis gives the
 * resolutions, peak tracing fills peak lists per isolation window, and the isotope finder selects
 * precursors and marks isotope peaks as assigned. The tests check that the four precursors come
 * with their charge, apex and three isotopes, and that the mass defect filter decides whether
 * 615.10 is selected. They also check that a window with one wide subwindow holds no duplicate
 * peaks, and that incomplete cycles are dropped from the frame lists.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SyntheticRun;

class PrecursorTracingTest {
    @TempDir
    Path dir;

    // The MS1 stages joined as drabeBexMainClass joins them; returns the selected peaks and all peaks.
    private List<List<Candidate>> trace(boolean massDefectFilter) throws Exception {
        String run = dir.resolve("sample.d").toString();
        SyntheticRun.write(Path.of(run));
        FrameDiffAnalyzer frames = new FrameDiffAnalyzer(run, 2);
        // The resolutions are fixed multiples, 2.0 and 2.4, of the smallest spacings that the
        // frame analysis reports.
        double imResolution = frames.getMinImDiff() * 2.0, mzResolution = frames.getMinMzDiff() * 2.4;
        PeakTracer tracer = new PeakTracer(run, imResolution, mzResolution, frames.getMaxIm(), frames.getMs1Frames(),
                frames.getMs2Frames(), frames.getMs1RetentionTimes(), dir.toString(), 1000, 8, 2);
        // traceAll runs first; refinePeaks then returns the traced peaks grouped by isolation
        // window.
        tracer.traceAll();
        HashMap<IsolationWindow, ArrayList<Candidate>> peaks = tracer.refinePeaks();
        TracePeakIsotopeFinder finder = new TracePeakIsotopeFinder(peaks, 1, 4, imResolution, mzResolution,
                frames.getMs1RetentionTimes(), 2, dir.toString(), 10, 0.02, 3, massDefectFilter, 0.1, 0.7);
        finder.detectPeaks();
        List<Candidate> selected = new ArrayList<>(), all = new ArrayList<>();
        finder.getSelectedPeaks().values().forEach(selected::addAll);
        peaks.values().forEach(all::addAll);
        for (Candidate c : all) {
            // find is also used on the selected list with m/z values, which works only if those
            // peaks are objects from these lists.
            c.mzBin *= mzResolution;  // in m/z from here on
        }
        return List.of(selected, all);
    }

    private static Candidate find(List<Candidate> peaks, double mz) {
        for (Candidate c : peaks) {
            // The first peak within 0.003 m/z wins; if none is that close, the result is null.
            if (Math.abs(c.mzBin - mz) < 0.003) return c;
        }
        return null;
    }

    @Test
    void findsPrecursorsWithChargeAndIsotopes() throws Exception {
        List<List<Candidate>> result = trace(true);
        for (int p = 0; p < 4; p++) {
            double[] precursor = SyntheticRun.PRECURSORS[p];
            Candidate c = find(result.get(0), precursor[0]);
            assertNotNull(c, "precursor " + precursor[0]);
            assertTrue(c.charges.contains((int) precursor[1]), precursor[0] + " charges " + c.charges);
            // The apex scan must lie within 2 of the precursor's apex cycle.
            assertEquals(precursor[2], c.apexScan, 2);
            for (int iso = 1; iso <= 3; iso++) {
                // Isotope n lies n × 1.00335 / z above the monoisotopic m/z; for 437.56 at charge
                // 3, isotope 1 is at about 437.894.
                Candidate isotope = find(result.get(1), precursor[0] + iso * 1.00335 / precursor[1]);
                assertTrue(isotope != null && isotope.assigned, precursor[0] + " isotope " + iso);
            }
        }
        assertNull(find(result.get(0), 615.10));

        // A second trace with the mass defect filter off rewrites the run and must select 615.10
        // at charge 2 only.
        Candidate outsideMassDefect = find(trace(false).get(0), 615.10);
        assertNotNull(outsideMassDefect);
        assertEquals(List.of(2), outsideMassDefect.charges);
    }

    @Test
    void windowWithOneSubwindowKeepsEachPeakOnce() throws Exception {
        String run = dir.resolve("sample.d").toString();
        SyntheticRun.write(Path.of(run));
        FrameDiffAnalyzer frames = new FrameDiffAnalyzer(run, 2);
        // subwindows wider than the isolation windows
        PeakTracer tracer = new PeakTracer(run, frames.getMinImDiff() * 2.0, frames.getMinMzDiff() * 2.4, frames.getMaxIm(),
                frames.getMs1Frames(), frames.getMs2Frames(), frames.getMs1RetentionTimes(), dir.toString(), 10000, 8, 2);
        tracer.traceAll();
        int peaks = 0;
        for (ArrayList<Candidate> list : tracer.refinePeaks().values()) {
            Set<String> seen = new HashSet<>();
            for (Candidate c : list) {
                // The key joins scan range, m/z bin and mobility bin, so a repeat within one
                // window means the same peak was stored twice.
                assertTrue(seen.add(c.startScan + " " + c.endScan + " " + c.mzBin + " " + c.imBin), "twice: " + c.mzBin);
            }
            peaks += list.size();
        }
        assertTrue(peaks >= 4, peaks + " peaks");
    }

    @Test
    void incompleteCyclesAreDiscarded() throws Exception {
        Path run = dir.resolve("short.d");
        SyntheticRun.write(run);
        List<String> frameLines = new ArrayList<>(Files.readAllLines(run.resolve("frames.tsv")));
        frameLines.remove(frameLines.size() - 1);  // the last cycle's second MS2 frame
        frameLines.remove(5);  // frame 5, the first MS2 frame of the second cycle
        Files.write(run.resolve("frames.tsv"), frameLines);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out while the analyzer is built so the discard message can be read;
        // finally restores it even if construction throws.
        System.setOut(new PrintStream(printed, true));
        FrameDiffAnalyzer frames;
        try {
            frames = new FrameDiffAnalyzer(run.toString(), 2);
        } finally {
            System.setOut(stdout);
        }
        // Cycle 2 keeps frames 4 and 6 and the last cycle keeps two frames; all four are dropped,
        // which gives the count of 4.
        assertTrue(printed.toString().contains("Discarded 4 frames."), printed.toString());
        assertEquals(SyntheticRun.CYCLES - 2, frames.getMs1Frames().size());
        assertEquals(2 * (SyntheticRun.CYCLES - 2), frames.getMs2Frames().size());
        // With frames 4 to 6 gone, the second kept MS1 frame is frame 7.
        assertEquals(7, frames.getMs1Frames().get(1));

        // frames 1 to 7 keep one cycle, so three of four threads get no MS1 frame
        Files.write(run.resolve("frames.tsv"), frameLines.subList(0, 7));
        // The file keeps the header and frames 1, 2, 3, 4, 6 and 7; with one thread and with four
        // the minima and maxima must agree.
        FrameDiffAnalyzer oneThread = new FrameDiffAnalyzer(run.toString(), 1);
        FrameDiffAnalyzer fourThreads = new FrameDiffAnalyzer(run.toString(), 4);
        assertEquals(oneThread.getMinImDiff(), fourThreads.getMinImDiff());
        assertEquals(oneThread.getMinMz(), fourThreads.getMinMz());
        assertEquals(oneThread.getMaxMz(), fourThreads.getMaxMz());
    }
}
