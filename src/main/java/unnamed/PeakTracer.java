/*
 * Traces peaks through the frames of a Bruker TDF run, one isolation window at a time, working in
 * integer m/z and ion mobility bins. A constructor fixes the windows, either read from the run's
 * leading precursor frames or passed in, and cuts each window's m/z range into subwindows that
 * overlap by 20 bins. traceAll first bins every frame into the shared per-frame arrays using
 * parallel worker threads. It then walks the frames in order, keeping for each subwindow a raster
 * summed over the three newest non-empty frames and handing it to a Tracker. Finally it shifts the
 * kept candidates to absolute bins, scores them and stores them in peaksByWindow. exportPeaks and
 * refinePeaks read peaksByWindow and the binned arrays, so they give output only after traceAll
 * has run.
 */
package unnamed;

import com.google.common.primitives.Ints;

import drabebex.drabeBexMainClass;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;

public class PeakTracer {
    /**
     * Width of one m/z subwindow in bins. Consecutive subwindows start windowWidth - 20 bins
     * apart, so neighbours share 20 bins; at a width of 20 the divisor is zero and an
     * ArithmeticException is thrown.
     */
    private int windowWidth = 1000;
    private int tolerance = 8;
    private String filePath;
    /**
     * A value becomes a bin as round(value / resolution); for example, an m/z of 500.004 at 0.01
     * is bin 50000.
     */
    private double imResolution;
    private double mzResolution;

    // scans
    private ArrayList<Integer> frameIndices, precursorFrames;
    private ArrayList<Double> retentionTimes;

    // window information
    private ArrayList<int[]> windows = new ArrayList<>();
    /**
     * int[] keys use identity equality, so lookups succeed only with the exact array objects held
     * in windows, never with a copy that has equal contents.
     */
    private HashMap<int[], Integer> windowSteps = new HashMap<>();

    /**
     * Filled by traceAll, one entry per window in the order of windows, with the 20-bin padding
     * removed.
     */
    private ArrayList<IsolationWindow> isolationWindows = new ArrayList<>();
    private HashMap<IsolationWindow, ArrayList<Candidate>> peaksByWindow = new HashMap<>();
    private int minScans = 3, maxScans = 3; // minScans: frames accumulated before tracing starts, maxScans: frames kept before the oldest is pruned
    /**
     * Used only by loadWindows, which closes it; the frames are read later through separate
     * handles.
     */
    private BrukerTdfFileBase tdfFile;

    private String outputDir;

    /**
     * Sets both the pool size and the number of frame partitions, each read through its own file
     * handle.
     */
    private int threadCount;

    /**
     * Highest ion mobility bin expected; binSpectrum sizes its per-line accumulation array from
     * it.
     */
    private int maxBin;
    /**
     * Indexed by frame position. Each entry is a list over windows of int[subwindow][point], and
     * the three arrays run in parallel: absolute m/z bin, ion mobility bin and summed intensity.
     * An entry is an empty list when the frame had no points or failed to read. Each reading task
     * writes only the positions of its own partition.
     */
    ArrayList<int[][]>[] mzIndicesByBin, imIndicesByBin, intensitiesByBin;

    /**
     * Opens the run to read the isolation windows from its leading consecutive precursor frames;
     * any exception, checked or not, propagates unchanged through rethrow.
     */
    public PeakTracer(String filePath, double imResolution, double mzResolution, double imRange, ArrayList<Integer> frames, ArrayList<Integer> precursorFrames, ArrayList<Double> retentionTimes, String outputDir, int windowWidth, int tolerance, int threadCount) {
        try {
            // This handle serves only loadWindows and is closed there.
            tdfFile = new BrukerTdfFileBase(filePath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, threadCount);
            this.filePath = filePath;

            // resolutions
            this.imResolution = imResolution;
            this.mzResolution = mzResolution;

            // number of ion mobility bins
            maxBin = (int) Math.round(imRange / imResolution);

            // array of frame indices
            this.frameIndices = frames;
            this.precursorFrames = precursorFrames;
            this.retentionTimes = retentionTimes;

            this.outputDir = outputDir;
            this.windowWidth = windowWidth;
            this.tolerance = tolerance;

            this.threadCount = threadCount;

            // This must come last because loadWindows reads the resolutions, precursorFrames,
            // windowWidth and tdfFile set above.
            loadWindows();  // populate windows and windowSteps data structures
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    /**
     * Traces in the given windows ({m/z lo, m/z hi, ion mobility lo, ion mobility hi} in bins,
     * ion mobility padded by 20 as loadWindows pads it) instead of reading them from the run.
     */
    public PeakTracer(String filePath, double imResolution, double mzResolution, ArrayList<int[]> windows, ArrayList<Integer> frames, ArrayList<Double> retentionTimes, String outputDir, int windowWidth, int tolerance, int threadCount) {
        // No file is opened here; traceAll opens its own handles. maxBin starts at zero and
        // becomes the largest upper ion mobility bound among the given windows.
        this.filePath = filePath;
        this.imResolution = imResolution;
        this.mzResolution = mzResolution;
        this.frameIndices = frames;
        this.retentionTimes = retentionTimes;
        this.outputDir = outputDir;
        this.windowWidth = windowWidth;
        this.tolerance = tolerance;
        this.threadCount = threadCount;
        for (int[] rs : windows) {
            this.maxBin = Math.max(this.maxBin, rs[3]);
            this.windows.add(rs);
            // Same subwindow count as loadWindows. For example, with a width of 1000 and m/z bins
            // 10000 to 12500, 2500 / 980 is 2, plus 1 gives 3 subwindows.
            this.windowSteps.put(rs, (rs[1] - rs[0]) / (this.windowWidth - 20) + 1);
        }
    }

    /**
     * Writes one tab-separated row per kept candidate, overwriting any earlier file. The mz and im
     * columns are turned back into physical values, while the start and end bounds stay in bins.
     * Scans appear as positions, and start_index and end_index give the frame numbers at those
     * positions. Row order follows the map's iteration order, and the last column is always 0.
     */
    public void exportPeaks() {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputDir, "sparseTracedPeaks.txt")));
            out.write("start_scan\tend_scan\tmz\tim\tmz_start\tmz_end\tim_start\tim_end\tstart_rt\tend_rt\tapex_rt\t" +
                    "span\tstart_index\tend_index\tapexScan\twindow_index\tstart_int\thighest_peak\tints\tratio\tcenter\n");

