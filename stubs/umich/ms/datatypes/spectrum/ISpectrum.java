// Stand-in for the reading library's spectrum type: the points of one frame.
package umich.ms.datatypes.spectrum;

public interface ISpectrum {
    double[] getMZs();

    double[] getIntensities();

    double[] getIMs();
}
