// Stand-in for the reading library's spectrum: m/z, intensity and ion mobility arrays; the last
// two arrays are passed empty by every caller and not kept.
package umich.ms.datatypes.spectrum.impl;

import umich.ms.datatypes.spectrum.ISpectrum;

public class SpectrumDefault implements ISpectrum {
    private final double[] mzs, intensities, ims;

    public SpectrumDefault(double[] mzs, double[] intensities, double[] ims, double[] unused1, double[] unused2) {
        this.mzs = mzs;
        this.intensities = intensities;
        this.ims = ims;
    }

    public double[] getMZs() { return mzs; }

    public double[] getIntensities() { return intensities; }

    public double[] getIMs() { return ims; }
}
