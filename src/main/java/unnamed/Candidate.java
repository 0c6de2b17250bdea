package unnamed;

import java.util.ArrayList;

/**
 * One traced peak. Scans are positions in the traced frame list; m/z and ion mobility are bins.
 * Tracker fills the tracking fields, PeakTracer the trace, PeakBoundaryRefiner the refined
 * boundaries and TracePeakIsotopeFinder the charges and isotopes.
 */
public class Candidate implements Cloneable {
    // tracking
    public int startScan, endScan, apexScan;
    public int mz, im, mzStart, mzEnd, imStart, imEnd;
    public int windowIndex, subwindowIndex;
    public int missCount, peakSlice, peakIntensity, referenceIntensity;
    public int ratio;

    // trace
    public int[] intensities;
    public int apexIntensity, startIntensity;
    public int id;

    // refinement
    public double mzBin, imBin;
    public int highestPeak;
    public int[] scanIntensities;
    public double[] apexProfile;
    public int startIndex, endIndex;

    // isotopes and charge
    public ArrayList<Integer> charges = new ArrayList<>();
    public ArrayList<double[]> isotopes = new ArrayList<>();
    public ArrayList<Long> linked = new ArrayList<>();
    public boolean assigned;

    public Candidate(int startScan, int endScan, int mzStart, int mzEnd, int imStart, int imEnd, int missCount,
                     int intensity, int mz, int im, int subwindowIndex) {
        this.startScan = startScan;
        this.endScan = endScan;
        this.mzStart = mzStart;
        this.mzEnd = mzEnd;
        this.imStart = imStart;
        this.imEnd = imEnd;
        this.missCount = missCount;
        this.peakIntensity = intensity;
        // Both intensity fields start from the tracked intensity.
        this.referenceIntensity = intensity;
        this.mz = mz;
        this.im = im;
        this.subwindowIndex = subwindowIndex;
        // peakSlice starts equal to endScan.
        this.peakSlice = endScan;
    }

    public double mzCenter(double mzBinWidth) {
        // The refined bin times the bin width, e.g. bin 12500.4 at width 0.04 gives 500.016. This
        // is 0 until PeakBoundaryRefiner sets mzBin.
        return mzBin * mzBinWidth;
    }

    public double imCenter(double imBinWidth) {
        return imBin * imBinWidth;
    }

    /** A copy with its own lists, for the pieces PeakSplitter cuts. */
    public Candidate copy() {
        try {
            // The clone is shallow, so intensities, scanIntensities and apexProfile stay shared
            // with the original. A piece has to replace these arrays, not edit them.
            Candidate c = (Candidate) clone();
            // The lists get their own copies so each piece can gain charges or links without
            // touching the others.
            c.charges = new ArrayList<>(charges);
            c.isotopes = new ArrayList<>(isotopes);
            c.linked = new ArrayList<>(linked);
            return c;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since Candidate implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
