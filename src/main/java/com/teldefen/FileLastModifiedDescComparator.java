/*
 * Orders files with plain files before directories and, within each group, by last-modified time,
 * newest first; compare casts both raw arguments to File.
 */
package com.teldefen;

import java.io.File;
import java.util.Comparator;

public class FileLastModifiedDescComparator implements Comparator {

    public int compareFiles(File file1, File file2) {
        if (file1.isDirectory() && !file2.isDirectory()) {
            return 1;
        } else if (!file1.isDirectory() && file2.isDirectory()) {
            return -1;

        } else {
            // The arguments are swapped so that later timestamps sort first.
            return Long.compare(file2.lastModified(), file1.lastModified());
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;
        return compareFiles(file1, file2);
    }

}
