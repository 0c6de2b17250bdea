// Stand-in for the reading library's precursor record: the isolation ranges of a scan.
package umich.ms.datatypes.scan.props;

import java.util.List;

public class PrecursorInfo {
    private final List<IsolationRange2D> isolationRanges;

    public PrecursorInfo(IsolationRange2D range) {
        isolationRanges = List.of(range);
    }

    public List<IsolationRange2D> getIsolationRanges() {
        return isolationRanges;
    }

    /** An m/z range by an ion mobility (1/K0) range. */
    public static class IsolationRange2D {
        public final double mzLo, mzHi, imLo, imHi;

        public IsolationRange2D(double mzLo, double mzHi, double imLo, double imHi) {
            this.mzLo = mzLo;
            this.mzHi = mzHi;
            this.imLo = imLo;
            this.imHi = imHi;
        }
    }
}
