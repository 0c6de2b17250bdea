/*
 * Tests the command-line entry point end to end. The first two tests launch it in a separate JVM
 * with the current class path, so they can check its exit code and its merged output. The third
 * calls main in this JVM on a synthetic run written to a temporary folder. It then parses the
 * written mzML with regular expressions and checks each of the first four synthetic precursors.
 * Each must have a spectrum with its charge, retention time and mobility, and at least five of its
 * own fragments and none from another precursor.
 */
package drabebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SyntheticRun;

class DrabeBexMainClassTest {

    // Starts the program in its own JVM, as the jar starts it; returns the exit code and the output.
    private static Object[] start(String... args) throws IOException, InterruptedException {
        // Uses the java launcher of the running JVM and its class path, so the child loads the
        // same compiled classes and test dependencies.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "drabebex.drabeBexMainClass"));
        command.addAll(List.of(args));
        // Merging stderr into stdout leaves one stream to read, and reading it fully before
        // waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[]{process.waitFor(), output};
    }

    @Test
    void withoutOptionsPrintsBannerAndOptions() throws Exception {
        Object[] result = start();
        assertEquals(0, result[0]);
        String out = (String) result[1];
        assertTrue(out.contains("drabeBex version drabeBex-1.2.5"), out);
        assertTrue(out.contains("stand-in"), out);
        assertTrue(out.contains("usage: Options") && out.contains("--massDefectFilter"), out);
    }

    @Test
    void licenceOptions() throws Exception {
        Object[] refused = start("--key", "abc");
        assertEquals(1, refused[0]);
        assertTrue(((String) refused[1]).contains("Invalid license key"));

        // With --key as the last argument there is no value to read, which must give exit code 1
        // and a request for a key.
        Object[] noKey = start("-d", "x.d", "--key");
        assertEquals(1, noKey[0]);
        assertTrue(((String) noKey[1]).contains("Please provide a license key"));

        // A licence file option with no data folder still exits with 0 and prints the usage text.
        Object[] licence = start("--license", "license.dat");
        assertEquals(0, licence[0]);
        assertTrue(((String) licence[1]).contains("usage: Options"));
    }

    @Test
    void syntheticRunGivesOneSpectrumPerPrecursor(@TempDir Path dir) throws Exception {
        Path run = dir.resolve("sample.d");
        SyntheticRun.write(run);
        Path out = Files.createDirectories(dir.resolve("out"));
        // Because main runs in this JVM, the run must return normally; a System.exit on this path
        // would end the whole test JVM.
        drabeBexMainClass.main(new String[]{"-d", run.toString(), "-w", out.toString(), "-t", "2", "-r", "1",
                "-dI", "0.01", "-dR", "3", "-mF", "1", "-mO", "0.1", "-mC", "0.3", "-rM", "500"});

        // Besides the mzML, the work folder must hold these three text outputs.
        for (String name : new String[]{"sparseTracedPeaks.txt", "tracedPeaksWithIsotopes.txt", "tracedFragments.txt"}) {
            assertTrue(Files.exists(out.resolve(name)), name);
        }
        String mzml = Files.readString(out.resolve("sample.mzML"));
        List<double[]> spectra = new ArrayList<>();  // {m/z, charge, rt, 1/K0, fragment m/z...}
        // DOTALL lets .*? cross line breaks, and the lazy quantifier stops at the first closing
        // tag, so each match is exactly one spectrum element.
        Matcher m = Pattern.compile("<spectrum .*?</spectrum>", Pattern.DOTALL).matcher(mzml);
        while (m.find()) {
            String s = m.group();
            // The fragment m/z values come from the first binary element in the spectrum.
            double[] fragments = decode(value(s, "<binary>", "<"));
            double[] spectrum = new double[4 + fragments.length];
            spectrum[0] = Double.parseDouble(value(s, "name=\"selected ion m/z\" value=\"", "\""));
            spectrum[1] = Double.parseDouble(value(s, "name=\"charge state\" value=\"", "\""));
            spectrum[2] = Double.parseDouble(value(s, "name=\"scan start time\" value=\"", "\""));
            spectrum[3] = Double.parseDouble(value(s, "name=\"inverse reduced ion mobility\" value=\"", "\""));
            System.arraycopy(fragments, 0, spectrum, 4, fragments.length);
            spectra.add(spectrum);
        }
        for (int p = 0; p < 4; p++) {
            double[] precursor = SyntheticRun.PRECURSORS[p];
            double[] found = null;
            for (double[] s : spectra) {
                // A spectrum matches on m/z within 0.01 and on the exact charge; if several match,
                // the last one is kept.
                if (Math.abs(s[0] - precursor[0]) < 0.01 && s[1] == precursor[1]) found = s;
            }
            assertTrue(found != null, "no spectrum for " + precursor[0]);
            // Each cycle has three frames of FRAME_SECONDS, so the expected time is in minutes;
            // apex cycle 12 gives 12 × 3 × 0.4 / 60 = 0.24.
            assertEquals(precursor[2] * 3 * SyntheticRun.FRAME_SECONDS / 60, found[2], 1e-6);
            assertEquals(precursor[3], found[3], 0.005);
            int own = 0;
            // Every peak from index 4 on is compared with all six fragments of every precursor;
            // any hit within 0.01 must belong to precursor p.
            for (int i = 4; i < found.length; i++) {
                for (int q = 0; q < SyntheticRun.PRECURSORS.length; q++) {
                    for (int j = 0; j < 6; j++) {
                        if (Math.abs(found[i] - SyntheticRun.fragmentMz(q, j)) < 0.01) {
                            assertEquals(p, q, "fragment of another precursor in the spectrum of " + precursor[0]);
                            own++;
                        }
                    }
                }
            }
            assertTrue(own >= 5, own + " fragments for " + precursor[0]);
        }
    }

    /**
     * Returns the text between the first before and the next after; value("a=\"5\"", "a=\"", "\"")
     * gives "5".
     */
    private static String value(String text, String before, String after) {
        int from = text.indexOf(before) + before.length();
        return text.substring(from, text.indexOf(after, from));
    }

    private static double[] decode(String base64) {
        // Reads the bytes as 64-bit little-endian doubles, 8 bytes each; the integer division
        // drops any tail shorter than 8 bytes.
        ByteBuffer bytes = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        double[] values = new double[bytes.remaining() / 8];
        for (int i = 0; i < values.length; i++) values[i] = bytes.getDouble();
        return values;
    }
}
