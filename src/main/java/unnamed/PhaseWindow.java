/*
 * Checks whether a mass's fractional part lies in a band whose two edges grow linearly with the
 * mass, are widened by the offset on each side and are then cut to fractional parts.
 */
package unnamed;

public class PhaseWindow {

    private double offset;

    public PhaseWindow(Double offset){
        this.offset = offset;
    }

    public boolean isInWindow(double mass){
        double upperEdge = mass*0.00052738+0.066015 + offset;
        double lowerEdge = mass*0.00042565+0.0003821 - offset;
        upperEdge = fractionalPart(upperEdge);
        lowerEdge = fractionalPart(lowerEdge);
        double observedMod = fractionalPart(mass);
        if (upperEdge > lowerEdge){
            return observedMod >= lowerEdge && observedMod <= upperEdge;
        }else {
            // Here the edges have wrapped, with lower above upper, so the band covers [lower, 1)
            // and [0, upper].
            return observedMod >= lowerEdge || observedMod <= upperEdge;
        }
    }

    private double fractionalPart(double num){
        return num - Math.floor(num);
    }
}