            for (IsolationWindow iw : peaksByWindow.keySet()) {
                for (Candidate c : peaksByWindow.get(iw)) {
                    // span counts both end scans; for example, scans 10 to 14 give 5. An mz bin of
                    // 50000 at a resolution of 0.01 is written as 500.0.
                    out.write(c.startScan + "\t" + c.endScan + "\t" + (c.mz * mzResolution) + "\t" + (c.im * imResolution) + "\t" + c.mzStart
                            + "\t" + c.mzEnd + "\t" + c.imStart + "\t" + c.imEnd
                            + "\t" + retentionTimes.get(c.startScan) + "\t" + retentionTimes.get(c.endScan)
                            + "\t" + retentionTimes.get(c.apexScan) + "\t" + (c.endScan - c.startScan + 1) + "\t"
                            + frameIndices.get(c.startScan) + "\t" + frameIndices.get(c.endScan) + "\t" + c.apexScan + "\t" + c.subwindowIndex + "\t"
                            + c.startIntensity + "\t" + c.apexIntensity + "\t" + Arrays.toString(c.intensities) + "\t" + c.ratio + "\t0\n");
                }
            }
            out.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    /**
     * Only the size of ls is used: the result holds positions 0 to len - 1 split into num
     * consecutive lists. If num exceeds len, all lists but the last are empty, and a num of zero
     * throws an ArithmeticException.
     */
    private static ArrayList<ArrayList<Integer>> partition(ArrayList<Integer> ls, int num) {
        ArrayList<ArrayList<Integer>> output = new ArrayList<>();
        int len = ls.size();

        int a, b;
        int n = len / num;
        int remainder = len % num;

        // split positions into num consecutive ranges, the last one takes the remainder
        for (int i = 0; i < num; i++) {
            a = i * n;
            b = (i + 1) * n;
            if (i == num - 1) {
                b += remainder;
            }
            ArrayList<Integer> l = new ArrayList<>();
            for (int j = a; j < b; j++) {
                l.add(j);
            }
            output.add(l);
        }
        return output;
    }

