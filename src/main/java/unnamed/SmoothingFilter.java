package unnamed;

/**
 * Centred moving average. Near the ends the average runs over the points that exist.
 */
public class SmoothingFilter {
    private final int width;

    public SmoothingFilter(byte width) {
        this.width = width;
    }

    public double[] smooth(double[] values) {
        double[] out = new double[values.length];
        int half = width / 2;
        for (int i = 0; i < values.length; i++) {
            double sum = 0;
            int n = 0;
            // The window holds width points, clipped at the ends: width 5 spans i-2 to i+2, width
            // 4 spans i-2 to i+1.
            for (int j = Math.max(0, i - half); j <= Math.min(values.length - 1, i + width - 1 - half); j++) {
                sum += values[j];
                n++;
            }
            // A width of 0 or less leaves the window empty, so n is 0 and every output is NaN.
            out[i] = sum / n;
        }
        return out;
    }
}
