/*
 * Running extract fills two lists in order: traceFragments fills fragments, then addSpectrum turns
 * each precursor or unassigned MS1 peak and charge into a PseudoSpectrum in spectra. writeMzml and
 * writeIntermediates only read those two lists, so they must run after extract; before it, they
 * write files with no spectra or rows. The scan positions of precursors and fragments are both
 * cycle indices, so ScanFilter can compare their apexes, and retentionTimes can be indexed by a
 * precursor's apex.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;

/**
 * Traces the fragment peaks of every isolation window with PeakTracer, gives each precursor and
 * charge a pseudo-MS/MS spectrum of the fragments that the ScanFilter keeps, and writes the
 * spectra as mzML.
 */
public class Ms2Extractor {
    /**
     * Used in extract to turn an MS1 peak's m/z into mass for the phase window test: m/z 500.5 at
     * charge 2 gives (500.5 - 1.00728) * 2 = 998.985.
     */
    private static final double PROTON_MASS = 1.00727646681210;

    /**
     * ms1Frames has one frame per cycle, so its size is the cycle count; ms2Frames lists each
     * cycle's MS2 frames one cycle after another.
     */
    private final ArrayList<Integer> ms1Frames, ms2Frames;
    private final double imResolution, mzResolution;
    /**
     * framesPerCycle counts the MS1 frame too, which is why traceFragments uses framesPerCycle - 1
     * MS2 places per cycle.
     */
    private final int framesPerCycle, subwindowWidth, maxCharge, tolerance, minFragments;
    private final double minMz, maxMz;
    private final String dFilePath, workDir;
    private final int threads;
    private final boolean massDefectFilter;
    private final PhaseWindow phaseWindow;
    private final HashMap<IsolationWindow, ArrayList<Candidate>> ms1Peaks, precursors;
    private final ScanFilter scanFilter;
    private final ArrayList<Double> retentionTimes;
    private final ArrayList<IsolationWindow> isolationWindows;
    private final String version;

    /**
     * The key order is the order in which traceFragments traced the windows; writeIntermediates
     * numbers windows by this order.
     */
    private final LinkedHashMap<IsolationWindow, ArrayList<Candidate>> fragments = new LinkedHashMap<>();
    /**
     * Filled by addSpectrum in extract, then sorted once at the end of extract; writeMzml numbers
     * spectra by their position here.
     */
    private final ArrayList<PseudoSpectrum> spectra = new ArrayList<>();

    /**
     * rtMinutes is the retention time at the precursor's apex scan, which writeMzml labels in
     * minutes; im is the intensity-weighted mobility centre times imResolution.
     */
    private record PseudoSpectrum(double mz, int charge, int intensity, double rtMinutes, double im,
                                  double[] mzs, double[] intensities) {
    }

    public Ms2Extractor(ArrayList<Integer> ms1Frames, double imResolution, double mzResolution, int framesPerCycle,
                        ArrayList<Integer> ms2Frames, int subwindowWidth, int maxCharge, int tolerance, int minFragments,
                        double minIm, double maxIm, double minMz, double maxMz, String dFilePath, String workDir,
                        int threads, boolean massDefectFilter, double massDefectOffset,
                        HashMap<IsolationWindow, ArrayList<Candidate>> ms1Peaks,
                        HashMap<IsolationWindow, ArrayList<Candidate>> precursors, ScanFilter scanFilter,
                        ArrayList<Double> retentionTimes, ArrayList<IsolationWindow> isolationWindows, String version) {
        this.ms1Frames = ms1Frames;
        this.imResolution = imResolution;
        this.mzResolution = mzResolution;
        this.framesPerCycle = framesPerCycle;
        this.ms2Frames = ms2Frames;
        this.subwindowWidth = subwindowWidth;
        this.maxCharge = maxCharge;
        this.tolerance = tolerance;
        this.minFragments = minFragments;
        this.minMz = minMz;
        this.maxMz = maxMz;
        this.dFilePath = dFilePath;
        this.workDir = workDir;
        this.threads = threads;
        this.massDefectFilter = massDefectFilter;
        // Only consulted when massDefectFilter is true.
        this.phaseWindow = new PhaseWindow(massDefectOffset);
        this.ms1Peaks = ms1Peaks;
        this.precursors = precursors;
        this.scanFilter = scanFilter;
        this.retentionTimes = retentionTimes;
        this.isolationWindows = isolationWindows;
        this.version = version;
    }