    /**
     * Runs the whole tracing pass. First all frames are read and binned, then each non-empty frame
     * updates the rasters, prunes the oldest frame and runs a Tracker per window. Finally every
     * window's frozen candidates are filtered into peaksByWindow and isolationWindows.
     */
    public void traceAll() {
        int i = 0;  // frame index
        int count = 0;  // number of non-empty frames processed
        ExecutorService pool = Executors.newFixedThreadPool(this.threadCount);

        // initialize all containers we're going to need for the algorithm
        ArrayList<ArrayList<int[][]>> mzIndices = new ArrayList<>(this.windows.size());
        ArrayList<ArrayList<int[][]>> imIndices = new ArrayList<>(this.windows.size());
        ArrayList<ArrayList<int[][]>> intensities = new ArrayList<>(this.windows.size());
        // Per window, one Raster[] per frame kept, holding the cumulative values at the cells that
        // frame touched.
        ArrayList<ArrayList<Raster[]>> rasters = new ArrayList<>();
        // Per window, the running raster of each subwindow, summed over the frames currently kept.
        ArrayList<Raster[]> raster = new ArrayList<>();
        // Per window and subwindow, a mask [ion mobility offset][m/z offset] marking the cells
        // that are present in the running raster.
        ArrayList<boolean[][][]> masks = new ArrayList<>();
        // The candidate arrays are created with null elements and are passed to every Tracker run
        // of their window.
        ArrayList<LinkedList<Candidate>[]> candidateLists = new ArrayList<>();
        ArrayList<ArrayList<Candidate>[]> frozenCandidateLists = new ArrayList<>();
        // Subwindow m/z start bins per window; originalMzOffsets holds the matching end bins.
        ArrayList<int[]> realOffsets = new ArrayList<>();
        ArrayList<int[]> originalMzOffsets = new ArrayList<>();

        // per-window containers and subwindow m/z start and end offsets
        Iterator<int[]> windowIterator = this.windows.iterator();

        int[] windowBounds, subwindowStarts, subwindowEnds;
        while (windowIterator.hasNext()) {
            windowBounds = windowIterator.next();
            int length = windowSteps.get(windowBounds);
            subwindowStarts = new int[length];
            subwindowEnds = new int[length];

            for (int j = 0; j < length; ++j) {
                // For example, a window starting at bin 10000 with a width of 1000 gives starts
                // 10000, 10980 and 11960, and ends 11000, 11980 and 12960.
                subwindowStarts[j] = windowBounds[0] + (windowWidth - 20) * j;
                subwindowEnds[j] = subwindowStarts[j] + windowWidth;
            }

            realOffsets.add(subwindowStarts);
            originalMzOffsets.add(subwindowEnds);
            ArrayList<int[][]> mzIndex = new ArrayList<>();
            ArrayList<int[][]> imIndex = new ArrayList<>();
            ArrayList<int[][]> intensity = new ArrayList<>();

            ArrayList<Raster[]> rasterSub = new ArrayList<>(this.frameIndices.size());
            Raster[] imzRaster = new Raster[length];
            boolean[][][] imzMasks = new boolean[length][][];
            LinkedList[] imzCandidates = new LinkedList[length];
            ArrayList[] imzFrozenCandidates = new ArrayList[length];

            mzIndices.add(mzIndex);
            imIndices.add(imIndex);
            intensities.add(intensity);
            rasters.add(rasterSub);
            raster.add(imzRaster);
            masks.add(imzMasks);
            candidateLists.add(imzCandidates);
            frozenCandidateLists.add(imzFrozenCandidates);
        }

        try {
            ArrayList<Future> futures;

            // Partitions hold positions into frameIndices, not frame numbers.
            ArrayList<ArrayList<Integer>> partitions = partition(frameIndices, threadCount);
            mzIndicesByBin = new ArrayList[this.frameIndices.size()];
            imIndicesByBin = new ArrayList[this.frameIndices.size()];
            intensitiesByBin = new ArrayList[this.frameIndices.size()];

            // read in all the mass spec frames
            futures = new ArrayList<>();

            for (int j = 0; j < threadCount; j++) {
                // Each task gets its own handle and closes it when its partition is done.
                BrukerTdfFileBase file = new BrukerTdfFileBase(this.filePath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, threadCount);
                futures.add(pool.submit(this.readFramesTask(partitions.get(j), file)));
            }

            // All frames must be binned before the loop below, because the loop and scoreScans
            // read any frame position.
            for (Future future : futures) {
                future.get();
            }

            int sub;

            // iterate over each frame
            for (Integer scan : this.frameIndices) {
                ArrayList currentMzIndices = mzIndicesByBin[i];
                ArrayList currentImIndices = imIndicesByBin[i];
                ArrayList currentIntensities = intensitiesByBin[i];

                // if our mz index list is empty, there are no peaks in the frame, so we don't run anything
                if (currentMzIndices.isEmpty()) {
                    ++i;
                } else {
                    int[] window;
                    int j;

                    // otherwise, we carry on
                    futures = new ArrayList<>();

                    // Each task touches only index j of every per-window list, so the tasks write
                    // disjoint data.
                    for (j = 0; j < this.windows.size(); ++j) {
                        futures.add(pool.submit(this.buildWindowTask(j, realOffsets, currentMzIndices, currentImIndices, currentIntensities, mzIndices, imIndices, intensities, raster, masks, rasters)));
                    }

                    // All windows must finish adding this frame before any pruning or tracing
                    // reads the rasters.
                    for (Future future : futures) {
                        future.get();
                    }

                    // wait until enough frames have accumulated
                    if (count < minScans) {
                        ++i;
                        ++count;
                        continue;
                    }

                    // remove the earliest frame if we exceed max frames
                    if (count >= this.maxScans) {
                        futures = new ArrayList<>();

                        for (sub = 0; sub < this.windows.size(); ++sub) {
                            futures.add(pool.submit(this.pruneWindowTask(sub, realOffsets, mzIndices, imIndices, intensities, raster, masks, rasters)));
                        }

                        for (Future future : futures) {
                            future.get();
                        }
                    }

                    // trace peaks in each window
                    futures = new ArrayList<>();

                    for (sub = 0; sub < this.windows.size(); ++sub) {
                        window = this.windows.get(sub);
                        // A new Tracker is built for each window at each frame and given the
                        // current frame position i. The candidate lists it receives are the
                        // per-window containers created above and reused across frames.
                        Tracker updater = new Tracker(windowWidth, this.tolerance, minScans, 3, 7, i);
                        futures.add(pool.submit(updater.createUpdater(sub, rasters, raster, masks, candidateLists, frozenCandidateLists,
                                scan, this.windows, windowSteps, realOffsets.get(sub), window[2])
                        ));
                    }

                    for (Future future : futures) {
                        future.get();
                    }

                    ++i;
                    ++count;
                }
            }
        } catch (Exception e) {
            // Any failure in reading, building, pruning or tracing ends the process with status 1.
            e.printStackTrace();
            System.exit(1);
        }

        // Every submitted task has been waited on by this point, so shutdown only releases the
        // threads.
        pool.shutdown();

        // iterate over window records
        for (int j = 0; j < this.windows.size(); j++) {
            int[] window = this.windows.get(j);
            ArrayList<Candidate> identifiedPeaks = new ArrayList<>(); // peaks kept for this window

            // strip the 20-bin ion mobility padding added in loadWindows
            int[] originalBounds = new int[]{window[0], window[1], window[2] + 20, window[3] - 20};
            IsolationWindow isolationWindow = new IsolationWindow(originalBounds);

            this.isolationWindows.add(isolationWindow);

            int numSubwindows = this.windowSteps.get(window);
            ArrayList[] subwindows = frozenCandidateLists.get(j);

            int[] originalMzOffset = realOffsets.get(j);
            int[] originalMzOffsetB = originalMzOffsets.get(j);
            // This is the padded lower bound, the same origin buildWindowTask used for ion
            // mobility offsets.
            int originalImOffset = window[2];

            // iterate over each subwindow
            for (int k = 0; k < numSubwindows; k++) {
                // A null entry means no candidates were frozen for that subwindow.
                if (subwindows[k] != null) {
                    Iterator cand = subwindows[k].iterator();
                    while (cand.hasNext()) {
                        Candidate c = (Candidate) cand.next();
                        // Candidates with a ratio below 9 are dropped and left in
                        // subwindow-relative coordinates.
                        if (c.ratio >= 9) {
                            // This converts subwindow-relative offsets to absolute bins. It must
                            // happen before scoreScans, because the binned arrays hold absolute
                            // bins.
                            c.mz += originalMzOffset[k];
                            c.im += originalImOffset;
                            c.mzStart += originalMzOffset[k];
                            c.mzEnd += originalMzOffset[k];
                            c.imStart += originalImOffset;
                            c.imEnd += originalImOffset;

                            scoreScans(c);

                            // keep peaks away from the subwindow overlaps
                            if (c.im <= originalBounds[3] && c.im >= originalBounds[2]) {
                                if (k == 0 && c.mz < originalMzOffsetB[k] - 10) {
                                    identifiedPeaks.add(c);
                                } else if (k != 0 && k != numSubwindows - 1 && c.mz >= originalMzOffset[k] + 10 && c.mz < originalMzOffsetB[k] - 10) {
                                    identifiedPeaks.add(c);
                                } else if (k == numSubwindows - 1 && c.mz >= originalMzOffset[k] + 10) {
                                    identifiedPeaks.add(c);
                                }
                            }
                        }
                    }
                }
            }
            // place identified peaks into our hashmap
            this.peaksByWindow.put(isolationWindow, identifiedPeaks);
        }
    }

