// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): free-space check.
package shdd.android.components.httpdownloader;

import java.io.File;

public class StorageUtils {

    /** True when the volume of path (or of its nearest existing parent) has bytes free for the app. */
    public static boolean hasFreeSpace(File path, long bytes) {
        File existing = path;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing != null && existing.getUsableSpace() >= bytes;
    }
}