    public void extract() {
        traceFragments();
        for (IsolationWindow iw : fragments.keySet()) {
            ArrayList<Candidate> windowFragments = fragments.get(iw);
            // A precursor gets one spectrum per charge in its list; windows with no precursors use
            // an empty list.
            for (Candidate c : precursors.getOrDefault(iw, new ArrayList<>())) {
                for (int charge : c.charges) addSpectrum(c, charge, windowFragments);
            }
            for (Candidate c : ms1Peaks.getOrDefault(iw, new ArrayList<>())) {
                // Peaks that already have a charge or are marked assigned are skipped, so only
                // free peaks get guessed charges from 2 to maxCharge; a maxCharge below 2 tries
                // none.
                if (!c.charges.isEmpty() || c.assigned) continue;
                for (int charge = 2; charge <= maxCharge; charge++) {
                    // With the filter off every charge passes; with it on, only charges whose mass
                    // falls inside the phase window get a spectrum.
                    if (!massDefectFilter || phaseWindow.isInWindow((c.mzCenter(mzResolution) - PROTON_MASS) * charge)) {
                        addSpectrum(c, charge, windowFragments);
                    }
                }
            }
        }
        // Sorting by retention time, then precursor m/z, puts the mzML spectra in elution order.
        spectra.sort(Comparator.comparingDouble(PseudoSpectrum::rtMinutes).thenComparingDouble(PseudoSpectrum::mz));
    }

