// Stand-in for the loader of Bruker's native timsdata library: no native library is loaded here.
package umich.ms.fileio.filetypes.bruker;

public class Timsdata {
    public static String getLoadedLibName() {
        return "none (stand-in reader of plain-text .d folders)";
    }
}
