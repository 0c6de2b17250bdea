// Stand-in data: writes a synthetic diaPASEF run in the plain-text .d format that the stand-in
// reader in stubs/ reads. Usage: java -cp <jar> standin.SyntheticRun sample.d
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import precise.IsotopeDistributionApi;

public class SyntheticRun {
    public static final int CYCLES = 50;
    public static final double FRAME_SECONDS = 0.4;
    static final double PROTON = 1.00727646681210, ISOTOPE_SPACING = 1.00335;
    static final double IM_STEP = 0.002, MZ_STEP = 0.002, ELUTION_SD = 2, MOBILITY_SD = 0.01;

    /** m/z, charge, apex cycle, 1/K0, MS2 frame of the cycle (1 or 2), apex intensity of one point. */
    public static final double[][] PRECURSORS = {
            {410.2300, 2, 12, 0.90, 1, 12000},
            {417.7500, 2, 26, 0.92, 1, 9000},
            {437.5600, 3, 20, 0.88, 2, 15000},
            {612.3100, 2, 18, 1.10, 1, 10000},
            {615.1000, 2, 30, 1.12, 1, 11000}};

    /** Isolation windows of MS2 frames 1 and 2 of a cycle: m/z lo, m/z hi, 1/K0 lo, 1/K0 hi. */
    static final double[][][] WINDOWS = {
            {{400, 425, 0.80, 1.00}, {600, 625, 1.00, 1.20}},
            {{425, 450, 0.80, 1.00}, {625, 650, 1.00, 1.20}}};

    /** The m/z of fragment j of precursor p, all inside the m/z span of the MS1 points. */
    public static double fragmentMz(int p, int j) {
        return 412.5 + 32.3 * j + 6.7 * p;
    }

    public static void main(String[] args) throws IOException {
        write(Path.of(args[0]));
    }

    public static void write(Path dir) throws IOException {
        Files.createDirectories(dir);
        StringBuilder frames = new StringBuilder("Id\tTime\tScanMode\tMsMsType\n");
        StringBuilder windows = new StringBuilder("Frame\tMzLo\tMzHi\tImLo\tImHi\n");
        StringBuilder peaks = new StringBuilder("Frame\tMz\tIm\tIntensity\n");
        IsotopeDistributionApi api = new IsotopeDistributionApi();
        int id = 1;
        for (int cycle = 0; cycle < CYCLES; cycle++) {
            for (int place = 0; place < 3; place++, id++) {
                frames.append(String.format(Locale.ROOT, "%d\t%.3f\t9\t%d\n", id, (id - 1) * FRAME_SECONDS, place == 0 ? 0 : 9));
                List<double[]> points = new ArrayList<>();
                addIon(points, 455.0, 1.30, 5);
                for (int p = 0; p < PRECURSORS.length; p++) {
                    double[] pr = PRECURSORS[p];
                    double elution = pr[5] * Math.exp(-Math.pow(cycle - pr[2], 2) / (2 * ELUTION_SD * ELUTION_SD));
                    if (place == 0) {
                        double[] dist = api.getTheoIsotopeDistribution((pr[0] - PROTON) * pr[1]);
                        for (int iso = 0; iso <= 3; iso++) {
                            addProfile(points, pr[0] + iso * ISOTOPE_SPACING / pr[1], pr[3], elution * dist[iso] / dist[0]);
                        }
                    } else if (place == pr[4]) {
                        for (int j = 0; j < 6; j++) {
                            addProfile(points, fragmentMz(p, j), pr[3], elution * (0.2 + 0.08 * j));
                        }
                    }
                }
                if (place > 0) {
                    for (double[] w : WINDOWS[place - 1]) {
                        windows.append(String.format(Locale.ROOT, "%d\t%.2f\t%.2f\t%.2f\t%.2f\n", id, w[0], w[1], w[2], w[3]));
                    }
                }
                points.sort(Comparator.<double[]>comparingDouble(pt -> pt[1]).thenComparingDouble(pt -> pt[0]));
                for (double[] pt : points) {
                    peaks.append(String.format(Locale.ROOT, "%d\t%.4f\t%.3f\t%d\n", id, pt[0], pt[1], (long) pt[2]));
                }
            }
        }
        Files.writeString(dir.resolve("frames.tsv"), frames);
        Files.writeString(dir.resolve("windows.tsv"), windows);
        Files.writeString(dir.resolve("peaks.tsv"), peaks);
    }

    // An ion with a Gaussian mobility profile on the 1/K0 grid.
    private static void addProfile(List<double[]> points, double mz, double im, double apex) {
        long centre = Math.round(im / IM_STEP);
        for (long k = centre - 25; k <= centre + 25; k++) {
            double dIm = k * IM_STEP - im;
            addIon(points, mz, k * IM_STEP, apex * Math.exp(-dIm * dIm / (2 * MOBILITY_SD * MOBILITY_SD)));
        }
    }

    // An ion at one mobility: three m/z points, MZ_STEP apart, the middle one the highest.
    private static void addIon(List<double[]> points, double mz, double im, double intensity) {
        mz = Math.round(mz * 10000) / 10000.0;
        for (int k = -1; k <= 1; k++) {
            double value = Math.round(intensity * (k == 0 ? 1 : 0.5));
            if (value >= 1) points.add(new double[]{mz + k * MZ_STEP, im, value});
        }
    }
}