    // Each place in the cycle is traced over its frame of every cycle, so a fragment's scans are
    // cycle indices, as a precursor's are.
    private void traceFragments() {
        // For example, framesPerCycle 5 gives 4 places, and place 1 of cycle 3 is ms2Frames[3 * 4
        // + 1], ms2Frames[13].
        int places = framesPerCycle - 1;
        try {
            // The reader reports one 2-D spectrum per isolation window, so each scan of a frame
            // carries a single window's isolation range.
            BrukerTdfFileBase file = new BrukerTdfFileBase(dFilePath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, threads);
            for (int place = 0; place < places; place++) {
                ArrayList<Integer> frames = new ArrayList<>();
                for (int cycle = 0; cycle < ms1Frames.size(); cycle++) {
                    frames.add(ms2Frames.get(cycle * places + place));
                }
                ArrayList<int[]> windows = new ArrayList<>();
                ArrayList<IsolationWindow> matched = new ArrayList<>();
                // The windows of a place come from its first cycle's frame only; the bins found
                // there are traced over every cycle's frame.
                for (IScan scan : file.readFrame(frames.get(0), false)) {
                    PrecursorInfo.IsolationRange2D range = scan.getPrecursor().getIsolationRanges().get(0);
                    // Rounding the ranges to bins allows an exact integer match with the known
                    // windows; a scan whose range rounds to other bins matches no window and is
                    // not traced.
                    int[] bins = {(int) Math.round(range.mzLo / mzResolution), (int) Math.round(range.mzHi / mzResolution),
                            (int) Math.round(range.imLo / imResolution), (int) Math.round(range.imHi / imResolution)};
                    for (IsolationWindow iw : isolationWindows) {
                        if (Arrays.equals(iw.bounds, bins)) {
                            matched.add(iw);
                            // The tracing box spans the whole minMz to maxMz range and the
                            // window's mobility range widened by 20 bins on each side.
                            windows.add(new int[]{(int) Math.round(minMz / mzResolution), (int) Math.round(maxMz / mzResolution),
                                    bins[2] - 20, bins[3] + 20});
                            break;
                        }
                    }
                }
                // A place none of whose scans match a known window gets no tracer.
                if (windows.isEmpty()) continue;
                PeakTracer tracer = new PeakTracer(dFilePath, imResolution, mzResolution, windows, frames, retentionTimes,
                        workDir, subwindowWidth, tolerance, threads);
                tracer.traceAll();
                // The returned groups are keyed by the tracer's own window objects, so the loop
                // below pairs them with the matched windows by position.
                HashMap<IsolationWindow, ArrayList<Candidate>> traced = tracer.refinePeaks();
                // peak groups come in the order of the windows given
                for (int j = 0; j < matched.size(); j++) {
                    fragments.put(matched.get(j), traced.get(tracer.getIsolationWindows().get(j)));
                }
            }
            file.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void addSpectrum(Candidate precursor, int charge, List<Candidate> windowFragments) {
        // The filter returns at most rfMax fragments, most intense first; fewer than minFragments
        // means no spectrum for this precursor and charge.
        ArrayList<Candidate> kept = scanFilter.filter(precursor, windowFragments);
        if (kept.size() < minFragments) return;
        // Re-sorting by m/z bin gives the ascending m/z array that the intensities array is paired
        // with.
        kept.sort(Comparator.comparingDouble(f -> f.mzBin));
        double[] mzs = new double[kept.size()];
        double[] intensities = new double[kept.size()];
        for (int i = 0; i < kept.size(); i++) {
            mzs[i] = kept.get(i).mzCenter(mzResolution);
            // A fragment's intensity is the trace value at its refined apex.
            intensities[i] = kept.get(i).highestPeak;
        }
        // apexScan indexes retentionTimes directly, since precursor scans are cycle indices.
        spectra.add(new PseudoSpectrum(precursor.mzCenter(mzResolution), charge, precursor.highestPeak,
                retentionTimes.get(precursor.apexScan), precursor.imCenter(imResolution), mzs, intensities));
    }

    private String runName() {
        // Only a trailing ".d" is stripped, so "run1.d" becomes "run1" and other names are kept
        // whole.
        return new File(dFilePath).getName().replaceAll("\\.d$", "");
    }

    /** Writes the spectra to <work dir>/<run name>.mzML. */
    public void writeMzml() {
        String run = runName();
        // The file is created in the work directory and any existing file of that name is
        // overwritten.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(workDir, run + ".mzML")))) {
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\" id=\"" + run + "\">\n"
                    + "  <cvList count=\"2\">\n"
                    + "    <cv id=\"MS\" fullName=\"Proteomics Standards Initiative Mass Spectrometry Ontology\" version=\"4.1.0\" URI=\"https://raw.githubusercontent.com/HUPO-PSI/psi-ms-CV/master/psi-ms.obo\"/>\n"
                    + "    <cv id=\"UO\" fullName=\"Unit Ontology\" version=\"09:04:2014\" URI=\"https://raw.githubusercontent.com/bio-ontology-research-group/unit-ontology/master/unit.obo\"/>\n"
                    + "  </cvList>\n"
                    + "  <fileDescription>\n    <fileContent>\n"
                    + cv("MS:1000580", "MSn spectrum", "")
                    + cv("MS:1000127", "centroid spectrum", "")
                    + "    </fileContent>\n  </fileDescription>\n"
                    + "  <softwareList count=\"1\">\n    <software id=\"drabeBex\" version=\"" + version + "\">\n"
                    + cv("MS:1000799", "custom unreleased software tool", "drabeBex")
                    + "    </software>\n  </softwareList>\n"
                    + "  <instrumentConfigurationList count=\"1\">\n    <instrumentConfiguration id=\"IC1\">\n"
                    + cv("MS:1000031", "instrument model", "")
                    + "    </instrumentConfiguration>\n  </instrumentConfigurationList>\n"
                    + "  <dataProcessingList count=\"1\">\n    <dataProcessing id=\"drabeBex_processing\">\n"
                    + "      <processingMethod order=\"0\" softwareRef=\"drabeBex\">\n"
                    + cv("MS:1000544", "Conversion to mzML", "")
                    + "      </processingMethod>\n    </dataProcessing>\n  </dataProcessingList>\n"
                    + "  <run id=\"" + run + "\" defaultInstrumentConfigurationRef=\"IC1\">\n"
                    + "    <spectrumList count=\"" + spectra.size() + "\" defaultDataProcessingRef=\"drabeBex_processing\">\n");
            // index counts from 0 while the id scan number counts from 1, so the first spectrum is
            // index 0, id scan=1.
            for (int i = 0; i < spectra.size(); i++) {
                PseudoSpectrum s = spectra.get(i);
                out.write("      <spectrum index=\"" + i + "\" id=\"scan=" + (i + 1) + "\" defaultArrayLength=\"" + s.mzs.length + "\">\n"
                        + cv("MS:1000511", "ms level", "2")
                        + cv("MS:1000580", "MSn spectrum", "")
                        + cv("MS:1000127", "centroid spectrum", "")
                        + "        <scanList count=\"1\">\n"
                        + cv("MS:1000795", "no combination", "")
                        + "          <scan>\n"
                        + cv("MS:1000016", "scan start time", number(s.rtMinutes), "UO", "UO:0000031", "minute")
                        + cv("MS:1002815", "inverse reduced ion mobility", number(s.im), "MS", "MS:1002814", "volt-second per square centimeter")
                        + "          </scan>\n        </scanList>\n"
                        + "        <precursorList count=\"1\">\n          <precursor>\n"
                        + "            <selectedIonList count=\"1\">\n              <selectedIon>\n"
                        + cv("MS:1000744", "selected ion m/z", number(s.mz), "MS", "MS:1000040", "m/z")
                        + cv("MS:1000041", "charge state", String.valueOf(s.charge))
                        + cv("MS:1000042", "peak intensity", String.valueOf(s.intensity), "MS", "MS:1000131", "number of detector counts")
                        + "              </selectedIon>\n            </selectedIonList>\n"
                        + "            <activation>\n" + cv("MS:1000133", "collision-induced dissociation", "")
                        + "            </activation>\n          </precursor>\n        </precursorList>\n"
                        + "        <binaryDataArrayList count=\"2\">\n"
                        + binaryArray(s.mzs, cv("MS:1000514", "m/z array", "", "MS", "MS:1000040", "m/z"))
                        + binaryArray(s.intensities, cv("MS:1000515", "intensity array", "", "MS", "MS:1000131", "number of detector counts"))
                        + "        </binaryDataArrayList>\n      </spectrum>\n");
            }
            out.write("    </spectrumList>\n  </run>\n</mzML>\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Locale.ROOT keeps a decimal point in every locale; 12.5 prints as "12.500000".
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    /**
     * Every parameter gets cvRef MS; an empty value is written as value="".
     */
    private static String cv(String accession, String name, String value) {
        return "<cvParam cvRef=\"MS\" accession=\"" + accession + "\" name=\"" + name + "\" value=\"" + value + "\"/>\n";
    }

    /**
     * The unit names its own vocabulary in unitCvRef, so a time can use UO while the parameter
     * stays in MS.
     */
    private static String cv(String accession, String name, String value, String unitCv, String unitAccession, String unitName) {
        return "<cvParam cvRef=\"MS\" accession=\"" + accession + "\" name=\"" + name + "\" value=\"" + value
                + "\" unitCvRef=\"" + unitCv + "\" unitAccession=\"" + unitAccession + "\" unitName=\"" + unitName + "\"/>\n";
    }

    // 64-bit little-endian floats, base64, no compression
    private static String binaryArray(double[] values, String arrayType) {
        // Each double takes 8 bytes: 3 values fill 24 bytes, which encode to 32 base64 characters,
        // the length given in encodedLength.
        ByteBuffer bytes = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) bytes.putDouble(v);
        String encoded = Base64.getEncoder().encodeToString(bytes.array());
        return "          <binaryDataArray encodedLength=\"" + encoded.length() + "\">\n"
                + cv("MS:1000523", "64-bit float", "") + cv("MS:1000576", "no compression", "") + arrayType
                + "            <binary>" + encoded + "</binary>\n          </binaryDataArray>\n";
    }

    /** One line per traced fragment, in tracedFragments.txt in the work directory. */
    public void writeIntermediates() {
        // The window column is the position of the window in fragments counted from 0, not a
        // window's bins.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(workDir, "tracedFragments.txt")))) {
            out.write("window\tmz\tim\tstart_scan\tapex_scan\tend_scan\thighest_peak\n");
            int window = 0;
            for (ArrayList<Candidate> windowFragments : fragments.values()) {
                for (Candidate f : windowFragments) {
                    // m/z and mobility are centres converted back from bins; the scan columns are
                    // cycle indices from refinement.
                    out.write(window + "\t" + number(f.mzCenter(mzResolution)) + "\t" + number(f.imCenter(imResolution)) + "\t"
                            + f.startScan + "\t" + f.apexScan + "\t" + f.endScan + "\t" + f.highestPeak + "\n");
                }
                window++;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
