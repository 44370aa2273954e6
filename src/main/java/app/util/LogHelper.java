/*
 * Builds log tags by putting "uamp_" before a class's simple name, keeping the tag within 23
 * characters.
 */
package app.util;

public abstract class LogHelper {

    private static final int prefixLength = 5;

    public static String getTag(Class c) {
        return makeLogTag(c.getSimpleName());
    }

    public static String makeLogTag(String str) {
        // Names over 18 characters keep only their first 17, so a 20-character name yields a
        // 22-character tag.
        if (str.length() > 23 - prefixLength) {
            return "uamp_" + str.substring(0, 23 - prefixLength - 1);
        }

        return "uamp_" + str;
    }

}
