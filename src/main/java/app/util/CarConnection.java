/*
 * Asks a content provider whether a car is connected by querying one state column from the uri
 * built below; only a first row with a non-zero value counts as connected.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CarConnection {
    private final int connectionTypeNative = 1;
    private final int connectionTypeProjection = 2;
    private final String authority = "androidx.car.app.connection";
    private final Uri contentUri = new Uri.Builder().scheme("content").authority(authority).build();

    private final Context context;

    public CarConnection(Context context) {
        this.context = context;
    }

    public boolean isCarConnected() {
        Cursor cursor = this.context.getContentResolver().query(this.contentUri, new String[]{"CarConnectionState"}, null, null, null);
        // A null cursor or one with no rows means not connected; every return path closes the
        // cursor.
        if (cursor != null && cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("CarConnectionState");
                // A missing column is treated as not connected.
                if (index < 0) {
                    cursor.close();
                    return false;
                }
                if (cursor.getInt(index) == 0) {
                    cursor.close();
                    return false;
                }
                cursor.close();
                return true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }
}
