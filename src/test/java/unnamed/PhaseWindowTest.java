package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PhaseWindowTest {
    @Test
    void massDefectWindow() {
        PhaseWindow window = new PhaseWindow(0.1);
        // edges at 818.4: 0.249 to 0.598
        assertTrue(window.isInWindow(818.4455));
        // Fractions 0.7 and 0.2 lie above and below the edges 0.249 to 0.598.
        assertFalse(window.isInWindow(818.7));
        assertFalse(window.isInWindow(818.2));
        // at 1600 the upper edge wraps past the integer (0.01) below the lower edge (0.58)
        assertTrue(window.isInWindow(1600.7));
        // Fraction 0.005 is below the wrapped upper edge of 0.01, so it is inside.
        assertTrue(window.isInWindow(1601.005));
        // Fraction 0.3 lies in the gap between 0.01 and 0.58.
        assertFalse(window.isInWindow(1600.3));
    }
}
