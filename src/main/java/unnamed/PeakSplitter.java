package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cuts a traced candidate that holds several elution peaks at the valleys between them.
 */
public class PeakSplitter {
    /** A valley splits two maxima when it lies below this share of the smaller one. */
    private static final double VALLEY_SHARE = 0.5;

    private final Candidate candidate;

    public PeakSplitter(Candidate candidate) {
        this.candidate = candidate;
    }

    /**
     * A maximum is a scan higher than every other scan within radius of it. Two neighbouring
     * maxima whose valley lies well below the smaller become separate candidates, cut at the
     * valley: each keeps its own scans, apex and trace, and a copy of the rest. A trace with a
     * single maximum comes back alone.
     */
    public ArrayList<Candidate> split(int radius) {
        // A piece's scans are counted from startScan by position in intensities.
        int[] trace = candidate.intensities;
        ArrayList<Integer> cuts = new ArrayList<>();
        int best = -1;
        for (int i = 0; i < trace.length; i++) {
            if (!isMaximum(trace, i, radius)) continue;
            if (best >= 0) {
                int valley = best;
                // The valley is the lowest scan between the two maxima, the earliest on ties.
                for (int j = best; j <= i; j++) {
                    if (trace[j] < trace[valley]) valley = j;
                }
                // E.g. maxima of 1000 and 600 need a valley below 300.
                if (trace[valley] < VALLEY_SHARE * Math.min(trace[best], trace[i])) {
                    cuts.add(valley);
                    // After a cut the new maximum starts the next peak, whatever its height.
                    best = i;
                    continue;
                }
            }
            // Otherwise the higher maximum stands for the merged peak, and later valleys are
            // measured against it.
            if (best < 0 || trace[i] > trace[best]) best = i;
        }

        ArrayList<Candidate> pieces = new ArrayList<>();
        if (cuts.isEmpty()) {
            pieces.add(candidate);
            return pieces;
        }
        // Each cut scan ends the piece on its left. The last piece runs to the end of the trace.
        cuts.add(trace.length - 1);
        int from = 0;
        for (int to : cuts) {
            Candidate piece = candidate.copy();
            piece.startScan = candidate.startScan + from;
            piece.endScan = candidate.startScan + to;
            piece.intensities = Arrays.copyOfRange(trace, from, to + 1);
            int apex = 0;
            for (int j = 1; j < piece.intensities.length; j++) {
                if (piece.intensities[j] > piece.intensities[apex]) apex = j;
            }
            piece.apexScan = piece.startScan + apex;
            piece.apexIntensity = piece.intensities[apex];
            piece.startIntensity = piece.intensities[0];
            pieces.add(piece);
            from = to + 1;
        }
        return pieces;
    }

    private static boolean isMaximum(int[] trace, int i, int radius) {
        // A zero or negative scan is never a maximum.
        if (trace[i] <= 0) return false;
        for (int j = Math.max(0, i - radius); j <= Math.min(trace.length - 1, i + radius); j++) {
            // An equal scan before i blocks i but an equal scan after does not, so a flat top
            // counts once, at its first scan.
            if (j < i ? trace[j] >= trace[i] : j > i && trace[j] > trace[i]) return false;
        }
        return true;
    }
}
