/*
 * Formats one line on the operating system, CPU count and physical memory, and one on the Java
 * vendor, version and maximum heap.
 */
package unnamed;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * One-line descriptions of the machine and the Java runtime, for the start banner.
 */
public class SystemInfo {
    public static String systemInfo() {
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The >> 20 shifts turn bytes into whole megabytes, rounded down; 3.5 GiB prints as 3584
        // MB.
        return String.format("System: %s %s (%s), %d CPUs, %d MB memory", os.getName(), os.getVersion(),
                os.getArch(), os.getAvailableProcessors(), os.getTotalMemorySize() >> 20);
    }

    public static String javaInfo() {
        return String.format("Java: %s %s, max heap %d MB", System.getProperty("java.vendor"),
                System.getProperty("java.version"), Runtime.getRuntime().maxMemory() >> 20);
    }
}