    /**
     * Sums, for each scan position from startScan to endScan, the intensity of that candidate's
     * window and subwindow points whose bins lie inside its inclusive m/z and ion mobility bounds.
     * It then sets the profile, apex and start intensity from those sums, and needs endScan >=
     * startScan.
     */
    private void scoreScans(Candidate c) {
        int idx = 0;
        int apex = 0;
        int slice_sum;
        int slice_max = 0;

        int[] mzIndices;
        int[] imIndices;
        int[] intensities;

        c.intensities = new int[c.endScan - c.startScan + 1];
        for (int j = c.startScan; j <= c.endScan; j++) {
            slice_sum = 0;

            // skip lines with no peaks
            if (mzIndicesByBin[j].isEmpty()) {
                c.intensities[idx] = slice_sum;
                ++idx;
                continue;
            }

            mzIndices = mzIndicesByBin[j].get(c.windowIndex)[c.subwindowIndex];
            imIndices = imIndicesByBin[j].get(c.windowIndex)[c.subwindowIndex];
            intensities = intensitiesByBin[j].get(c.windowIndex)[c.subwindowIndex];

            if (mzIndices.length > 0) {
                for (int k = 0; k < mzIndices.length; k++) {
                    // only count peaks inside the candidate's bounds
                    if (mzIndices[k] < c.mzStart || mzIndices[k] > c.mzEnd) continue;
                    if (imIndices[k] < c.imStart || imIndices[k] > c.imEnd) continue;

                    slice_sum += intensities[k];
                }
            }

            // The strict comparison keeps the earliest of equal maxima. For example, sums [5, 12,
            // 12, 3] give an apex at offset 1 with intensity 12 and a start intensity of 5; if all
            // sums are zero, the apex stays at startScan.
            if (slice_sum > slice_max) {
                slice_max = slice_sum;
                apex = idx;
            }

            c.intensities[idx] = slice_sum;
            ++idx;
        }

        c.apexScan = c.startScan + apex;
        c.apexIntensity = slice_max;
        c.startIntensity = c.intensities[0];
    }

