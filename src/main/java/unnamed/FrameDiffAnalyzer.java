/*
 * Reads the frame table of a TDF dataset through BrukerTdfFileBase, keeps the frames of a single
 * scan mode, and groups them into complete cycles of one MS1 frame followed by a fixed number of
 * MS2 frames. Incomplete cycles are dropped. It then reads the kept MS1 spectra in parallel, with
 * each task opening its own file handle over a contiguous share of the MS1 list, and reduces the
 * per-frame results to the smallest and largest ion-mobility and m/z values and the smallest step
 * between successive distinct values. All of this runs inside the constructor, so the getters only
 * return results fixed at construction, and an exception there ends the process.
 */
package unnamed;

import com.google.common.base.Joiner;

import drabebex.drabeBexMainClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;

public class FrameDiffAnalyzer {
    private final String filePath;
    /**
     * Frame ids of kept MS1 frames, in file order. ms1RetentionTimes holds each one's retention
     * time in minutes at the same index, and ms2Frames holds the MS2 ids of all kept cycles,
     * concatenated.
     */
    private ArrayList<Integer> ms1Frames = new ArrayList<>();
    private ArrayList<Integer> ms2Frames = new ArrayList<>();
    private ArrayList<Double> ms1RetentionTimes = new ArrayList<>();
    private BrukerTdfFileBase tdfFile;
    /**
     * Pooled over all kept MS1 spectra: the smallest step between successive distinct ion-mobility
     * and m/z values, then the extreme values. They are set once, at the end of loadFrames.
     */
    private double minImDiff;
    private double minMzDiff;
    private double maxIm;
    private double maxMz;
    private double minIm;
    private double minMz;
    /**
     * Upper bound on parallel spectrum-reading tasks; loadFrames lowers it to the number of kept
     * MS1 frames.
     */
    private final int threadCount;

    public FrameDiffAnalyzer(String filePath, int threadCount) {
        this.filePath = filePath;
        this.threadCount = threadCount;
        try {
            loadFrames();
            // The handle opened by loadFrames serves only for frame info, because spectra are read
            // through per-task handles, so it can be closed once loading returns.
            tdfFile.close();
        }catch (Exception ex){
            ex.printStackTrace();
            // Any exception from loading ends the JVM with status 1, so an object is only returned
            // after loading has finished.
            System.exit(1);
        }

    }

