/*
 * Holds fixed int identifiers for attributes covering fonts and font providers, shortcut matching,
 * color alpha and lStar, and a nested scroll view style; the abstract class is only a holder for
 * constants.
 */
package app.res;

public abstract class AttrIds {
    public static final int font = 2130969104;
    public static final int fontProviderAuthority = 2130969106;
    public static final int fontProviderCerts = 2130969107;
    public static final int fontProviderFetchStrategy = 2130969108;
    public static final int fontProviderFetchTimeout = 2130969109;
    public static final int fontProviderPackage = 2130969110;
    public static final int fontProviderQuery = 2130969111;
    public static final int fontProviderSystemFontFamily = 2130969112;
    public static final int fontStyle = 2130969113;
    public static final int fontVariationSettings = 2130969114;
    public static final int fontWeight = 2130969115;
    public static final int queryPatterns = 2130969567;
    public static final int shortcutMatchRequired = 2130969625;
    public static final int ttcIndex = 2130969897;
    /**
     * A second group starts here, with values below the font group's, so the ids are not ordered
     * by value across the class.
     */
    public static final int alpha = 2130968626;
    public static final int lStar = 2130969220;
    public static final int nestedScrollViewStyle = 2130969478;
}