    // build each window for a certain frame in parallel
    private Runnable buildWindowTask(int idx, ArrayList<int[]> realOffsets, ArrayList<int[][]> mzIndices, ArrayList<int[][]> imIndices, ArrayList<int[][]> intensities, ArrayList<ArrayList<int[][]>> origMzIndices, ArrayList<ArrayList<int[][]>> origImIndices, ArrayList<ArrayList<int[][]>> origIntensities, ArrayList<Raster[]> rasters, ArrayList<boolean[][][]> masks, ArrayList<ArrayList<Raster[]>> realRasters) {
        // Adds one frame to a window. Each subwindow's points go onto the running raster and mask,
        // and that frame's arrays and Raster[] are appended to the window's history. mzIndices,
        // imIndices and intensities here are the current frame's per-window lists; the orig lists
        // and realRasters are the histories.
        return () -> {
            int[] window = this.windows.get(idx);
            int windowSteps = this.windowSteps.get(window);

            // storage
            Raster[] imRaster = new Raster[windowSteps];

            int[][] mzWindow = mzIndices.get(idx);
            int[][] imWindow = imIndices.get(idx);
            int[][] intensityWindow = intensities.get(idx);

            // gather rasters and lists that are already created
            ArrayList mzIndicesArray = origMzIndices.get(idx);
            ArrayList imIndicesArray = origImIndices.get(idx);
            ArrayList intensitiesArray = origIntensities.get(idx);
            ArrayList<Raster[]> imzRaster = realRasters.get(idx);
            Raster[] realRaster = rasters.get(idx);
            boolean[][][] imzMasks = masks.get(idx);
            int[] imzOriginalOffsets = realOffsets.get(idx);

            // for each subwindow
            for (int i = 0; i < windowSteps; i++) {
                // A subwindow without points leaves this frame's imRaster entry null and its
                // running raster unchanged.
                if (mzWindow[i].length <= 0) {
                    continue;
                }

                Raster currentRaster = new Raster();

                Raster cumulativeRaster = realRaster[i];
                boolean[][] activeIndices = imzMasks[i];

                Raster additionalRaster = new Raster();

                // accumulate onto the existing raster
                if (cumulativeRaster != null) {
                    for (int j = 0; j < mzWindow[i].length; j++) {
                        // Offsets run from the padded ion mobility lower bound and from the
                        // subwindow m/z start. Overlap copies reach an m/z offset of windowWidth.
                        int mobilityOffset = imWindow[i][j] - window[2];
                        int mzOffset = mzWindow[i][j] - imzOriginalOffsets[i];

                        // look up prior intensity
                        int cum = cumulativeRaster.get(mobilityOffset, mzOffset);

                        // updated and store in cumulative raster
                        cumulativeRaster.set(mobilityOffset, mzOffset, cum + intensityWindow[i][j]);
                        activeIndices[mobilityOffset][mzOffset] = true;

                        // raster for this frame
                        currentRaster.set(mobilityOffset, mzOffset, cum + intensityWindow[i][j]);

                        // second raster for this frame
                        additionalRaster.set(mobilityOffset, mzOffset, cum + intensityWindow[i][j]);
                    }
                } else {    // first frame for this subwindow: create the mask and cumulative raster
                    // The mask width is windowWidth + 1 because overlap points copied from the
                    // next subwindow sit at offsets up to windowWidth. For example, bin 11000 in
                    // subwindow 0 starting at 10000 gives 1000.
                    activeIndices = new boolean[window[3] - window[2] + 1][this.windowWidth + 1];
                    int mobilityOffset;
                    int mzOffset;

                    for (int h = 0; h < mzWindow[i].length; h++) {
                        mobilityOffset = imWindow[i][h] - window[2];
                        mzOffset = mzWindow[i][h] - imzOriginalOffsets[i];

                        currentRaster.set(mobilityOffset, mzOffset, intensityWindow[i][h]);
                        additionalRaster.set(mobilityOffset, mzOffset, intensityWindow[i][h]);
                        activeIndices[mobilityOffset][mzOffset] = true;
                    }

                    // The new mask and additionalRaster are kept as the running state, so later
                    // frames take the first branch; currentRaster becomes this frame's entry.
                    imzMasks[i] = activeIndices;
                    realRaster[i] = additionalRaster;
                }

                // add to raster for frame
                imRaster[i] = currentRaster;
            }

            // Histories stay in frame order because traceAll waits for every window of a frame
            // before starting the next.
            mzIndicesArray.add(mzWindow);
            imIndicesArray.add(imWindow);
            intensitiesArray.add(intensityWindow);

            // add raster stack to window record
            imzRaster.add(imRaster);
        };
    }

    private Runnable pruneWindowTask(int idx, ArrayList<int[]> realOffsets, ArrayList<ArrayList<int[][]>> origMzIndices, ArrayList<ArrayList<int[][]>> origImIndices, ArrayList<ArrayList<int[][]>> origIntensities, ArrayList<Raster[]> rasters, ArrayList<boolean[][][]> masks, ArrayList<ArrayList<Raster[]>> realRasters) {
        // Removes the oldest kept frame from a window. Its intensities are subtracted from each
        // subwindow's running raster, and its entries at index 0 are dropped from all three
        // histories and the raster history, which keeps them aligned.
        return () -> {
            int[] window = this.windows.get(idx);
            int windowSteps = this.windowSteps.get(window);

            // data of the earliest frame
            int[][] mzWindow = origMzIndices.get(idx).get(0);
            int[][] imWindow = origImIndices.get(idx).get(0);
            int[][] intensityWindow = origIntensities.get(idx).get(0);
            ArrayList<Raster[]> realRaster = realRasters.get(idx);
            Raster[] imz = rasters.get(idx);
            boolean[][][] imzMasks = masks.get(idx);
            int[] imzOriginalOffsets = realOffsets.get(idx);

            for (int k = 0; k < windowSteps; k++) {
                // This raster exists whenever the oldest frame had points in subwindow k, since
                // buildWindowTask created it no later than that frame.
                Raster currentIndices = imz[k];
                boolean[][] activeIndices = imzMasks[k];

                if (mzWindow[k].length <= 0) {
                    continue;
                }

                // for each set of new values that came from the earliest scan
                for (int h = 0; h < mzWindow[k].length; h++) {
                    int mobilityOffset = imWindow[k][h] - window[2];
                    int mzOffset = mzWindow[k][h] - imzOriginalOffsets[k];

                    // subtract the value; if little is left, remove the index
                    int subtractIntensity = currentIndices.get(mobilityOffset, mzOffset) - intensityWindow[k][h];

                    // A cell left at 1 or less is dropped from both raster and mask; for example,
                    // 50 minus 49 leaves 1, so the cell goes.
                    if (subtractIntensity <= 1) {
                        currentIndices.remove(mobilityOffset, mzOffset);
                        activeIndices[mobilityOffset][mzOffset] = false;
                    } else {
                        currentIndices.set(mobilityOffset, mzOffset, subtractIntensity);
                    }
                }
            }
            // remove all values from the earliest scan
            origMzIndices.get(idx).remove(0);
            origImIndices.get(idx).remove(0);
            origIntensities.get(idx).remove(0);

            // remove raster stack
            realRaster.remove(0);
        };
    }

