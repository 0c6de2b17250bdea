package unnamed;

import java.util.HashMap;

/**
 * A sparse int grid: rows are ion mobility offsets, columns m/z offsets. Cells never set read 0.
 */
public class Raster {
    private final HashMap<Long, Integer> cells = new HashMap<>();

    static long key(int row, int col) {
        // The row goes in the high 32 bits. The column is masked so a negative one cannot spill
        // into the row, e.g. (1, -1) gives 0x1FFFFFFFF.
        return ((long) row << 32) | (col & 0xffffffffL);
    }

    public int get(int row, int col) {
        return cells.getOrDefault(key(row, col), 0);
    }

    public int valueAt(int row, int col) {
        return get(row, col);
    }

    public void set(int row, int col, int value) {
        cells.put(key(row, col), value);
    }

    public void remove(int row, int col) {
        cells.remove(key(row, col));
    }

    public interface CellAction {
        void accept(int row, int col, int value);
    }

    /** Calls action with every cell that is set. */
    public void forEachCell(CellAction action) {
        // The arithmetic shift and the int cast give back the signed row and column. HashMap fixes
        // no visiting order.
        cells.forEach((k, value) -> action.accept((int) (k >> 32), (int) (long) k, value));
    }
}