    /**
     * Returns n lists of positions 0..list.size()-1. Each list holds size/n consecutive positions,
     * and the last one also takes the remainder: for 10 items and n = 3 that is [0,1,2], [3,4,5],
     * [6,7,8,9]. n must be at least 1, and when n exceeds the size every chunk but the last is
     * empty.
     */
    private static ArrayList<ArrayList<Integer>> splitIntoChunks(ArrayList<Integer> list, int n) {
        ArrayList<ArrayList<Integer>> chunks = new ArrayList<>();

        int length = list.size();
        int size = length / n; // 每份的大小
        int remainder = length % n; // 不能平均分配的部分

        for (int i = 0; i < n; i++) {
            int start = i * size;
            int end = (i + 1) * size;

            // 如果是最后一份，需要加上不能平均分配的部分
            if (i == n - 1) {
                end += remainder;
            }

            ArrayList<Integer> chunk = new ArrayList<>();
            // Chunks hold positions into list, not its values, so callers look up list.get(j).
            for (int j = start; j < end; j++) {
                chunk.add(j);
            }
            chunks.add(chunk);
        }

        return chunks;
    }
    private void loadFrames(){
        try {
            tdfFile = new BrukerTdfFileBase(filePath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
            // detectScanMode ends the process itself when several modes exist and neither 9 nor 0
            // is among them; -1 means the frame list was empty.
            int scanMode = detectScanMode(tdfFile.readFrameInfos());
            if (scanMode == -1) {
                drabeBexMainClass.logMessage("Failed in extracting scan modes.", "ERROR");
                System.exit(1);
            }
            int perCycleScans = 0;
            List<FrameInfo> allFrameInfos = tdfFile.readFrameInfos();
            ArrayList<Integer> tempMS2Frame = new ArrayList<>();
            int tempMS1Frame = -1;
            double tempRT = -1;
            int discard = 0;
            // group each MS1 frame with the MS2 frames following it; incomplete cycles are discarded
            for (FrameInfo frameInfo : allFrameInfos) {
                // Frames of any other scan mode are counted as discarded and do not break the
                // current cycle.
                if (frameInfo.getScanMode() != scanMode) {
                    discard++;
                    continue;
                }
                if (frameInfo.getMsLevel() == 2) {
                    tempMS2Frame.add(frameInfo.getFrameId());
                } else if (frameInfo.getMsLevel() == 1) {
                    // While still 0, the cycle length is taken from the frame-id gap to the held
                    // MS1 frame: ids 1 and 10 give 10 - 1 - 1 = 8 MS2 frames per cycle.
                    if (tempMS1Frame != -1 && perCycleScans == 0) {
                        perCycleScans = frameInfo.getFrameId() - tempMS1Frame - 1;
                    }
                    // A held MS1 frame whose MS2 count matches the cycle length is kept along with
                    // its retention time and MS2 frames, and the new MS1 frame then becomes the
                    // held one.
                    if (tempMS2Frame.size() == perCycleScans && tempMS1Frame != -1) {
                        ms1Frames.add(tempMS1Frame);
                        this.ms1RetentionTimes.add(tempRT);
                        ms2Frames.addAll(tempMS2Frame);
                        tempMS2Frame.clear();
                    } else if (tempMS2Frame.size() != perCycleScans) {
                        tempMS1Frame = frameInfo.getFrameId();
                        tempRT = frameInfo.getRtInSeconds() / 60.0;
                        discard = discard + tempMS2Frame.size() + 1;
                        tempMS2Frame.clear();
                        continue;
                    }
                    tempMS1Frame = frameInfo.getFrameId();
                    tempRT = frameInfo.getRtInSeconds() / 60.0;
                }
            }
            // The last held cycle is committed after the loop only if it is complete.
            if (tempMS2Frame.size() == perCycleScans) {
                ms1Frames.add(tempMS1Frame);
                this.ms1RetentionTimes.add(tempRT);
                ms2Frames.addAll(tempMS2Frame);
            } else {
                discard = discard + tempMS2Frame.size() + 1;
            }

            // Frames that were neither kept nor counted as discarded must not exceed one cycle's
            // worth; otherwise the run stops.
            if (allFrameInfos.size() - discard - ms2Frames.size() - ms1Frames.size() > perCycleScans) {
                drabeBexMainClass.logMessage("The number of MS1 scans is not consistent with the number of MS2 scans.", "ERROR");
                System.exit(1);
            }
            if (discard > 0) {
                drabeBexMainClass.logMessage("Discarded " + discard + " frames.", "Warning");
            }
            // No more tasks than kept MS1 frames, so that no task gets an empty chunk.
            int threadCount = Math.min(this.threadCount, Math.max(1, ms1Frames.size()));
            // One slot per task. Each task writes only its own index, and future.get() below makes
            // those writes visible to this thread before they are read.
            double[] threadMinImDiff = new double[threadCount];
            double[] threadMinMzDiff = new double[threadCount];
            double[] threadBiggestIm = new double[threadCount];
            double[] threadBiggestMz = new double[threadCount];
            double[] threadSmallestIm = new double[threadCount];
            double[] threadSmallestMz = new double[threadCount];
            ExecutorService executor = Executors.newFixedThreadPool(threadCount);
            // Each task gets a contiguous range of positions into ms1Frames.
            ArrayList<ArrayList<Integer>> chunks = splitIntoChunks(ms1Frames, threadCount);
            ArrayList<Future<?>> futures = new ArrayList<>();
            for (int i = 0; i < threadCount; i++) {
                ArrayList<Integer> partition = chunks.get(i);
                int finalI = i;
                Future<?> future = executor.submit(() -> {
                    ArrayList<Double> tempImDiffs = new ArrayList<>();
                    ArrayList<Double> tempMzDiffs = new ArrayList<>();
                    ArrayList<Double> biggestIm = new ArrayList<>();
                    ArrayList<Double> biggestMz = new ArrayList<>();
                    ArrayList<Double> smallestIm = new ArrayList<>();
                    ArrayList<Double> smallestMz = new ArrayList<>();
                    BrukerTdfFileBase tdfFile = null;
                    try {
                        // Each task opens its own handle to the file rather than sharing one, and
                        // closes it after finishing its chunk.
                        tdfFile = new BrukerTdfFileBase(filePath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        System.exit(1);
                    }
                    for (int j : partition) {
                        ISpectrum specForFrame = null;
                        try {
                            specForFrame = tdfFile.readRawSpectrum(ms1Frames.get(j));
                        }catch (Exception ex){
                            drabeBexMainClass.logMessage("Error loading frame " + ms1Frames.get(j), "Error");
                            // A frame that fails to load is replaced by an empty spectrum, which
                            // leaves every per-frame value at its starting sentinel.
                            specForFrame = new umich.ms.datatypes.spectrum.impl.SpectrumDefault(new double[0], new double[0], new double[0], new double[0], new double[0]);
                        }
                        double[] mzs = specForFrame.getMZs();
                        double[] ims = specForFrame.getIMs();
                        double tempIm = 0;
                        double tempMz = 0;
                        // Starting values: 2 caps the reported steps, while 0 and 9999999 seed the
                        // maximum and minimum searches.
                        double tempFrameMinIMDiff = 2;
                        double tempFrameMinMZDiff = 2;
                        double tempFrameBiggestIm = 0;
                        double tempFrameBiggestMz = 0;
                        double tempFrameSmallestIm = 9999999;
                        double tempFrameSmallestMz = 9999999;
                        // Steps are taken between successive points in array order, skipping
                        // repeats, and the first step is measured from 0. For example, IM values
                        // 1.0, 1.0, 0.98 give steps 1.0 and 0.02, so the minimum is 0.02.
                        for (int z = 0; z < ims.length; z++) {
                            if (ims[z] != tempIm) {
                                if (Math.abs(ims[z] - tempIm) < tempFrameMinIMDiff) {
                                    tempFrameMinIMDiff = Math.abs(ims[z] - tempIm);
                                }
                                tempIm = ims[z];
                            }
                            if (mzs[z] != tempMz) {
                                if (Math.abs(mzs[z] - tempMz) < tempFrameMinMZDiff) {
                                    tempFrameMinMZDiff = Math.abs(mzs[z] - tempMz);
                                }
                                tempMz = mzs[z];
                            }
                            if (ims[z] > tempFrameBiggestIm) {
                                tempFrameBiggestIm = ims[z];
                            }
                            if (mzs[z] > tempFrameBiggestMz) {
                                tempFrameBiggestMz = mzs[z];
                            }
                            if (ims[z] < tempFrameSmallestIm) {
                                tempFrameSmallestIm = ims[z];
                            }
                            if (mzs[z] < tempFrameSmallestMz) {
                                tempFrameSmallestMz = mzs[z];
                            }
                        }
                        tempImDiffs.add(tempFrameMinIMDiff);
                        tempMzDiffs.add(tempFrameMinMZDiff);
                        biggestIm.add(tempFrameBiggestIm);
                        biggestMz.add(tempFrameBiggestMz);
                        smallestIm.add(tempFrameSmallestIm);
                        smallestMz.add(tempFrameSmallestMz);
                    }
                    // Collections.min and Collections.max need a non-empty list, so each task
                    // relies on receiving a non-empty chunk.
                    threadMinImDiff[finalI] = Collections.min(tempImDiffs);
                    threadMinMzDiff[finalI] = Collections.min(tempMzDiffs);
                    threadBiggestIm[finalI] = Collections.max(biggestIm);
                    threadBiggestMz[finalI] = Collections.max(biggestMz);
                    threadSmallestIm[finalI] = Collections.min(smallestIm);
                    threadSmallestMz[finalI] = Collections.min(smallestMz);
                    try {
                        tdfFile.close();
                    }catch (Exception ex){
                        throw new RuntimeException(ex);
                    }
                });
                futures.add(future);
            }
            for (Future<?> future : futures) {
                // get waits for each task and rethrows any task failure wrapped in
                // ExecutionException, which ends the load.
                future.get();
            }
            executor.shutdown();
            // Sorting and then taking the first or last element yields the minimum or maximum over
            // all tasks.
            Arrays.sort(threadMinImDiff);
            Arrays.sort(threadMinMzDiff);
            Arrays.sort(threadBiggestIm);
            Arrays.sort(threadBiggestMz);
            Arrays.sort(threadSmallestIm);
            Arrays.sort(threadSmallestMz);
            minImDiff = threadMinImDiff[0];
            minMzDiff = threadMinMzDiff[0];
            maxIm = threadBiggestIm[threadCount - 1];
            maxMz = threadBiggestMz[threadCount - 1];
            minIm = threadSmallestIm[0];
            minMz = threadSmallestMz[0];
            System.out.println("Finished diff." );
            System.out.println("Smallest IM diff is " + minImDiff);
            System.out.println("Smallest MZ diff is " + minMzDiff);
            System.out.println("Biggest IM is " + maxIm);
            System.out.println("Biggest MZ is " + maxMz);
            System.out.println("Smallest IM is " + minIm);
            System.out.println("Smallest MZ is " + minMz);
            System.out.println("MS1 scan number is " + ms1Frames.size());
            System.out.println("MS2 scan number is " + ms2Frames.size());
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so checked exceptions reach the
            // constructor without being declared here.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Returns the only scan mode present. With several modes it prefers 9, then 0, and otherwise
     * ends the process; an empty list gives -1.
     */
    private static int detectScanMode(List<FrameInfo> frameInfoList) {
        Set<Integer> scanModes = new HashSet<>();
        for (FrameInfo frameInfo : frameInfoList) {
            scanModes.add(frameInfo.getScanMode());
        }
        if (scanModes.size() == 1) {
            return scanModes.iterator().next();
        } else if (scanModes.size() > 1) {

            if (scanModes.contains(9)) {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". Will only use the scans with mode 9 (DIA).");
                return 9;
            } else if (scanModes.contains(0)) {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". Will only use the scans with mode 0 (MS).");
                return 0;
            } else {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". None of them is 8 (PASEF) or 10 (PRM).");
                System.exit(1);
            }
        }
        return -1;
    }

    public double getMinIm() {
        return minIm;
    }

    public double getMinMz() {
        return minMz;
    }

    public double getMaxIm() {
        return maxIm;
    }

    public double getMaxMz() {
        return maxMz;
    }

    public double getMinImDiff() {
        return minImDiff;
    }

    public double getMinMzDiff() {
        return minMzDiff;
    }

    /**
     * Returns the field's list itself, so changes made by callers are seen by this object.
     */
    public ArrayList<Integer> getMs1Frames() {
        return ms1Frames;
    }

    public ArrayList<Integer> getMs2Frames() {
        return ms2Frames;
    }

    public ArrayList<Double> getMs1RetentionTimes() {
        return ms1RetentionTimes;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the cast checks nothing and the
        // original throwable is thrown. The RuntimeException return type only lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }
}
