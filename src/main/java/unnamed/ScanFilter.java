package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the fragments that belong with a precursor: their apex lies within deltaApexRT scans and
 * deltaApexIM (1/K0) of the precursor's, their trace correlates with the precursor's apex profile
 * by at least ms1Ms2Corr, and of those at most the rfMax most intense are kept.
 * The m/z resolution that drabeBexMainClass passes first takes no part in these rules.
 */
public class ScanFilter {
    private final double deltaApexIM;
    private final int deltaApexRT;
    private final double ms1Ms2Corr;
    private final int rfMax;
    private final double imResolution;

    public ScanFilter(double mzResolution, double deltaApexIM, int deltaApexRT, double ms1Ms2Corr, int rfMax, double imResolution) {
        this.deltaApexIM = deltaApexIM;
        this.deltaApexRT = deltaApexRT;
        this.ms1Ms2Corr = ms1Ms2Corr;
        this.rfMax = rfMax;
        this.imResolution = imResolution;
    }

    public ArrayList<Candidate> filter(Candidate precursor, List<Candidate> fragments) {
        ArrayList<Candidate> kept = new ArrayList<>();
        for (Candidate f : fragments) {
            // Bounds are inclusive: an apex exactly deltaApexRT scans away is kept.
            if (Math.abs(f.apexScan - precursor.apexScan) > deltaApexRT) continue;
            // Both centres are in 1/K0 after scaling by imResolution.
            if (Math.abs(f.imCenter(imResolution) - precursor.imCenter(imResolution)) > deltaApexIM) continue;
            if (TracePeakIsotopeFinder.profileCorrelation(precursor, f) < ms1Ms2Corr) continue;
            kept.add(f);
        }
        // The sort is stable, so fragments of equal height keep their input order.
        kept.sort(Comparator.comparingInt((Candidate f) -> f.highestPeak).reversed());
        // The cut is copied so the result holds only the first rfMax fragments.
        return kept.size() > rfMax ? new ArrayList<>(kept.subList(0, rfMax)) : kept;
    }
}
