/*
 * Opens the settings screen through the prefs menu item and drives its preferences directly.
 * Dialog preferences are opened by calling their non-public onClick through reflection, edited in
 * place and confirmed with the positive button; the tests then check AppPreferences or the "app"
 * shared preferences file.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;


public class OptionsTest extends RunningApp {
    PreferenceFragment settings;

    @Before
    public void setUp() throws Exception {
        start("01 one.mp3");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.prefs));
        host.settle();
        // The settings fragment sits in the content container of the activity now on top.
        settings = (PreferenceFragment) host.current().getFragmentManager().findFragmentById(android.R.id.content);
    }

    AlertDialog open(String key) {
        Preference preference = settings.findPreference(key);
        // onClick shows the preference's dialog, which getDialog then returns for the test to
        // edit.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        return (AlertDialog) ((DialogPreference) preference).getDialog();
    }

    @Test
    public void toolbarButtonsTakeAtMostFourAndAreSavedOnOk() {
        AlertDialog dialog = open("prefMenuButtons");
        ListView rows = dialog.getListView();
        // Each row's box takes its position as id.
        ((CheckBox) rows.getAdapter().getView(6, null, rows).findViewById(6)).setChecked(true);
        ((CheckBox) rows.getAdapter().getView(7, null, rows).findViewById(7)).setChecked(true);
        // The in-memory values already change while boxes are ticked; the stored file is only
        // checked after OK.
        assertTrue(AppPreferences.getBoolean("prefMenuReqSort"));
        assertFalse(AppPreferences.getBoolean("prefMenuReqSpeed"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // After OK the sort button choice is in the "app" preferences file.
        assertTrue(host.app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("prefMenuReqSort", false));
    }

    @Test
    public void orientationTurnsTheListAndIsKept() {
        ListPreference orientation = (ListPreference) settings.findPreference("prefOrientation");
        // Calling the change listener applies a value without opening the list dialog; it turns
        // the activity and stores the choice under "orientation".
        orientation.getOnPreferenceChangeListener().onPreferenceChange(orientation, "Landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Landscape", host.app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("orientation", ""));
    }

    @Test
    public void stereoBalanceIsStoredOnOk() {
        AlertDialog dialog = open("prefStereoBalance");
        ((SeekBar) dialog.findViewById(R.id.balanceSeekBar)).setProgress(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(-3, (int) AppPreferences.getInt("prefStereoBalance"));
    }

    @Test
    public void tagsAreRenamedOnOk() {
        TagRepository tags = new TagRepository(host.app);
        tags.addTag("Road");
        int id = tags.getTags().keyAt(tags.getTags().size() - 1);
        AlertDialog dialog = open("prefTags");
        ((EditText) dialog.findViewById(id)).setText("Trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // A fresh repository reads the name back from storage, not from the dialog.
        assertEquals("Trip", new TagRepository(host.app).getTags().get(id));
    }
}
