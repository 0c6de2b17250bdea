/*
 * Groups peak candidates into isotope envelopes and gives each a charge. detectPeaks puts every
 * candidate into a 3-D KD-tree keyed on m/z bin, ion-mobility bin and apex scan. It then runs one
 * assignment task per isolation window on a thread pool to choose charges, and linkNeighbors marks
 * each charged candidate's isotope peaks as assigned. Charged, unassigned candidates are collected
 * per window into selectedPeaks, which writeTracedPeaks writes out and getSelectedPeaks returns,
 * so detectPeaks must run before either. Charges are chosen by comparing peak-height ratios
 * against theoretical isotope distributions from IsotopeDistributionApi.
 */
package unnamed;

import edu.wlu.cs.levy.cg.KDNode;
import edu.wlu.cs.levy.cg.KDTree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import precise.IsotopeDistributionApi;

public class TracePeakIsotopeFinder {

    /**
     * Subtracted from m/z before multiplying by charge to get the neutral mass passed to the phase
     * filter and to the scoring distribution.
     */
    private final double protonMass = 1.00727646681210;
    // mass difference between 13C and 12C, the spacing of the isotope peaks
    private final double isotopeSpacing = 1.0033548378;

    /**
     * Input candidates per window; detectPeaks changes these Candidate objects in place (charges,
     * isotopes, assigned, linked, mzBin).
     */
    private HashMap<IsolationWindow, ArrayList<Candidate>> isolationPeaks = new HashMap<>();
    /**
     * Filled by detectPeaks; a window appears only if at least one candidate in it kept a charge.
     */
    private final HashMap<IsolationWindow, ArrayList<Candidate>> selectedPeaks = new HashMap<>();
    private final ArrayList<Double> scanTimes;
    private int minCharge = 1;
    private int maxCharge = 4;
    private final double imBinWidth;
    private final double mzBinWidth;
    private final DecimalFormat format = new DecimalFormat("#.000");
    private String outputDir;
    private int threads;
    private double ppmTolerance = 20;
    /**
     * Held in ion-mobility bins, not in mobility units; see the constructor.
     */
    private int imTolerance;
    /**
     * Allowed distance in scans between apexes for two candidates to be searched together.
     */
    private int scanTolerance = 3;
    private boolean applyPhaseFilter = true;
    /**
     * Used only when linking neighbors, as the lower bound on alignedCorrelation.
     */
    private double correlationThreshold = 0;
    private PhaseWindow phaseWindow;


    public TracePeakIsotopeFinder(HashMap<IsolationWindow, ArrayList<Candidate>> isolationPeaks, int minCharge, int maxCharge, double imBinWidth,
                                  double mzBinWidth, ArrayList<Double> scanTimes, int threads, String outputDir, double ppmTolerance,
                                  double imTolerance, int scanTolerance, boolean applyPhaseFilter, double phaseOffset, double correlationThreshold) {
        this.isolationPeaks = isolationPeaks;
        this.minCharge = minCharge;
        this.maxCharge = maxCharge;
        this.imBinWidth = imBinWidth;
        this.mzBinWidth = mzBinWidth;
        this.scanTimes = scanTimes;
        this.outputDir = outputDir;
        this.threads = threads;
        this.ppmTolerance = ppmTolerance;
        // Truncates to whole bins, e.g. 0.025 / 0.01 = 2.5 gives 2 bins.
        this.imTolerance = (int) (imTolerance / imBinWidth);
        this.scanTolerance = scanTolerance;
        this.applyPhaseFilter = applyPhaseFilter;
        this.correlationThreshold = correlationThreshold;
        phaseWindow = new PhaseWindow(phaseOffset);
    }

