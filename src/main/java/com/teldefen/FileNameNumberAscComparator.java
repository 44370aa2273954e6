/*
 * Sorts files with plain files before directories, then by a leading number in the name, and
 * otherwise by case-insensitive name. The compare method casts both raw arguments to File and
 * delegates to compareFiles.
 */
package com.teldefen;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameNumberAscComparator implements Comparator {

    /**
     * At most seven digits keeps parseInt below 10,000,000, so it cannot overflow.
     */
    private static final Pattern LEADING_NUMBER_PATTERN = Pattern.compile("^([0-9]{1,7})");
    /**
     * The matchers are instance fields rewritten on each call, so one comparator instance holds
     * state between comparisons.
     */
    Matcher leftMatcher;
    Matcher rightMatcher;

    public int compareFiles(File file1, File file2) {

        leftMatcher = LEADING_NUMBER_PATTERN.matcher(file1.getName());
        rightMatcher = LEADING_NUMBER_PATTERN.matcher(file2.getName());

        Integer leftLeadingNumber = null;
        Integer rightLeadingNumber = null;
        if (leftMatcher.find()) {
            leftLeadingNumber = Integer.parseInt(leftMatcher.group(1));
        }
        if (rightMatcher.find()) {
            rightLeadingNumber = Integer.parseInt(rightMatcher.group(1));
        }

        if (file1.isDirectory() && !file2.isDirectory()) {
            return 1;
        } else if (!file1.isDirectory() && file2.isDirectory()) {
            return -1;

        } else if (leftLeadingNumber != null && rightLeadingNumber != null && !leftLeadingNumber.equals(rightLeadingNumber)) {
            return leftLeadingNumber < rightLeadingNumber ? -1 : 1;
        } else {
            return file1.getName().compareToIgnoreCase(file2.getName());
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;
        return compareFiles(file1, file2);
    }
}
