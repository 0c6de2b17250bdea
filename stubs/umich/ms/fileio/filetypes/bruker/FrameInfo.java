// Stand-in for the Bruker reader's frame record: one line of the plain-text run's frames.tsv.
package umich.ms.fileio.filetypes.bruker;

public class FrameInfo {
    private final int frameId, scanMode, msLevel;
    private final double rtInSeconds;

    FrameInfo(int frameId, double rtInSeconds, int scanMode, int msLevel) {
        this.frameId = frameId;
        this.rtInSeconds = rtInSeconds;
        this.scanMode = scanMode;
        this.msLevel = msLevel;
    }

    public int getFrameId() { return frameId; }

    public double getRtInSeconds() { return rtInSeconds; }

    public int getScanMode() { return scanMode; }

    public int getMsLevel() { return msLevel; }
}
