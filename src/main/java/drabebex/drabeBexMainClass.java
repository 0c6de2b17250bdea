/*
 * Reads a .d raw data directory and writes an mzML file. main strips the license-related
 * arguments, parses the rest with Commons CLI and builds an instance, and the constructor runs the
 * whole pipeline. The pipeline collects frame statistics with FrameDiffAnalyzer, traces MS1 peaks
 * per isolation window, groups them into isotope clusters, and then extracts MS2 spectra and
 * writes them out. Each stage derives its m/z and ion-mobility tolerances from the smallest
 * spacings the analyzer reports, scaled by the two resolution factors. Stages share state through
 * instance fields, notably isolationWindows, which the MS1 stage sets and the MS2 stage reads.
 */
package drabebex;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.msfiletoolbox.MsftbxInfo;

import unnamed.KeyVerifier;
import unnamed.LicenseChecker;
import unnamed.IsolationWindow;
import unnamed.ScanFilter;
import unnamed.SystemInfo;
import unnamed.Candidate;
import unnamed.PeakTracer;
import unnamed.Ms2Extractor;
import unnamed.TracePeakIsotopeFinder;
import unnamed.FrameDiffAnalyzer;

public class drabeBexMainClass {
    private static final DateFormat timeFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String dFilePath;// .d file path
    private String workDir;// output path
    /**
     * Passed to PeakTracer as its precursor window width.
     */
    private int precursorWindowWidth = 1000;
    /**
     * Passed to Ms2Extractor as its fragment window width.
     */
    private int fragmentWindowWidth = 500;
    private int traceTolerance = 8;
    private int maxCharge = 2;
    private double ionMobilityDelta = 0.02;
    /**
     * The constructor replaces this default with 10, so the isotope stage always sees 10.
     */
    private double mzTolerance = 0.02;
    /**
     * Recomputed from mzTolerance and toleranceUnit in groupIsotopes before it is read, so this
     * initializer never takes effect.
     */
    private double precursorTolerance = 20;
    /**
     * Selects how groupIsotopes derives precursorTolerance: 0 multiplies mzTolerance by 1000, and
     * any other value uses it unchanged.
     */
    private int toleranceUnit = 1;
    private int scanTolerance = 3;
    /**
     * Always replaced by the constructor argument taken from the dI option.
     */
    private double deltaApexIM = 0.01;
    private int deltaApexRT = 5;
    /**
     * Multiplies the smallest m/z spacing from FrameDiffAnalyzer to give the m/z tolerance for
     * every stage; for example, a spacing of 0.005 gives 0.012.
     */
    private double mzResolutionFactor = 2.4;
    /**
     * Multiplies the smallest ion-mobility spacing in the same way, so a spacing of 0.001 gives
     * 0.002.
     */
    private double imResolutionFactor = 2.0;
    private boolean massDefectFilter = true;
    /**
     * The constructor resets this to 0.7 before the isotope stage reads it.
     */
    private double correlationThreshold = 0.5;
    private double massDefectOffset = 0.1;
    private double ms1Ms2Corr = 0.3;
    /**
     * Set only from the rM option and passed to ScanFilter.
     */
    private int rfMax;
    /**
     * Null until extractMs1 stores PeakTracer's windows; the MS2 stage depends on it.
     */
    private ArrayList<IsolationWindow> isolationWindows;
    DecimalFormat decimalFormat = new DecimalFormat("#.000");
    public static void main(String[] args) {
        try {
            // Printed before any argument handling, so it also appears for help output and for
            // license failures.
            printVersionInfo();
            {
                String licensePath = null;
                if ("drabeBex-".contains("-Commercial-")) {
                // Check for license (if commercial version, else no)
                    List<String> argsList = new ArrayList<>(args.length);
                    for (int i = 0; i < args.length; i++) {
                        if (args[i].trim().equalsIgnoreCase("--license")) {
                            if (i < args.length - 1) {
                                licensePath = args[++i];
                            }
                        } else {
                            argsList.add(args[i]);
                        }
                    }
                    args = argsList.toArray(new String[0]);
                    if (licensePath == null) {
                        List<Path> files = Files.walk(getJarDirectory().toPath())
                                .filter(path -> Files.isRegularFile(path))
                                .filter(path -> path.getFileName().toString().startsWith("license") && path.getFileName().toString().endsWith(".dat"))
                                .collect(Collectors.toList());
                        if (files.size() > 0) {
                            licensePath = files.get(0).toAbsolutePath().toString();
                        }
                    }
                    if (licensePath == null) {
                        System.out.println("No license file found. Contact XXX to get a license.");
                        System.exit(1);
                    } else {
                        LicenseChecker licenseChecker = new LicenseChecker();
                        licenseChecker.load(licensePath);
                        if (!licenseChecker.valid) {
                            System.err.println("The license (" + licensePath + ") is corrupted.");
                            System.exit(1);
                        } else if (!licenseChecker.product.toLowerCase().contains("drabebex")) {
                            System.err.println("The license (" + licensePath + ") is not valid for this product.");
                            System.exit(1);
                        } else if (licenseChecker.expired) {
                            System.err.println("The license (" + licensePath + ") has expired. Expiry date: " + licenseChecker.expiry + ". Contact XXX to renew the license.");
                            System.exit(1);
                        } else {
                            System.out.println("The license (" + licensePath + ") is valid. Customer: " + licenseChecker.customer + ". Mode: " + licenseChecker.mode + ". Expiry date: " + licenseChecker.expiry + ".");
                        }
                    }
                } else {
                    // The --license flag and its value are still removed here, so the Commons CLI
                    // parser, which rejects unknown options, never sees them.
                    List<String> argsList = new ArrayList<>(args.length);
                    for (int i = 0; i < args.length; i++) {
                        if (args[i].trim().equalsIgnoreCase("--license")) {
                            // A trailing --license with no value after it is dropped without an
                            // error.
                            if (i < args.length - 1) {
                                licensePath = args[++i];
                            }
                        } else {
                            argsList.add(args[i]);
                        }
                    }
                    args = argsList.toArray(new String[0]);
                }
            }
            // Verify the license key if one is given
            List<String> argsList = new ArrayList<>(args.length);
            for (int i = 0; i < args.length; i++) {
                if (args[i].trim().equalsIgnoreCase("--key")) {
                    if (i < args.length - 1) {
                        String key = args[++i];
                        // Only a result of 1 lets the run continue; 0, -1 and any other value each
                        // print their own message and exit with status 1.
                        int result = KeyVerifier.check(key);
                        if (result == 0) {
                            System.err.println("Invalid license key. Please get a new one from https://license.example/drabebex/");
                            System.exit(1);
                        } else if (result == -1) {
                            System.err.println("Failed to verify license key. Please check your internet connection or report this problem to the developer.");
                            System.exit(1);
                        } else if (result == 1) {
                            System.out.println("License key verified.");
                        } else {
                            System.err.println("Unknown error. Please report this problem to the developer.");
                            System.exit(1);
                        }
                    } else {
                        // A --key given as the last argument has no value and also ends the run.
                        System.err.println("Please provide a license key. You can get one from https://license.example/drabebex/");
                        System.exit(1);
                    }
                } else {
                    argsList.add(args[i]);
                }
            }
            // The key and its value are removed so the CLI parser never sees them; the key is
            // optional, and without it no check runs.
            args = argsList.toArray(new String[0]);
            // Every option except help takes a value. The numeric ones (t, dI, dR, mO, mC, rM) are
            // parsed in main with no fallback, so each must be supplied or parsing throws.
            Options options = new Options();
            options.addOption(
                    "d",
                    "dFilePath",
                    true,
                    ".d file path"
            );
            options.addOption(
                    "w",
                    "workDir",
                    true,
                    "work directory"
            );
            options.addOption(
                    "t",
                    "threadNum",
                    true,
                    "thread number"
            );
            options.addOption(
                    "r",
                    "writeInter",
                    true,
                    "write inter files . 1: write; 0: not write. default: 0"
            );
            options.addOption(
                    "dI",
                    "deltaApexIM",
                    true,
                    "Ion mobility delta range for ms1 and ms2 match. default 0.01"
            );
            options.addOption(
                    "dR",
                    "deltaApexRT",
                    true,
                    "Apex scan delta range for ms1 and ms2 match. default 3"
            );
            options.addOption(
                    "mF",
                    "massDefectFilter",
                    true,
                    "Apply mass defect filter. 1: apply; 0: not apply. default: 1"
            );
            options.addOption(
                    "mO",
                    "massDefectOffset",
                    true,
                    "Mass defect offset. default: 0.1"
            );
            options.addOption(
                    "mC",
                    "ms1MS2Corr",
                    true,
                    "MS1 and MS2 correlation threshold. default: 0.3"
            );
            options.addOption(
                    "rM",
                    "RFMax",
                    true,
                    "Top N peaks in the spectrum. default: 500"
            );
            options.addOption(
                    "h",
                    "help",
                    false,
                    "Help"
            );
            options.addOption(
                    "help",
                    false,
                    "Help"
            );
            CommandLineParser commandLineParser = new DefaultParser();

            CommandLine commandLine = commandLineParser.parse( options, args );

            // Help is printed and the process exits with 0 when help is requested or when no
            // recognized option was given, for example on an empty command line.
            if (commandLine.hasOption("help") || commandLine.hasOption("h") || commandLine.getOptions().length == 0) {
                // print the options
                HelpFormatter helpFormatter = new HelpFormatter();
                helpFormatter.printHelp("Options", options);
                System.exit(0);
            }
            // Values are looked up by short name for d, w, t and r and by long name for the rest;
            // Commons CLI accepts either form. The r and massDefectFilter flags are true only for
            // the exact string "1", so "true" counts as false.
            new drabeBexMainClass(commandLine.getOptionValue("d"), commandLine.getOptionValue("w"),
                    Integer.parseInt(commandLine.getOptionValue("t")), Objects.equals(commandLine.getOptionValue("r"), "1"),
                    Double.parseDouble(commandLine.getOptionValue("deltaApexIM")), Integer.parseInt(commandLine.getOptionValue("deltaApexRT")),
                    Objects.equals(commandLine.getOptionValue("massDefectFilter"), "1"),
                    Double.parseDouble(commandLine.getOptionValue("massDefectOffset")),
                    Double.parseDouble(commandLine.getOptionValue("ms1MS2Corr")),
                    Integer.parseInt(commandLine.getOptionValue("RFMax")));
        } catch (Throwable e) {
            // Any failure, including checked exceptions from file walking or parsing, passes
            // through sneakyThrow unchanged, so the JVM reports the original throwable with its
            // stack trace.
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs the whole pipeline before returning. Fields not covered by the parameters are reset to
     * fixed values, so the isotope stage always uses mzTolerance 10 with toleranceUnit 1, which
     * gives a precursor tolerance of 10.
     */
    public drabeBexMainClass(String dFilePath, String workDir, int threadNum, boolean writeInterFiles, double deltaApexIM, int deltaApexRT, boolean massDefectFilter, double massDefectOffset, double ms1Ms2Corr, int rfMax) {
        this.dFilePath = dFilePath;
        this.workDir = workDir;
        this.deltaApexIM = deltaApexIM;
        this.deltaApexRT = deltaApexRT;
        this.massDefectFilter = massDefectFilter;
        this.massDefectOffset = massDefectOffset;
        this.ms1Ms2Corr = ms1Ms2Corr;
        this.rfMax = rfMax;
        correlationThreshold = 0.7;
        ionMobilityDelta = 0.02;
        toleranceUnit = 1;
        mzTolerance = 10;
        scanTolerance = 3;

        // run method
        runAnalysis(threadNum, writeInterFiles);
    }

    /**
     * The stages must run in this order. extractMs1 sets isolationWindows, and extractMs2AndWrite
     * needs both that field and the maps from the first two stages.
     */
    private void runAnalysis(int threadNum, boolean writeInterFiles) {
        logMessage("Start", "INFO");
        long tAll = System.nanoTime();
        // Every later stage takes its frame lists, retention times and minimum spacings from this
        // analyzer, so it must be built first.
        FrameDiffAnalyzer frameDiffAnalyzer = new FrameDiffAnalyzer(dFilePath, threadNum);
        logMessage(String.format("Collected raw file statistics in %.2f s", (System.nanoTime()-tAll)*1e-9), "INFO");

        long t1 = System.nanoTime();
        HashMap<IsolationWindow,ArrayList<Candidate>> ms1Peaks = extractMs1(frameDiffAnalyzer, threadNum, writeInterFiles);
        logMessage(String.format("Extracted MS1 data in %.2f s", (System.nanoTime()-t1)*1e-9), "INFO");

        long t2 = System.nanoTime();
        HashMap<IsolationWindow, ArrayList<Candidate>> peakGroups = groupIsotopes(ms1Peaks, threadNum, writeInterFiles, frameDiffAnalyzer);
        // System.gc only asks the JVM for a collection between stages; the results do not depend
        // on it.
        System.gc();
        logMessage(String.format("Grouped isotopes in %.2f s ", (System.nanoTime()-t2)*1e-9), "INFO");

        // The start time is passed in so the logged MS2 time covers extraction only, while mzML
        // writing is timed separately inside.
        extractMs2AndWrite(frameDiffAnalyzer, threadNum, writeInterFiles, ms1Peaks, peakGroups, System.nanoTime());
        System.gc();

        // Nanoseconds times 1e-9 give seconds, and dividing by 60 gives minutes; for example, 90e9
        // ns logs 1.50 min.
        logMessage(String.format("Total run time: %.2f min ", (System.nanoTime()-tAll)*1e-9/60), "INFO");
    }

    /**
     * Prints to standard output as "timestamp [level] - message"; the level is free text and is
     * not checked.
     */
    public static void logMessage(String message, String level){
        System.out.println(timeFormat.format(new Date(System.currentTimeMillis()))+" ["+level+"] - "+ message);
    }

    /**
     * Traces MS1 peaks over all frames and keeps PeakTracer's isolation windows for the MS2 stage.
     * exportPeaks runs before refinePeaks, so an export sees the tracer's state before refinement.
     */
    private HashMap<IsolationWindow, ArrayList<Candidate>> extractMs1(FrameDiffAnalyzer frameDiffAnalyzer, int threadNum, boolean writeInterFiles) {
        ArrayList<Integer> ms1Frames = frameDiffAnalyzer.getMs1Frames();
        ArrayList<Integer> ms2Frames = frameDiffAnalyzer.getMs2Frames();
        ArrayList<Double> ms1RetentionTimes = frameDiffAnalyzer.getMs1RetentionTimes();
        PeakTracer peakTracer = new PeakTracer(dFilePath,frameDiffAnalyzer.getMinImDiff()*imResolutionFactor, frameDiffAnalyzer.getMinMzDiff()*mzResolutionFactor, frameDiffAnalyzer.getMaxIm(),ms1Frames,ms2Frames,ms1RetentionTimes,workDir,precursorWindowWidth, traceTolerance, threadNum);
        peakTracer.traceAll();
        this.isolationWindows = peakTracer.getIsolationWindows();
        if (writeInterFiles)
            peakTracer.exportPeaks();
        return peakTracer.refinePeaks();
    }

    /**
     * Groups each isolation window's MS1 peaks into isotope clusters and returns the selected
     * peaks, keyed by the same windows.
     */
    private HashMap<IsolationWindow,ArrayList<Candidate>> groupIsotopes(HashMap<IsolationWindow,ArrayList<Candidate>> ms1Peaks, int threadNum, boolean writeInterFiles, FrameDiffAnalyzer frameDiffAnalyzer){
        ArrayList<Double> ms1RetentionTimes = frameDiffAnalyzer.getMs1RetentionTimes();
        // With unit 0, a tolerance of 0.02 becomes 20; with the constructor's unit of 1 and
        // mzTolerance of 10, the value stays 10.
        if (toleranceUnit == 0){
            precursorTolerance = mzTolerance * 1000;
        }
        else precursorTolerance = mzTolerance;
        TracePeakIsotopeFinder tracePeakIsotopeFinder= new TracePeakIsotopeFinder(ms1Peaks,1,4,frameDiffAnalyzer.getMinImDiff()*imResolutionFactor, frameDiffAnalyzer.getMinMzDiff()*mzResolutionFactor,ms1RetentionTimes,threadNum,workDir,precursorTolerance,ionMobilityDelta,scanTolerance,this.massDefectFilter, massDefectOffset, correlationThreshold);
        tracePeakIsotopeFinder.detectPeaks();
        if (writeInterFiles) tracePeakIsotopeFinder.writeTracedPeaks();
        return tracePeakIsotopeFinder.getSelectedPeaks();
    }

    /**
     * Requires isolationWindows from extractMs1 and both peak maps. Extraction must finish before
     * writeMzml, and intermediate files are written last.
     */
    private void extractMs2AndWrite(FrameDiffAnalyzer frameDiffAnalyzer, int threadNum, boolean writeInterFiles, HashMap<IsolationWindow, ArrayList<Candidate>> ms1Peaks, HashMap<IsolationWindow,ArrayList<Candidate>> peakGroups, long t1){
        ArrayList<Integer> ms1Frames = frameDiffAnalyzer.getMs1Frames();
        ArrayList<Integer> ms2Frames = frameDiffAnalyzer.getMs2Frames();
        ArrayList<Double> ms1RetentionTimes = frameDiffAnalyzer.getMs1RetentionTimes();
        // The step between the first two MS1 frame numbers; frames 4 and 14 give 10. At least two
        // MS1 frames are needed, or get(1) throws.
        int ms1GroupStep = ms1Frames.get(1)-ms1Frames.get(0);
        ScanFilter scanFilter = new ScanFilter(frameDiffAnalyzer.getMinMzDiff()*mzResolutionFactor, deltaApexIM,deltaApexRT,ms1Ms2Corr,rfMax,frameDiffAnalyzer.getMinImDiff()*imResolutionFactor);
        Ms2Extractor ms2Extractor = new Ms2Extractor(ms1Frames,frameDiffAnalyzer.getMinImDiff()*imResolutionFactor, frameDiffAnalyzer.getMinMzDiff()*mzResolutionFactor, ms1GroupStep, ms2Frames,fragmentWindowWidth, maxCharge, 3, 3,frameDiffAnalyzer.getMinIm(), frameDiffAnalyzer.getMaxIm(), frameDiffAnalyzer.getMinMz(),frameDiffAnalyzer.getMaxMz(),dFilePath,workDir, threadNum, this.massDefectFilter, massDefectOffset, ms1Peaks, peakGroups, scanFilter, ms1RetentionTimes, isolationWindows, "1.2.5");
        ms2Extractor.extract();
        logMessage(String.format("Extracted MS2 data in %.2f s ", (System.nanoTime()-t1)*1e-9), "INFO");
        long t3 = System.nanoTime();
        ms2Extractor.writeMzml();
        logMessage(String.format("Wrote mzML file in %.2f s ", (System.nanoTime()-t3)*1e-9), "INFO");
        if (writeInterFiles)
            ms2Extractor.writeIntermediates();
    }

    /**
     * A failure to gather system or Java info is reported on standard error and does not stop the
     * run.
     */
    private static void printVersionInfo() {
        System.out.println("drabeBex version drabeBex-1.2.5");
        System.out.println("Batmass-IO version " + MsftbxInfo.getVersion());
        System.out.println("timsdata library version " + Timsdata.getLoadedLibName());
        System.out.println("(c) Sample Institute");
        System.out.println("timdTOF .d reading tool. Copyright (c) 2022 by Bruker Daltonics GmbH & Co. KG. All rights reserved.");
        try {
            System.out.println(SystemInfo.systemInfo());
        } catch (Exception e) {
            System.err.println("Could not get system info");
        }
        try {
            System.out.println(SystemInfo.javaInfo());
        } catch (Exception e) {
            System.err.println("Could not get java info");
        }
    }

    /**
     * Finds the folder to search for license files: the folder holding the running jar, the
     * classes directory itself when run unpacked, or else the working directory.
     */
    private static File getJarDirectory() {
        try {
            String path = drabeBexMainClass.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // Code-source paths are URL-encoded; for example, a space arrives as %20.
            path = URLDecoder.decode(path, "UTF-8");
            // A Windows path arrives as /C:/dir/app.jar, and dropping the leading slash lets File
            // read it as C:/dir/app.jar.
            if (path.startsWith("/") && path.length() > 2 && path.charAt(2) == ':') {
                path = path.substring(1);
            }
            File f = new File(path);
            if (f.isDirectory()) {
                return f;
            } else if (f.getName().toLowerCase().endsWith(".jar")) {
                return f.getParentFile();
            } else {
                return new File(".");
            }
        } catch (Exception e) {
            System.err.println("Error getting jar parent directory: " + e.getMessage());
            e.printStackTrace();
            // Exits with status 1; the return is never reached but is needed for the method to
            // compile.
            System.exit(1);
            return null;
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast targets a type parameter that erases to Throwable, so it is not checked at
        // runtime and lets checked exceptions escape. Callers write throw sneakyThrow(e) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
