/*
 * Empties a folder recursively, depth first, so that each subfolder is already empty when its own
 * delete runs; a null or unlistable folder is left alone.
 */
package cache;

import java.io.File;

public final class CacheCleaner {
    private CacheCleaner() {
    }

    /**
     * Deletes everything inside the folder, keeping the folder itself.
     */
    public static void clean(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clean(file);
            }
            file.delete();
        }
    }
}
