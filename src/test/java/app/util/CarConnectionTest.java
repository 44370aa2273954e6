/*
 * Checks that CarConnection reports a car only when the provider at the car connection authority
 * returns a row with a non-zero state. A test provider answers every query from a static field, so
 * the same CarConnection can be asked again after the field changes.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CarConnectionTest {

    public static class CarProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets it between calls,
         * and each query reads it anew.
         */
        static Integer state;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"CarConnectionState"});
            // Null yields an empty cursor, which must read as not connected.
            if (state != null) cursor.addRow(new Object[]{state});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void connectedOnlyWhenTheProviderReportsANonZeroState() {
        Robolectric.setupContentProvider(CarProvider.class, "androidx.car.app.connection");
        CarConnection connection = new CarConnection(RuntimeEnvironment.getApplication());
        CarProvider.state = null;
        assertFalse(connection.isCarConnected());
        // A row holding 0 still counts as not connected; a row holding 2 counts as connected.
        CarProvider.state = 0;
        assertFalse(connection.isCarConnected());
        CarProvider.state = 2;
        assertTrue(connection.isCarConnected());
    }
}
