package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds the peaks of one sub-window image: the local maxima of the kernel-smoothed grid over its
 * active mask cells. Each path is {x (m/z column), y (mobility row), sx, sy}, where sx and sy are
 * the half-widths at half height along m/z and mobility, from 1 to windowSize. A cell is a
 * maximum when no active cell within minGap columns and maxGap rows smooths higher. paddedMap is
 * scratch, padded by padX columns and padY rows on each side, and is left all zero.
 */
public class PathFinder {
    private final ArrayList<int[]> paths = new ArrayList<>();

    public PathFinder(Raster grid, boolean[][] mask, int windowSize, int height, int width, int[][] paddedMap,
                      float[][] kernel, int minGap, int maxGap, int padX, int padY) {
        ArrayList<int[]> cells = new ArrayList<>();
        grid.forEachCell((row, col, value) -> {
            if (mask[row][col]) {
                // Only masked cells are copied in. Kernel reads stay in bounds only if padX and
                // padY are at least the kernel's half sizes.
                paddedMap[row + padY][col + padX] = value;
                cells.add(new int[]{row, col, value});
            }
        });
        // Half sizes, e.g. a 5 by 5 kernel reaches 2 cells each way.
        int kernelRows = kernel.length / 2, kernelCols = kernel[0].length / 2;
        HashMap<Long, Float> smoothed = new HashMap<>();
        for (int[] cell : cells) {
            float sum = 0;
            for (int r = -kernelRows; r <= kernelRows; r++) {
                for (int c = -kernelCols; c <= kernelCols; c++) {
                    // Cells outside the mask read 0 here.
                    sum += kernel[r + kernelRows][c + kernelCols] * paddedMap[cell[0] + padY + r][cell[1] + padX + c];
                }
            }
            smoothed.put(Raster.key(cell[0], cell[1]), sum);
        }
        for (int[] cell : cells) {
            // Clearing only the cells written above is enough to leave the array all zero.
            paddedMap[cell[0] + padY][cell[1] + padX] = 0;
        }
        for (int[] cell : cells) {
            long own = Raster.key(cell[0], cell[1]);
            float value = smoothed.get(own);
            boolean maximum = true;
            for (int r = -maxGap; r <= maxGap && maximum; r++) {
                for (int c = -minGap; c <= minGap && maximum; c++) {
                    long other = Raster.key(cell[0] + r, cell[1] + c);
                    // Cells outside the mask have no smoothed value and never block a maximum. The
                    // cell itself passes through the equal-value case.
                    Float near = smoothed.get(other);
                    // ties go to the cell with the smaller key
                    maximum = near == null || near < value || (near == value && other >= own);
                }
            }
            if (maximum) {
                // Widths are measured on the raw grid, outside the mask too, not on the smoothed
                // values. sx walks columns and sy walks rows.
                int sx = extent(grid, cell, 0, 1, windowSize);
                int sy = extent(grid, cell, 1, 0, windowSize);
                // Column comes first, then row.
                paths.add(new int[]{cell[1], cell[0], sx, sy});
            }
        }
    }

    // Mean number of steps to each side, along (dRow, dCol), that stay at half the peak or above.
    private static int extent(Raster grid, int[] cell, int dRow, int dCol, int max) {
        int steps = 0;
        for (int side = -1; side <= 1; side += 2) {
            // Counting stops at the first cell below half the peak, or after max steps.
            for (int k = 1; k <= max && 2 * grid.get(cell[0] + side * k * dRow, cell[1] + side * k * dCol) >= cell[2]; k++) {
                steps++;
            }
        }
        // The two sides are averaged, rounded half up and clamped to 1..max. E.g. 3 and 2 steps
        // give 3, and no steps gives 1.
        return Math.max(1, Math.min(max, Math.round(steps / 2f)));
    }

    public boolean failed() {
        return paths.isEmpty();
    }

    public ArrayList<int[]> getPaths() {
        return paths;
    }
}