    // reads and bins a partition of frames with its own file handle
    private Runnable readFramesTask(ArrayList<Integer> frames, BrukerTdfFileBase file) {
        return () -> {
            for (Integer j : frames) {
                ISpectrum spec = null;
                try {
                    // j is a position; the frame number is looked up from it.
                    spec = file.readRawSpectrum(this.frameIndices.get(j));
                } catch (Exception e) {
                    drabeBexMainClass.logMessage("Error loading frame " + this.frameIndices.get(j), "Error");
                    // An empty spectrum makes binSpectrum store empty lists, so traceAll skips
                    // this frame.
                    spec = new SpectrumDefault(new double[]{}, new double[]{}, new double[]{}, new double[]{}, new double[]{});
                }
                binSpectrum(spec, j);
            }
            try {
                // The handle was opened for this task alone, so it is closed here; a failure to
                // close ends the process with status 1.
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        };
    }

    /**
     * Bins one frame's points into per-window, per-subwindow parallel arrays of absolute m/z bin,
     * ion mobility bin and intensity. Points sharing an m/z bin are summed per ion mobility bin,
     * and one entry is kept per nonzero cell. The result is stored at framePosition, a slot no
     * other task writes.
     */
    private void binSpectrum(ISpectrum spectrum, int framePosition) {
        double[] mz = spectrum.getMZs();
        double[] im = spectrum.getIMs();
        double[] intensities = spectrum.getIntensities();

        // A spectrum with no points leaves empty lists, which traceAll treats as an empty frame.
        if (mz.length == 0) {
            this.mzIndicesByBin[framePosition] = new ArrayList<>();
            this.imIndicesByBin[framePosition] = new ArrayList<>();
            this.intensitiesByBin[framePosition] = new ArrayList<>();
            return;
        }

        ArrayList[][] mzSub = new ArrayList[this.windows.size()][];
        ArrayList[][] imSub = new ArrayList[this.windows.size()][];
        ArrayList[][] intensitiesSub = new ArrayList[this.windows.size()][];

        // Same subwindow starts and ends as traceAll computes.
        ArrayList<int[]> realOffsets = new ArrayList<int[]>();
        ArrayList<int[]> originalMzOffsets = new ArrayList<int[]>();

        for (int i = 0; i < this.windows.size(); i++) {
            int[] window = this.windows.get(i);
            int numMzSub = this.windowSteps.get(window);

            ArrayList[] mzStore = new ArrayList[numMzSub];
            ArrayList[] imStore = new ArrayList[numMzSub];
            ArrayList[] intensitiesStore = new ArrayList[numMzSub];

            Arrays.setAll(mzStore, (k) -> {
                return new ArrayList();
            });
            Arrays.setAll(imStore, (k) -> {
                return new ArrayList();
            });
            Arrays.setAll(intensitiesStore, (k) -> {
                return new ArrayList();
            });

            mzSub[i] = mzStore;
            imSub[i] = imStore;
            intensitiesSub[i] = intensitiesStore;

            int[] subwindowStarts = new int[numMzSub];
            int[] subwindowEnds = new int[numMzSub];
            for (int j = 0; j < numMzSub; j++) {
                subwindowStarts[j] = window[0] + (windowWidth - 20) * j;
                subwindowEnds[j] = subwindowStarts[j] + windowWidth;
            }

            realOffsets.add(subwindowStarts);
            originalMzOffsets.add(subwindowEnds);
        }

        // sort the arrays by mz index
        long[] mzIndices = new long[mz.length];
        long index;
        for (int i = 0; i < mz.length; i++) {
            // Each key packs the m/z bin above the point's position. For example, m/z 500.004 at
            // 0.01 is bin 50000, so point 7 gives (50000 << 32) | 7; shifting right by 32 returns
            // 50000, and casting to int returns 7.
            index = (int) Math.round(mz[i] / this.mzResolution);        // m/z bin index
            index = index << 32;                                        // shift so that mz index is in the 32 MSB
            index = index | i;                                          // second 32 are the original index
            mzIndices[i] = index;
        }

        // Sorting the keys orders points by m/z bin, then by original position, for non-negative
        // bins.
        Arrays.parallelSort(mzIndices);

        // put mz intensities into bins
        int i = 0;
        // The earlier return guarantees at least one key, so reading key 0 is in range.
        int mzIndex = (int) (mzIndices[i] >> 32);
        int originalIndex = (int) mzIndices[i];
        int mzMin = mzIndex;

        // Indexed by ion mobility bin; it holds the line of m/z bin mzMin being summed.
        int[] temporaryIntensityStore = new int[maxBin + 1 + 24];

        // place indices into bins
        for (int j = 0; j < this.windows.size(); j++) {
            ArrayList[] mzStore = mzSub[j];
            ArrayList[] imStore = imSub[j];
            ArrayList[] intensitiesStore = intensitiesSub[j];

            int[] realOffset = realOffsets.get(j);
            int[] originalMzOffset = originalMzOffsets.get(j);

            int[] windowArr = this.windows.get(j);
            // The store is reset per window, but mzMin carries over from the previous window's
            // scan.
            Arrays.fill(temporaryIntensityStore, 0);

            for (long val : mzIndices) {
                // unpack the mz index from the MSB and the original index from the LSB
                mzIndex = (int) (val >> 32);

                originalIndex = (int) val;
                int imIndex = (int) Math.round(im[originalIndex] / this.imResolution);

                // here, we should check if the mz index is between lower and upper bounds
                if (mzIndex < windowArr[0]) {
                    continue;
                } else if (mzIndex >= windowArr[1]) {
                    break;
                }

                // tracks the mz index of the most recent line
                if (mzMin == mzIndex || !(imIndex >= windowArr[2] && imIndex <= windowArr[3])) {
                    if (imIndex >= windowArr[2] && imIndex <= windowArr[3]) {
                        temporaryIntensityStore[imIndex] += (int) Math.round(intensities[originalIndex]);
                    }
                    continue;
                } else if (!(mzMin >= windowArr[0] && mzMin <= windowArr[1])) {
                    mzMin = mzIndex;
                    Arrays.fill(temporaryIntensityStore, 0);

                    temporaryIntensityStore[imIndex] = (int) intensities[originalIndex];
                    continue;
                }

                // flush the accumulated ion mobility line into its subwindow
                flushLine(mzMin, windowArr, temporaryIntensityStore, mzStore, imStore, intensitiesStore, realOffset, originalMzOffset);

                // reset storage
                mzMin = mzIndex;

                Arrays.fill(temporaryIntensityStore, 0);

                temporaryIntensityStore[imIndex] = (int) intensities[originalIndex];
            }
            // the window's last line has no later point to flush it
            if (mzMin >= windowArr[0] && mzMin < windowArr[1]) {
                flushLine(mzMin, windowArr, temporaryIntensityStore, mzStore, imStore, intensitiesStore, realOffset, originalMzOffset);
            }
        }

        ArrayList<int[][]> mzWindow = new ArrayList<>(this.windows.size());
        ArrayList<int[][]> imWindow = new ArrayList<>(this.windows.size());
        ArrayList<int[][]> intensityWindow = new ArrayList<>(this.windows.size());

        // convert lists to arrays
        for (int k = 0; k < this.windows.size(); k++) {
            ArrayList[] mzStore = mzSub[k];
            ArrayList[] imStore = imSub[k];
            ArrayList[] intensitiesStore = intensitiesSub[k];

            int[] window = this.windows.get(k);
            int windowSteps = this.windowSteps.get(window);

            int[][] mzWindowArr = new int[windowSteps][];
            int[][] imWindowArr = new int[windowSteps][];
            int[][] intensitiesArr = new int[windowSteps][];

            for (int m = 0; m < windowSteps; m++) {
                // Guava turns each list of Integer into an int[]; a subwindow without points gets
                // an empty array.
                mzWindowArr[m] = Ints.toArray(mzStore[m]);
                imWindowArr[m] = Ints.toArray(imStore[m]);
                intensitiesArr[m] = Ints.toArray(intensitiesStore[m]);
            }

            mzWindow.add(mzWindowArr);
            imWindow.add(imWindowArr);
            intensityWindow.add(intensitiesArr);
        }

        this.mzIndicesByBin[framePosition] = mzWindow;
        this.imIndicesByBin[framePosition] = imWindow;
        this.intensitiesByBin[framePosition] = intensityWindow;
    }

    // adds the ion mobility line accumulated at m/z bin mzMin to its subwindow
    private void flushLine(int mzMin, int[] windowArr, int[] temporaryIntensityStore, ArrayList[] mzStore, ArrayList[] imStore, ArrayList[] intensitiesStore, int[] realOffset, int[] originalMzOffset) {
        // Writes each nonzero ion mobility cell of the finished line to the subwindow containing
        // mzMin. If mzMin also lies inside the previous subwindow's range, the cell is written
        // there too, which gives the 20-bin overlap.
        for (int k = windowArr[2]; k <= windowArr[3]; k++) {
            if (temporaryIntensityStore[k] != 0) {
                int subset_idx = (mzMin - windowArr[0]) / (this.windowWidth - 20);

                mzStore[subset_idx].add(mzMin);
                imStore[subset_idx].add(k);
                intensitiesStore[subset_idx].add(temporaryIntensityStore[k]);

                // the overlap region also belongs to the previous subwindow
                if (subset_idx != 0 && mzMin >= realOffset[subset_idx] && mzMin <= originalMzOffset[subset_idx - 1]) {
                    mzStore[subset_idx - 1].add(mzMin);
                    imStore[subset_idx - 1].add(k);
                    intensitiesStore[subset_idx - 1].add(temporaryIntensityStore[k]);
                }
            }
        }
    }

    // refines each traced peak, splitting long ones, and numbers them per window
    public HashMap<IsolationWindow, ArrayList<Candidate>> refinePeaks() {
        // instantiate our refiner
        PeakBoundaryRefiner refiner = new PeakBoundaryRefiner(this.mzIndicesByBin, this.imIndicesByBin, this.intensitiesByBin, this.frameIndices);

        // The result is empty unless traceAll has already filled peaksByWindow. The refiner reads
        // the same binned arrays traceAll built, and the normalizer is sized by the number of
        // frames.
        WindowNormalizer normalizer = new WindowNormalizer(this.frameIndices.size());

        HashMap<IsolationWindow, ArrayList<Candidate>> out = new HashMap<>();

        // iterate over each isolation window
        for (IsolationWindow iw : this.peaksByWindow.keySet()) {
            ArrayList<Candidate> output = new ArrayList<>();

            int index = 0;

            // iterate over each identified peak
            for (Candidate candidate : this.peaksByWindow.get(iw)) {
                // Scan length counts both ends, so only candidates spanning 7 or more scans are
                // split.
                int scanLength = candidate.endScan - candidate.startScan + 1;

                // longer candidates may hold several peaks
                if (scanLength > 6) {
                    // split peaks if we need to
                    PeakSplitter splitter = new PeakSplitter(candidate);
                    ArrayList<Candidate> peaks = splitter.split(1);

                    // iterate over all peaks we've obtained
                    for (Candidate peak : peaks) {
                        refiner.refine(peak, 7, 1, 3);
                        normalizer.normalizeProfile(peak);
                        // Ids run from 0 within each window across all pieces, so a candidate
                        // split in two takes two consecutive ids.
                        peak.id = index;
                        output.add(peak);
                        index++;
                    }
                } else {
                    // otherwise, we handle single peaks as normal

                    // no apex yet: use the middle scan
                    if (candidate.apexScan == 0) {
                        // For example, scans 10 to 14 give a length of 5 and an apex at 10 + 2 =
                        // 12.
                        candidate.apexScan = candidate.startScan + (scanLength / 2);
                    }
                    refiner.refine(candidate, 7, 1, 3);
                    normalizer.normalizeProfile(candidate);
                    candidate.id = index;
                    output.add(candidate);
                    index++;
                }
            }

            out.put(iw, output);
        }
        return out;
    }

    /**
     * Builds windows and windowSteps from the isolation ranges of the first run of consecutive
     * precursor frames, then sorts the windows by m/z lower bound. precursorFrames must be
     * non-empty.
     */
    private void loadWindows() {
        try {
            int firstFrame = precursorFrames.get(0);
            // read windows from consecutive precursor frames at the start
            for (int i : precursorFrames) {
                // Reading stops at the first gap larger than one frame; for example, [5, 6, 7, 20]
                // reads frames 5, 6 and 7.
                if ((i - firstFrame) > 1) break;
                for (IScan scan : tdfFile.readFrame(i, false)) {
                    // One window per scan, built from its first isolation range. Identical ranges
                    // read from several frames become separate entries, each traced on its own.
                    int[] rs = new int[]{
                            // mz lower bound
                            (int) Math.round(((PrecursorInfo.IsolationRange2D) scan.getPrecursor().getIsolationRanges().get(0)).mzLo / this.mzResolution),
                            // mz upper bound
                            (int) Math.round(((PrecursorInfo.IsolationRange2D) scan.getPrecursor().getIsolationRanges().get(0)).mzHi / this.mzResolution),
                            // im lower bound
                            (int) Math.round(((PrecursorInfo.IsolationRange2D) scan.getPrecursor().getIsolationRanges().get(0)).imLo / this.imResolution) - 20,
                            // im upper bound
                            (int) Math.round(((PrecursorInfo.IsolationRange2D) scan.getPrecursor().getIsolationRanges().get(0)).imHi / this.imResolution) + 20
                    };

                    // Raising maxBin keeps the padded upper ion mobility bound inside
                    // binSpectrum's accumulation array.
                    if (rs[3] > this.maxBin) {
                        this.maxBin = rs[3];
                    }

                    this.windows.add(rs);
                    // +1 ensures that we have an integer number of windows
                    this.windowSteps.put(rs, (rs[1] - rs[0]) / (this.windowWidth - 20) + 1);
                }
                firstFrame = i;
            }

            // sort isolation windows so they are ordered sequentially
            this.windows.sort((o1, o2) -> {
                if (o1[0] > o2[0]) return 1;
                if (o1[0] < o2[0]) return -1;
                return 0;
            });

            try {
                // Closing here frees the handle, because traceAll opens its own handles; a failure
                // to close ends the process with status 1.
                tdfFile.close();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The list is empty until traceAll runs, and it is returned directly, not copied.
     */
    public ArrayList<IsolationWindow> getIsolationWindows() {
        return isolationWindows;
    }

    /**
     * The unchecked cast is erased, so the original Throwable is thrown unchanged and without
     * being wrapped, even when it is checked. The return type only lets callers write throw, so
     * the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
