// Stand-in for the reading library's elemental composition: element counts parsed from a formula.
package umich.ms.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElementalComposition {
    private static final Pattern ELEMENT = Pattern.compile("([A-Z][a-z]*)(\\d*)");
    private static final Map<String, Double> MONOISOTOPIC_MASS = Map.of("C", 12.0, "H", 1.00782503207,
            "N", 14.0030740048, "O", 15.99491461956, "S", 31.97207100, "P", 30.97376163, "Na", 22.9897692809);

    // Hill order: C, then H, then the other elements alphabetically.
    private final TreeMap<String, Integer> counts = new TreeMap<>((a, b) -> rank(a).compareTo(rank(b)));

    public ElementalComposition(String formula) {
        Matcher m = ELEMENT.matcher(formula);
        int end = 0;
        while (m.lookingAt()) {
            counts.merge(m.group(1), m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2)), Integer::sum);
            end = m.end();
            m.region(end, formula.length());
        }
        if (end != formula.length()) throw new IllegalArgumentException("Not a formula: " + formula);
    }

    private static String rank(String element) {
        return element.equals("C") ? "0" : element.equals("H") ? "1" : "2" + element;
    }

    /** Adds, or with subtract removes, times the given composition. */
    public void addComposition(ElementalComposition other, boolean subtract, int times) {
        other.counts.forEach((element, n) -> counts.merge(element, (subtract ? -n : n) * times, Integer::sum));
    }

    /** True when removing times the given composition leaves no count below zero. */
    public boolean isValidSubtraction(ElementalComposition other, int times) {
        for (Map.Entry<String, Integer> e : other.counts.entrySet()) {
            if (counts.getOrDefault(e.getKey(), 0) < e.getValue() * times) return false;
        }
        return true;
    }

    public double getMonoisotopicMass() {
        double mass = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) mass += MONOISOTOPIC_MASS.get(e.getKey()) * e.getValue();
        return mass;
    }

    @Override
    public String toString() {
        StringBuilder formula = new StringBuilder();
        counts.forEach((element, n) -> {
            if (n != 0) formula.append(element).append(n == 1 ? "" : n);
        });
        return formula.toString();
    }
}