    @SneakyThrows
    public void writeTracedPeaks() {
        // Writes one row per charge of each selected candidate; the columns start_rt, end_rt, span
        // and the last one are written as 0.
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outputDir, "tracedPeaksWithIsotopes.txt")));
        writer.write("start_scan\tend_scan\tmz\tim\tmz_start\tmz_end\tim_start\tim_end\tstart_rt\tend_rt\tapex_rt\tspan\tstart_index\tend_index\t" +
                "apexScan\twindow_index\tstart_int\thighest_peak\tcharge\tints\tpcorr\tpdiff\tpcorrIso\tiso\tthero\n");
        for (IsolationWindow i : selectedPeaks.keySet()) {
            for (Candidate c : selectedPeaks.get(i)) {
                // charges and isotopes are appended together in the assignment task, so index ind
                // of one matches index ind of the other.
                int ind = 0;
                for (int ch : c.charges) {
                    double[] iso = c.isotopes.get(ind);
                    // iso holds {envelope correlation, mean profile correlation, ratio
                    // correlation} as stored by the assignment task; apex_rt is looked up from
                    // scanTimes by apex scan index.
                    writer.write(c.startScan + "\t" + c.endScan + "\t" + format.format(c.mzCenter(mzBinWidth)) + "\t" + format.format(c.imCenter(imBinWidth)) + "\t"
                            + c.mzStart + "\t" + c.mzEnd + "\t" + c.imStart + "\t" + c.imEnd + "\t" + 0 + "\t" + 0 + "\t"
                            + scanTimes.get(c.apexScan) + "\t" + 0 + "\t" + c.startIndex + "\t" + c.endIndex + "\t" + c.apexScan + "\t"
                            + c.windowIndex + "\t" + c.startIntensity + "\t" + c.highestPeak + "\t" + ch + "\t" + Arrays.toString(c.scanIntensities) + "\t"
                            + iso[0] + "\t" + iso[1] + "\t" + iso[2] + "\t" + c.assigned +
                            "\t0\n");

                    ind++;
                }
            }
        }
        writer.close();
    }

    @SneakyThrows
    public void detectPeaks() {
        //link mono peaks
        KDTree tree = new KDTree(3);
        for (IsolationWindow k : isolationPeaks.keySet()) {
            for (Candidate c : isolationPeaks.get(k)) {
                tree.insert(new double[]{c.mzBin, c.imBin, c.apexScan}, c);
            }
        }

        // Tasks only read the tree and each writes to the candidates of its own window; all
        // futures are awaited so every charge is set before linking begins.
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            ArrayList<Future> futures = new ArrayList<>();
            for (IsolationWindow i : isolationPeaks.keySet()) {
                futures.add(executor.submit(createAssignmentTask(isolationPeaks.get(i), tree)));
            }
            for (Future f : futures) {
                // get rethrows any task failure, which is printed before the process exits.
                f.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        executor.shutdown();
        // Linking needs the charges from every window, because isotope peaks found by a range
        // query can belong to another window.
        linkNeighbors(tree);


        for (IsolationWindow i : isolationPeaks.keySet()) {
            ArrayList<Candidate> list = new ArrayList<>();
            for (Candidate c : isolationPeaks.get(i)) {
                // Only candidates that got a charge and were not claimed as another candidate's
                // isotope survive.
                if (c.charges.size() > 0 && !c.assigned) {
                    // An mzBin on or outside the open range (mzStart, mzEnd) is moved to the
                    // midpoint, e.g. start 100 and end 110 give 105.
                    if (c.mzBin <= c.mzStart || c.mzBin >= c.mzEnd) {
                        c.mzBin = (c.mzStart + c.mzEnd) / 2;
                    }
                    list.add(c);
                }
            }
            // Empty windows are reported with their bounds converted from bins to m/z and
            // mobility, and are left out of selectedPeaks.
            if (list.isEmpty()) {
                DecimalFormat f = new DecimalFormat("#.000");
                System.out.println("No peaks found in isolation window MZ: " + f.format(i.bounds[0] * mzBinWidth) + "-"
                        + f.format(i.bounds[1] * mzBinWidth) + " IM: " + f.format(i.bounds[2] * imBinWidth) + "-" +
                        f.format(i.bounds[3] * imBinWidth));

                continue;
            }
            selectedPeaks.put(i, list);
        }
    }

    private void linkNeighbors(KDTree tree) {
        // Turns ppm into a fraction, e.g. 20 ppm gives 2e-5.
        double ppm = ppmTolerance * 1e-6f;
        IsotopeDistributionApi api = new IsotopeDistributionApi();
        for (IsolationWindow k : isolationPeaks.keySet()) {
            for (Candidate c : isolationPeaks.get(k)) {
                if (c.charges.size() > 0 && !c.assigned) {
                    double mz = c.mzCenter(mzBinWidth);
                    for (int charge : c.charges) {
                        // Unlike the scoring step of the assignment task, this uses mz * charge as
                        // the mass for the expected ratios.
                        double[] theo = theoreticalDistribution(api, mz * charge);
                        for (int ii = 1; ii <= 4; ii++) {
                            // Expected m/z of the ii-th isotope; e.g. mz 500 with charge 2 gives
                            // about 500.502, 501.003 and so on.
                            double iso = mz + ii * (isotopeSpacing / charge);
                            // The tolerance is multiplied by charge and then divided by bin width
                            // so the query is in bin units; e.g. iso 500.5, 2e-5 and charge 2 give
                            // ±0.020 m/z.
                            double startMz = (iso - ppm * iso * charge) / mzBinWidth;
                            double endMz = (iso + ppm * iso * charge) / mzBinWidth;
                            double startIm = c.imBin - imTolerance;
                            double endIm = c.imBin + imTolerance;
                            double startScan = c.apexScan - scanTolerance;
                            double endScan = c.apexScan + scanTolerance;
                            List<KDNode> nearest = null;
                            try {
                                nearest = tree.range(new double[]{startMz, startIm, startScan}, new double[]{endMz, endIm, endScan});
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.exit(1);
                            }

                            for (int i = 0; i < nearest.size(); i++) {
                                Candidate near = (Candidate) nearest.get(i).v;
                                double ratio = near.highestPeak / (double) c.highestPeak;
                                // A neighbor whose own best envelope correlation is below .7 is
                                // claimed without any ratio or profile test.
                                if (near.isotopes.size() > 0 && near.isotopes.get(0)[0] < .7) {
                                    near.assigned = true;
                                    // The id packs windowIndex into the high 32 bits and id into the
                                    // low 32 bits. The mask stops a negative id from
                                    // sign-extending over windowIndex.
                                    long id = ((long) near.windowIndex << 32) | (near.id & 0xffffffffL);
                                    c.linked.add(id);
                                }
                                // Otherwise a neighbor is claimed when its height ratio lies
                                // within 0.5 of the theoretical ratio and its apex profile,
                                // aligned on the apex, correlates above the threshold.
                                if (Math.abs(ratio - theo[ii]) < 0.5 && alignedCorrelation(c, near) > correlationThreshold) {
                                    near.assigned = true;
                                    long id = ((long) near.windowIndex << 32) | (near.id & 0xffffffffL);
                                    c.linked.add(id);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Runnable createAssignmentTask(final ArrayList<Candidate> list, final KDTree tree) {
        // Both bounds are offsets in bins; the query covers 0.18 to 5 m/z above the candidate,
        // e.g. bin width 0.01 gives 18 to 500 bins.
        int start = (int) (5 / mzBinWidth);
        int end = (int) (0.18d / mzBinWidth);
        return () -> {
            // Each task makes its own api instance instead of sharing one across threads.
            IsotopeDistributionApi api = new IsotopeDistributionApi();
            for (Candidate c : list) {
                double startMz = c.mzBin + end;
                double endMz = c.mzBin + start;
                double startIm = c.imBin - imTolerance;
                double endIm = c.imBin + imTolerance;
                double startScan = c.apexScan - scanTolerance;
                double endScan = c.apexScan + scanTolerance;
                List<KDNode> nearest = null;
                try {
                    nearest = tree.range(new double[]{startMz, startIm, startScan}, new double[]{endMz, endIm, endScan});
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
                // topNeighbors maps a charge to its best neighbor for isotopes 1 to 4 (null where
                // none fit); peaksPerCharge counts the non-null slots.
                HashMap<Integer, Candidate[]> topNeighbors = new HashMap<>();
                HashMap<Integer, Integer> peaksPerCharge = new HashMap<>();
                double ppm = ppmTolerance * 1e-6f;
                double mz = c.mzCenter(mzBinWidth);
                for (int charge = minCharge; charge <= maxCharge; charge++) {
                    Candidate[] neighbors = new Candidate[4];
                    topNeighbors.put(charge, neighbors);
                    int peaks = 0;
                    double[] theo = theoreticalDistribution(api, mz * charge);
                    for (int ii = 1; ii <= 4; ii++) {
                        double iso = mz + ii * (isotopeSpacing / charge);
                        boolean foundPtnl = false;
                        // Both start at 10 as caps: a neighbor replaces the current pick only if
                        // its absolute ratio error is lower than the best so far and its max/min
                        // fold ratio is also lower.
                        double lowestError = 10;
                        double ratioDiff = 10;
                        for (int i = 0; i < nearest.size(); i++) {
                            Candidate near = (Candidate) nearest.get(i).v;
                            double ratio = near.highestPeak / (double) c.highestPeak;
                            // A neighbor must lie within ppm * iso * charge of the expected
                            // isotope m/z, overlap the candidate by more than 20 percent of either
                            // scan span, and improve on the ratio error.
                            if (Math.abs(near.mzCenter(mzBinWidth) - iso) < ppm * iso * charge
                                    && overlapPercent(near, c) > 20
                                    && Math.abs(ratio - theo[ii]) < lowestError) {
                                // Fold ratio, e.g. observed 0.3 against expected 0.6 gives 2.0.
                                if (Math.max(ratio, theo[ii]) / Math.min(ratio, theo[ii]) < ratioDiff) {
                                    neighbors[ii - 1] = near;
                                    lowestError = Math.abs(ratio - theo[ii]);
                                    ratioDiff = Math.max(ratio, theo[ii]) / Math.min(ratio, theo[ii]);
                                    foundPtnl = true;
                                }
                            }
                        }
                        if (foundPtnl) {
                            peaks++;
                        }
                    }
                    // Charges with no isotope found are dropped from both maps.
                    if (peaks < 1) {
                        topNeighbors.remove(charge);
                    } else {
                        peaksPerCharge.put(charge, peaks);
                    }
                }
                HashMap<Integer, double[]> fitMap = new HashMap<>();
                double bestFit = 0;
                for (int charge : peaksPerCharge.keySet()) {
                    Candidate[] predc = topNeighbors.get(charge);
                    // This scoring pass uses (mz - protonMass) * charge as the mass, while the
                    // matching pass above used mz * charge.
                    double[] theo = theoreticalDistribution(api, ((mz - protonMass) * charge));
                    // Envelope correlation includes the monoisotopic peak as a fixed 1:1 point; it
                    // decides whether the charge is kept.
                    double pcorr = envelopeCorrelation(predc, theo, c);
                    ratioDistance(predc, theo, c);
                    double pcorr2 = ratioCorrelation(predc, theo, c);
                    double profileCorr = 0;
                    int num = 0;
                    // Each charge here has at least one non-null slot, because peaksPerCharge
                    // holds only charges with peaks of 1 or more, so num is never zero.
                    for (int i =0; i < predc.length; i++) {
                        if (predc[i] == null) continue;
                        profileCorr += profileCorrelation(c,predc[i]);
                        num++;
                    }
                    profileCorr /= num;
                    // Only charges with envelope correlation above .2 go into fitMap, stored as
                    // {pcorr, profileCorr, pcorr2}.
                    if (pcorr > .2) {
                        double[] corr = new double[]{pcorr, profileCorr, pcorr2};
                        if (pcorr > bestFit){
                            bestFit = pcorr;
                        }
                        fitMap.put(charge, corr);
                    }
                }
                // A single surviving charge is accepted if pcorr exceeds .3 and, when the filter
                // is on, its neutral mass passes the phase window.
                if (fitMap.size() == 1) {
                    for (int ch: fitMap.keySet()){
                        double mass = (mz - protonMass) * ch;
                        double[] features = fitMap.get(ch);
                        if (features[0]> .3){
                            if (applyPhaseFilter) {
                                if (phaseWindow.isInWindow(mass)) {
                                    c.charges.add(ch);
                                    c.isotopes.add(features);
                                }
                            }else {
                                c.charges.add(ch);
                                c.isotopes.add(features);
                            }
                        }
                    }
                    continue;
                } else if (fitMap.size() > 1) {
                    {
                        ArrayList<Integer> best = new ArrayList<>();
                        Long[] info;
                        // info excludes charge 1. Because fitMap has more than one key, info
                        // always has at least one entry.
                        if (fitMap.containsKey(1)) {
                            info = new Long[fitMap.size() - 1];
                        } else {
                            info = new Long[fitMap.size()];

                        }
                        int ind = 0;
                        for (int i : fitMap.keySet()) {
                            if (i == 1) {
                                continue;
                            }
                            double[] fit = fitMap.get(i);
                            // fit score in the upper 32 bits, charge in the lower 32 bits
                            long merge = ((long) (int) ((fit[0] + fit[2]) * 10)) << 32 | (i & 0xffffffffL);
                            info[ind] = merge;
                            ind++;
                        }
                        // Descending, so info[0] is the top-scoring charge other than 1.
                        Arrays.sort(info, Collections.reverseOrder());
                        int monoFit = 0;
                        if (fitMap.containsKey(1)) {
                            // monoFit stays 0 when charge 1 did not pass.
                            monoFit = (int) (((fitMap.get(1)[0] + fitMap.get(1)[2]) * 10));
                        }
                        // A single entry means fitMap holds charge 1 plus exactly one other
                        // charge, so fitMap.get(1) exists in this branch.
                        if (info.length == 1) {
                            long merge = info[0];
                            int fit = (int) (merge >> 32);
                            int z = (int) merge;
                            // A score above 15 wins outright. If charge 1 leads by more than 6
                            // points, charge 1 is taken only when z's profile correlation is below
                            // 80 percent of charge 1's. E.g. monoFit 14 and fit 7 give a lead of
                            // 7; profiles 0.5 against 0.7 give 0.5 < 0.56, so charge 1 is chosen.
                            if (fit > 15) {
                                best.add(z);
                            } else if (monoFit - fit > 6) {
                                boolean sufficient = !(fitMap.get(z)[1] < fitMap.get(1)[1] * 0.8);
                                if (sufficient) {
                                    best.add(z);
                                } else {
                                    best.add(1);
                                }
                            } else {
                                best.add(z);
                            }
                        } else {
                            // The top charge z is compared with each lower-ranked charge in turn.
                            // A gap above 3 ends the loop with one pick; a gap of 3 or less keeps
                            // both and goes on, so best can repeat z.
                            long merge = info[0];
                            int fit = (int) (merge >> 32);
                            int z = (int) merge;
                            for (int i = 1; i < info.length; i++) {
                                merge = info[i];
                                int fit2 = (int) (merge >> 32);
                                int charge2 = (int) merge;
                                if (fit - fit2 > 3) {
                                    if (fit > 15) {
                                        best.add(z);
                                        break;
                                    } else {
                                        // In this branch the charge 1 lead threshold is 3, not 6.
                                        if (monoFit - fit > 3) {
                                            boolean sufficient = !(fitMap.get(z)[1] < fitMap.get(1)[1] * 0.8);
                                            if (sufficient) {
                                                best.add(z);
                                            } else {
                                                best.add(1);
                                            }
                                            break;
                                        }
                                        best.add(z);
                                        break;
                                    }
                                } else {
                                    if (fit > 15) {
                                        best.add(z);
                                        best.add(charge2);
                                    } else if (monoFit - fit > 6) {
                                        // Charge 1 replaces the pair only if both z and charge2
                                        // fall below 80 percent of charge 1's profile correlation.
                                        boolean weaker = fitMap.get(z)[1] < fitMap.get(1)[1] * 0.8;
                                        weaker &= fitMap.get(charge2)[1] < fitMap.get(1)[1] * 0.8;
                                        if (weaker) {
                                            best.add(1);
                                        } else {
                                            best.add(z);
                                            best.add(charge2);
                                        }
                                    } else {
                                        best.add(z);
                                        best.add(charge2);
                                    }
                                }
                            }
                        }
                        // Starts above 4, the largest possible number of missing isotopes.
                        int min = 10;
                        HashMap<Integer, Integer> missingPeaks = new HashMap<>();
                        // Among the chosen charges with pcorr above .3, counts empty isotope
                        // slots. Only the charges with the fewest gaps are kept: e.g. charge 2
                        // missing 1 and charge 3 missing 2 keeps only 2. Ties keep several
                        // charges.
                        for (Integer ch : fitMap.keySet()) {
                            double[] features = fitMap.get(ch);
                            if (best.contains(ch) && features[0]> .3) {
                                int missing = 0;
                                Candidate[] predc = topNeighbors.get(ch);
                                for (int ii = 0; ii < 4; ii++) {
                                    if (predc[ii] == null) {
                                        missing++;
                                    }
                                }
                                if (missing < min) {
                                    min = missing;
                                }
                                missingPeaks.put(ch, missing);
                            }
                        }
                        for (Integer ch : missingPeaks.keySet()) {
                            if (missingPeaks.get(ch) <= min) {
                                double mass = (mz - protonMass) * ch;
                                double[] features = fitMap.get(ch);
                                if (features[0]> .3) {
                                    // The phase filter can still reject a kept charge, so a
                                    // candidate may end with no charge.
                                    if (applyPhaseFilter) {
                                        if (phaseWindow.isInWindow(mass)) {
                                            c.charges.add(ch);
                                            c.isotopes.add(features);
                                        }
                                    }else {
                                        c.charges.add(ch);
                                        c.isotopes.add(features);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Correlates five points: a fixed 1 for the monoisotope, since theo is normalized to theo[0] =
     * 1, then the four observed height ratios, with 0 where no neighbor was found. theo needs at
     * least five entries.
     */
    public static double envelopeCorrelation(Candidate[] predc, double[] theo, Candidate parent) {
        double[] data = new double[5];
        double[] expected = new double[5];
        data[0] = 1;
        expected[0] = 1;
        for (int i = 0; i < 4; i++) {
            if (predc[i] == null) {
                data[i + 1] = 0;
            } else {
                data[i + 1] = predc[i].highestPeak / ((double) parent.highestPeak);
            }
            expected[i + 1] = theo[i + 1];
        }
        return pearsonCorrelation(data, expected);
    }

    /**
     * Returns 0 when the covariance is zero or x is constant; a constant y also makes the
     * covariance zero, so no division by zero is reached.
     */
    private static double pearsonCorrelation(double[] scores1, double[] scores2) {
        double mean_x = mean(scores1);
        double mean_y = mean(scores2);
        double sum_coproduct = 0;
        double sum_sq_x = 0;
        double sum_sq_y = 0;
        for (int i = 0; i < scores1.length; i++) {
            double delta_x = scores1[i] - mean_x;
            double delta_y = scores2[i] - mean_y;
            sum_coproduct += delta_x * delta_y;
            sum_sq_x += Math.pow(delta_x, 2);
            sum_sq_y += Math.pow(delta_y, 2);
        }
        if (sum_coproduct == 0 || sum_sq_x == 0) {
            return 0;
        }
        return sum_coproduct / Math.sqrt(sum_sq_x * sum_sq_y);
    }


    /**
     * Compares a's 15-scan apex profile (apex ±7) with b's per-scan intensities over the scans
     * both cover. E.g. a apex 20 gives 13..27; if b spans 15..40, then lower is 15 and len is 13,
     * taking apexProfile[2..14] and scanIntensities[0..12].
     */
    public static double profileCorrelation(Candidate a, Candidate b) {
        // apexProfile starts 7 scans before the apex
        int profileStart = a.apexScan - 7;
        int upper = a.apexScan + 7;
        upper = Math.min(upper, b.endScan);
        int lower = Math.max(profileStart, b.startScan);
        int len = upper - lower + 1;
        if (len < 0) {
            return 0;
        }
        double[] ptnl = new double[len];
        double[] peak = new double[len];
        // The maxima start at 1, so series that peak below 1 are not scaled up and the divisions
        // never hit zero.
        double ptnlMax = 1;
        double peakMax = 1;
        for (int i = 0; i < len; i++) {
            if (lower > profileStart) {
                ptnl[i] = a.apexProfile[lower - profileStart + i];
            } else {
                ptnl[i] = a.apexProfile[i];
            }
            if (ptnl[i] > ptnlMax) {
                ptnlMax = ptnl[i];
            }
            if (lower > b.startScan) {
                peak[i] = b.scanIntensities[lower - b.startScan + i];
            } else {
                peak[i] = b.scanIntensities[i];
            }
            if (peak[i] > peakMax) {
                peakMax = peak[i];
            }
        }
        for (int i = 0; i < len; i++) {
            ptnl[i] /= (ptnlMax);
            peak[i] /= (peakMax);
        }
        double ptnlMean = mean(ptnl);
        double peakMean = mean(peak);
        double sum_coproduct = 0;
        double sq_ptnlDev = 0;
        double sq_peakDev = 0;

        for (int i = 0; i < ptnl.length; i++) {
            double dptnl = ptnl[i] - ptnlMean;
            double dpeak = peak[i] - peakMean;
            sum_coproduct += dptnl * dpeak;
            sq_ptnlDev += Math.pow(dptnl, 2);
            sq_peakDev += Math.pow(dpeak, 2);
        }
        if (sum_coproduct == 0 || sq_ptnlDev == 0) {
            return 0;
        }
        return sum_coproduct / Math.sqrt(sq_ptnlDev * sq_peakDev);
    }


    /**
     * Shifts two 15-point apex profiles so their apexes line up and correlates the overlap, which
     * has 15 - distance points. E.g. apexes 10 and 12 pair a's points 2..14 with b's points 0..12.
     * In linkNeighbors the range query keeps the distance within scanTolerance.
     */
    private static double alignedCorrelation(Candidate a, Candidate b) {
        double[] x2;
        double[] y2;
        if (a.apexScan != b.apexScan) {
            int distance = Math.abs(a.apexScan - b.apexScan);
            y2 = new double[15 - (Math.max(a.apexScan, b.apexScan) - Math.min(a.apexScan, b.apexScan))];
            x2 = new double[15 - (Math.max(a.apexScan, b.apexScan) - Math.min(a.apexScan, b.apexScan))];

            if (a.apexScan < b.apexScan) {
                for (int i = 0; i < y2.length; i++) {
                    y2[i] = a.apexProfile[i + distance];
                    x2[i] = b.apexProfile[i];
                }
            } else {
                for (int i = 0; i < y2.length; i++) {
                    y2[i] = a.apexProfile[i];
                    x2[i] = b.apexProfile[i + distance];
                }
            }
        } else {
            y2 = a.apexProfile;
            x2 = b.apexProfile;
        }
        double sum_coproduct = 0;
        double sq_x2dev = 0;
        double sq_y2dev = 0;
        double x2_mean = mean(x2);
        double y2_mean = mean(y2);
        for (int i = 0; i < y2.length; i++) {
            double dx2 = x2[i] - x2_mean;
            double dy2 = y2[i] - y2_mean;
            sum_coproduct += dx2 * dy2;
            sq_x2dev += Math.pow(dx2, 2);
            sq_y2dev += Math.pow(dy2, 2);
        }
        if (sum_coproduct == 0 || sq_y2dev == 0) {
            return 0;
        }
        return sum_coproduct / Math.sqrt(sq_x2dev * sq_y2dev);
    }

    /**
     * Same as envelopeCorrelation but without the fixed monoisotopic point, so only the four
     * isotope ratios are compared.
     */
    public static double ratioCorrelation(Candidate[] predc, double[] theo, Candidate parent) {
        double[] data = new double[4];
        double[] expected = new double[4];
        for (int i = 0; i < 4; i++) {
            if (predc[i] == null) {
                data[i] = 0;
            } else {
                data[i] = predc[i].highestPeak / ((double) parent.highestPeak);
            }
            expected[i] = theo[i + 1];
        }
        return pearsonCorrelation(data, expected);
    }

    /**
     * Euclidean distance between observed and expected ratios; e.g. observed {0.5, 0, 0, 0}
     * against {0.6, 0.2, 0, 0} gives sqrt(0.01 + 0.04) ≈ 0.224.
     */
    public static double ratioDistance(Candidate[] predc, double[] theo, Candidate parent) {
        double[] data = new double[4];
        double[] expected = new double[4];
        for (int i = 0; i < 4; i++) {
            if (predc[i] == null) {
                data[i] = 0;
            } else {
                data[i] = predc[i].highestPeak / ((double) parent.highestPeak);
            }
            expected[i] = theo[i + 1];
        }
        double pdist = 0;
        for (int i = 0; i < data.length; i++) {
            pdist += Math.pow(data[i] - expected[i], 2);
        }
        return Math.sqrt(pdist);
    }

    /**
     * An empty array gives NaN, since it computes 0 / 0.
     */
    public static double mean(double[] m) {
        double sum = 0;
        for (double d : m) {
            sum += d;
        }
        return sum / m.length;
    }


    /**
     * Divides in place by the first entry, so theo[0] is 1 and theo[ii] is the expected height of
     * isotope ii relative to the monoisotope.
     */
    private double[] theoreticalDistribution(IsotopeDistributionApi api, double precursorNeutralMass) {
        double[] theo = api.getTheoIsotopeDistribution(precursorNeutralMass);
        double base = theo[0];
        for (int i = 0; i < theo.length; i++) {
            theo[i] /= base;
        }
        return theo;
    }

    /**
     * Overlap is measured in scan differences and returned as a whole percentage of the shorter
     * span. E.g. p 10..20 and c 15..40 overlap by 5, giving 50 for p and 20 for c, so 50.
     * Math.max(1, ...) keeps a zero-length span from dividing by zero.
     */
    private int overlapPercent(Candidate p, Candidate c) {
        int overlap = Math.max(0, Math.min(p.endScan, c.endScan) - Math.max(p.startScan, c.startScan));
        int pPercent = 100 * overlap / Math.max(1, (p.endScan - p.startScan));
        int cPercent = 100 * overlap / Math.max(1, (c.endScan - c.startScan));
        return Math.max(pPercent, cPercent);
    }

    /**
     * Returns the internal map itself, which stays empty until detectPeaks has run.
     */
    public HashMap<IsolationWindow, ArrayList<Candidate>> getSelectedPeaks() {
        return selectedPeaks;
    }


}
