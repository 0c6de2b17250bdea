package unnamed;

/**
 * An isolation window in bins: {m/z lo, m/z hi, ion mobility lo, ion mobility hi}.
 */
public class IsolationWindow {
    public int[] bounds;

    /**
     * There is no equals or hashCode, so as a map key a window matches only itself.
     */
    public IsolationWindow(int[] bounds) {
        this.bounds = bounds;
    }
}
