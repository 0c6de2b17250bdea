// Stand-in for the Bruker TDF reader, which cannot be had here. It reads a plain-text .d folder:
// frames.tsv (Id, Time, ScanMode, MsMsType), windows.tsv (Frame, MzLo, MzHi, ImLo, ImHi) and
// peaks.tsv (Frame, Mz, Im, Intensity), each with a header line.
package umich.ms.fileio.filetypes.bruker;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;

public class BrukerTdfFileBase implements AutoCloseable {
    public enum MS2_REPORTING { FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW }

    private final Path frames, windows, peaks;
    private HashMap<Integer, double[][]> pointsByFrame;

    public BrukerTdfFileBase(String path, MS2_REPORTING reporting, int threads) throws IOException {
        Path dir = Path.of(path);
        frames = dir.resolve("frames.tsv");
        windows = dir.resolve("windows.tsv");
        peaks = dir.resolve("peaks.tsv");
        for (Path p : new Path[]{frames, windows, peaks}) {
            if (!Files.isRegularFile(p)) throw new FileNotFoundException(p.toString());
        }
    }

    public List<FrameInfo> readFrameInfos() {
        List<FrameInfo> infos = new ArrayList<>();
        forEachRow(frames, r -> infos.add(new FrameInfo((int) r[0], r[1], (int) r[2], r[3] == 0 ? 1 : 2)));
        return infos;
    }

    /** One scan per isolation window of the frame, each holding that window as its only range. */
    public List<IScan> readFrame(int frameId, boolean unused) {
        List<IScan> scans = new ArrayList<>();
        forEachRow(windows, r -> {
            if ((int) r[0] == frameId) {
                PrecursorInfo info = new PrecursorInfo(new PrecursorInfo.IsolationRange2D(r[1], r[2], r[3], r[4]));
                scans.add(() -> info);
            }
        });
        return scans;
    }

    public synchronized ISpectrum readRawSpectrum(int frameId) {
        if (pointsByFrame == null) {
            HashMap<Integer, ArrayList<double[]>> rows = new HashMap<>();
            forEachRow(frames, r -> rows.put((int) r[0], new ArrayList<>()));
            forEachRow(peaks, r -> {
                ArrayList<double[]> frame = rows.get((int) r[0]);
                if (frame != null) frame.add(r);
            });
            pointsByFrame = new HashMap<>();
            rows.forEach((id, list) -> {
                double[][] columns = new double[3][list.size()];
                for (int i = 0; i < list.size(); i++) {
                    for (int c = 0; c < 3; c++) columns[c][i] = list.get(i)[c + 1];
                }
                pointsByFrame.put(id, columns);
            });
        }
        double[][] p = pointsByFrame.get(frameId);
        if (p == null) throw new IllegalArgumentException("No frame " + frameId + " in " + frames.getParent());
        return new SpectrumDefault(p[0], p[2], p[1], new double[0], new double[0]);
    }

    public void close() {
        pointsByFrame = null;
    }

    private static void forEachRow(Path file, Consumer<double[]> action) {
        try (BufferedReader in = Files.newBufferedReader(file)) {
            in.readLine();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank()) continue;
                String[] cells = line.split("\t");
                double[] row = new double[cells.length];
                for (int i = 0; i < cells.length; i++) row[i] = Double.parseDouble(cells[i]);
                action.accept(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
