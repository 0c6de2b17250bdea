// Stand-in for the reading library's scan: one isolation window of an MS2 frame.
package umich.ms.datatypes.scan;

import umich.ms.datatypes.scan.props.PrecursorInfo;

public interface IScan {
    PrecursorInfo getPrecursor();
}
