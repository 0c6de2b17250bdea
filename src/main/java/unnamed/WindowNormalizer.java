/*
 * Turns a candidate's intensity trace into a 15-point profile centred on its apex and scaled so
 * the largest point is 1, then stores it back on the candidate.
 */
package unnamed;

import java.util.Arrays;

public class WindowNormalizer {
    int offset = 0;
    int maxShift = 6;
    int level;
    public WindowNormalizer(int level) {
        this.level = level;
    }
    public void normalizeProfile(Candidate candidate) {
        SmoothingFilter smoothingFilter = new SmoothingFilter((byte) 5);
        double[] intensities = Arrays.stream(candidate.intensities).asDoubleStream().toArray();
        intensities = smoothingFilter.smooth(intensities);
        double[] newProfile = new double[15];
        // The apex position in the smoothed array is its offset from startScan plus min(5,
        // startScan).
        int apexOnProfile = candidate.apexScan - candidate.startScan;
        int offset = Math.min(5, candidate.startScan);
        newProfile[7] = (int) intensities[apexOnProfile+offset];
        double maxIntensity = newProfile[7];
        // Up to seven points on each side of the apex are copied, and points falling outside the
        // array stay 0. The pass with i = 0 rewrites the centre without truncation.
        for (int i = 0; i <= 7; i++) {
            if (apexOnProfile+offset-i>=0) {
                newProfile[7 - i] = intensities[apexOnProfile + offset - i];
                if (newProfile[7 - i] > maxIntensity) maxIntensity = newProfile[7 - i];
            }
            if (apexOnProfile+offset+i<intensities.length) {
                newProfile[7 + i] = intensities[apexOnProfile + offset + i];
                if (newProfile[7 + i] > maxIntensity) maxIntensity = newProfile[7 + i];
            }
        }
        // If every copied point is 0, the division gives NaN.
        for (int i = 0; i < 15; i++) {
            newProfile[i] = newProfile[i] / maxIntensity;
        }
        candidate.apexProfile = newProfile;
    }
}
