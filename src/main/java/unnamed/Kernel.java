package unnamed;

/**
 * A normalised 2-D Gaussian. sigmas and sizes are given as {along m/z, along ion mobility}; the
 * weights are indexed [mobility row][m/z column].
 */
public class Kernel {
    private final double[] sigmas;
    private final int[] sizes;

    public Kernel(double[] sigmas, int[] sizes) {
        this.sigmas = sigmas;
        this.sizes = sizes;
    }

    public float[][] weights() {
        int cols = sizes[0], rows = sizes[1];
        double[][] w = new double[rows][cols];
        double sum = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Offsets are measured from size/2. For size 5 they run from -2 to 2; for an even
                // size they run from -size/2 to size/2 - 1.
                double dx = (c - cols / 2) / sigmas[0], dy = (r - rows / 2) / sigmas[1];
                w[r][c] = Math.exp(-(dx * dx + dy * dy) / 2);
                sum += w[r][c];
            }
        }
        float[][] weights = new float[rows][cols];
        for (int r = 0; r < rows; r++) {
            // Dividing by the sum makes the weights add up to 1, so smoothing keeps the intensity
            // scale.
            for (int c = 0; c < cols; c++) weights[r][c] = (float) (w[r][c] / sum);
        }
        return weights;
    }
}
