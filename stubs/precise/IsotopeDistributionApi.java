// Stand-in for the isotope distribution library: the distribution of an averagine peptide of the
// given mass, from the natural isotope abundances of its elements.
package precise;

public class IsotopeDistributionApi {
    private static final int PEAKS = 8;
    // averagine: C4.9384 H7.7583 N1.3577 O1.4773 S0.0417 per 111.1254 Da
    private static final double AVERAGINE_MASS = 111.1254;
    private static final double[] AVERAGINE = {4.9384, 7.7583, 1.3577, 1.4773, 0.0417};
    // abundances of the isotopes 0, +1, +2, ... neutrons of C, H, N, O, S
    private static final double[][] ABUNDANCES = {
            {0.9893, 0.0107},
            {0.999885, 0.000115},
            {0.99636, 0.00364},
            {0.99757, 0.00038, 0.00205},
            {0.9499, 0.0075, 0.0425, 0, 0.0001}};

    /** Probabilities of the isotopes 0 to 7 of a peptide of this neutral mass. */
    public double[] getTheoIsotopeDistribution(double mass) {
        double[] dist = new double[PEAKS];
        dist[0] = 1;
        for (int e = 0; e < AVERAGINE.length; e++) {
            long atoms = Math.round(AVERAGINE[e] * mass / AVERAGINE_MASS);
            for (long a = 0; a < atoms; a++) dist = convolve(dist, ABUNDANCES[e]);
        }
        return dist;
    }

    private static double[] convolve(double[] dist, double[] element) {
        double[] out = new double[PEAKS];
        for (int i = 0; i < PEAKS; i++) {
            for (int j = 0; j < element.length && i + j < PEAKS; j++) out[i + j] += dist[i] * element[j];
        }
        return out;
    }
}
