/*
 * Tells whether a calling package name equals one fixed projection package name; a null name gives
 * false.
 */
package app.util;

public abstract class GearheadCheck {
    private static final String TAG = LogHelper.getTag(GearheadCheck.class);

    public static boolean isGearheadPackage(String callingPackage) {
        return "com.google.android.projection.gearhead".equals(callingPackage);
    }
}
