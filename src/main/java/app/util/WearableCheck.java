/*
 * Tells whether a calling package name equals one fixed wearable package name.
 */
package app.util;

public abstract class WearableCheck {
    public static boolean isWearableApp(String callingPackage) {
        return "com.google.android.wearable.app".equals(callingPackage);
    }
}
