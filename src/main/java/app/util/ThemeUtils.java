/*
 * Reads one color attribute from the theme the app's manifest declares, applied to a fresh package
 * context so the caller's current theme plays no part.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public abstract class ThemeUtils {

    public static int getThemeColor(Context context, int id, int defaultColor) {
        int result = 0;

        String package_name = context.getPackageName();

        try {
            Context externalContext = context.createPackageContext(package_name, 0);
            externalContext.setTheme(context.getPackageManager().getApplicationInfo(package_name, 0).theme);

            Resources.Theme theme = externalContext.getTheme();

            TypedArray arr = theme.obtainStyledAttributes(new int[] {
                    id
            });

            // defaultColor is used when the theme does not set the attribute.
            result = arr.getColor(0, defaultColor);

            arr.recycle();
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A failed package lookup returns 0, not defaultColor.
        return result;
    }
}
