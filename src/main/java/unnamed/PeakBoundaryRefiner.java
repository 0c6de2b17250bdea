package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rebuilds a candidate's trace from the binned frames, summing the points of its window and
 * sub-window that lie inside its m/z and ion mobility box, and settles its start, apex and end.
 */
public class PeakBoundaryRefiner {
    /**
     * Each scan holds parallel per-point arrays, indexed [window][sub-window]. An empty list marks
     * a scan with no data.
     */
    private final ArrayList<int[][]>[] mzIndicesByBin, imIndicesByBin, intensitiesByBin;
    private final ArrayList<Integer> frameIndices;

    public PeakBoundaryRefiner(ArrayList<int[][]>[] mzIndicesByBin, ArrayList<int[][]>[] imIndicesByBin,
                               ArrayList<int[][]>[] intensitiesByBin, ArrayList<Integer> frameIndices) {
        this.mzIndicesByBin = mzIndicesByBin;
        this.imIndicesByBin = imIndicesByBin;
        this.intensitiesByBin = intensitiesByBin;
        this.frameIndices = frameIndices;
    }

    /**
     * The apex is the highest scan between the candidate's start and end. From it the peak reaches
     * out at most reach scans on each side, while the trace does not rise again and stays at
     * minIntensity or above, and is then widened to at least minScans scans.
     */
    public void refine(Candidate c, int reach, int minIntensity, int minScans) {
        int last = frameIndices.size() - 1;
        // 5 extra scans before the start let intensities carry up to 5 lead-in scans.
        int lo = Math.max(0, c.startScan - reach - 5);
        int hi = Math.min(last, c.endScan + reach);
        int[] trace = new int[hi - lo + 1];
        for (int scan = lo; scan <= hi; scan++) {
            trace[scan - lo] = (int) sumBox(c, scan, null);
        }

        // The apex is sought only within the old start and end, which must lie in the frame list.
        // Ties keep the earliest scan.
        int apex = c.startScan;
        for (int scan = c.startScan; scan <= c.endScan; scan++) {
            if (trace[scan - lo] > trace[apex - lo]) apex = scan;
        }
        int start = apex, end = apex;
        // Growth stops at the first rise or at the first scan below minIntensity, so a shoulder
        // ends the peak.
        while (start - 1 >= Math.max(lo, apex - reach) && trace[start - 1 - lo] >= minIntensity
                && trace[start - 1 - lo] <= trace[start - lo]) start--;
        while (end + 1 <= Math.min(hi, apex + reach) && trace[end + 1 - lo] >= minIntensity
                && trace[end + 1 - lo] <= trace[end - lo]) end++;
        // Widening ignores intensity and alternates left then right. It stops short of minScans
        // once both edges of the loaded trace are reached.
        while (end - start + 1 < minScans && (start > lo || end < hi)) {
            if (start > lo) start--;
            if (end - start + 1 < minScans && end < hi) end++;
        }

        c.startScan = start;
        c.endScan = end;
        c.apexScan = apex;
        c.scanIntensities = Arrays.copyOfRange(trace, start - lo, end - lo + 1);
        // Up to 5 scans before the start are included, e.g. start 3 gives 3 lead-in scans.
        // scanIntensities covers start to end only.
        c.intensities = Arrays.copyOfRange(trace, start - Math.min(5, start) - lo, end - lo + 1);
        c.highestPeak = trace[apex - lo];
        c.startIntensity = trace[start - lo];
        // These are frame numbers, not positions.
        c.startIndex = frameIndices.get(start);
        c.endIndex = frameIndices.get(end);

        double[] centre = new double[2];
        double sum = sumBox(c, apex, centre);
        // This is the intensity-weighted mean bin at the apex, e.g. bins 100 (intensity 3) and 102
        // (intensity 1) give 100.5. An empty box falls back to the tracked bin.
        c.mzBin = sum > 0 ? centre[0] / sum : c.mz;
        c.imBin = sum > 0 ? centre[1] / sum : c.im;
    }

    // Sums the candidate's box in one scan; with centre, also adds up the m/z and mobility bins
    // weighted by intensity.
    private long sumBox(Candidate c, int scan, double[] centre) {
        if (mzIndicesByBin[scan].isEmpty()) return 0;
        int[] mz = mzIndicesByBin[scan].get(c.windowIndex)[c.subwindowIndex];
        int[] im = imIndicesByBin[scan].get(c.windowIndex)[c.subwindowIndex];
        int[] intensity = intensitiesByBin[scan].get(c.windowIndex)[c.subwindowIndex];
        long sum = 0;
        for (int k = 0; k < mz.length; k++) {
            // Box bounds are inclusive.
            if (mz[k] < c.mzStart || mz[k] > c.mzEnd || im[k] < c.imStart || im[k] > c.imEnd) continue;
            sum += intensity[k];
            if (centre != null) {
                // Computed in double so bin x intensity cannot overflow int.
                centre[0] += (double) mz[k] * intensity[k];
                centre[1] += (double) im[k] * intensity[k];
            }
        }
        return sum;
    }
}
