/*
 * Shows a settings screen that loads values from AppPreferences and from static fields of TeldeFen
 * and FPService, and writes each user change back. Settings.onCreate stores the fragment manager
 * in a static field and places a SettingsFragment in the content area. The fragment's onCreate
 * inflates R.xml.settings, copies each stored value into its widget and attaches a handler. Each
 * handler stores the new value, sometimes pushes it into the running activity, service or player,
 * and then calls refreshPreferences, which re-attaches the fragment through that static manager.
 * The home folder is chosen in FileDialog and saved when its result returns, and the fragment's
 * onDestroy passes the activity to FPService.savePreferences.
 */
package com.teldefen;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.folderplayerpro.direct.R;

/**
 * Activity whose only job is to host SettingsFragment; its onCreate and onDestroy set and clear
 * the fragmentManager field that the fragment's refresh depends on.
 */
public class Settings extends AppCompatActivity {
    /**
     * Shared with SettingsFragment.refreshPreferences and set only between Settings.onCreate and
     * Settings.onDestroy; while it is null, refreshPreferences does nothing.
     */
    static FragmentManager fragmentManager = null;
    /**
     * The handlers below share one pattern: store the value, update the widget, refresh, and
     * return false. A change listener that returns false tells the preference not to store
     * newValue itself, which is why the ListPreference handlers call setValue by hand.
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Handles the orientation list. For example, choosing "Portrait" requests
         * SCREEN_ORIENTATION_PORTRAIT on TeldeFen.activity, puts "Portrait" into
         * TeldeFen.orientation and the widget, and then saves the service state.
         */
        private boolean onOrientationChange(Preference preference, Object newValue) {
            // Only "Auto", "Portrait" and "Landscape" change the requested orientation. Any other
            // value is still stored in TeldeFen.orientation, but the current orientation is
            // left as it is.
            if (newValue.equals("Auto")) {
                // SENSOR lets the device sensor choose the rotation, rather than locking it to one
                // side.
                TeldeFen.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            if (newValue.equals("Portrait")) {
                TeldeFen.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (newValue.equals("Landscape")) {
                TeldeFen.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // TeldeFen.activity and TeldeFen.service are used without null checks, so both
            // must exist while this screen is open.
            TeldeFen.orientation = (String) newValue;
            ((ListPreference) preference).setValue((String) newValue);

            // The orientation is stored before saveCoreState is called, so the service sees the
            // new value.
            TeldeFen.service.saveCoreState();
            refreshPreferences();

            return false;
        }

        /**
         * Stores the screen-lock choice and then asks the running activity to apply it. Unlike the
         * orientation handler, this one checks TeldeFen.activity for null and skips the update
         * when there is no activity.
         */
        private boolean onKeepScreenUnlockedChange(Preference preference, Object newValue) {
            // The widget is set from the value read back from AppPreferences, not from newValue,
            // so it shows what the store now holds.
            AppPreferences.setString("prefKeepScreenUnlocked", (String) newValue);
            ((ListPreference) preference).setValue(AppPreferences.getString("prefKeepScreenUnlocked"));
            TeldeFenActivity activity = TeldeFen.activity;
            if(activity!=null){
                activity.updateScreenLock();
            }
            refreshPreferences();
            return false;
        }

        /**
         * Stores the flag as the string "on" or "off", not as a boolean. onCreate reads it back
         * with equals("on"), so both places must keep this form. isChecked already gives the new
         * state, because a CheckBoxPreference toggles itself before its click listener runs.
         */
        private boolean onTagsEnableClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            if (selected) {
                AppPreferences.setString("prefTagsEnable", "on");
            }
            else {
                AppPreferences.setString("prefTagsEnable", "off");
            }
            refreshPreferences();
            return false;
        }

        /**
         * Uses the same "on"/"off" string form as the tags flag, and onCreate reads it back the
         * same way.
         */
        private boolean onAnimEnableClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            if (selected) {
                AppPreferences.setString("prefAnimEnable", "on");
            }
            else {
                AppPreferences.setString("prefAnimEnable", "off");
            }
            refreshPreferences();
            return false;
        }

        /**
         * A boolean-stored checkbox, read back in onCreate with getBoolean. The other setBoolean
         * checkbox handlers below differ from this one only in their key, and each key must match
         * the one read in onCreate.
         */
        private boolean onLargeFontClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefLargeFontEnable", selected);
            refreshPreferences();
            return false;
        }

        private boolean onSaveTrackPosClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefSaveTrackPosEnable", selected);
            refreshPreferences();
            return false;
        }

        private boolean onUseAlbumArtClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefUseAlbumArt", selected);
            refreshPreferences();
            return false;
        }

        /**
         * The stop, wired-play and Bluetooth-play handlers use three separate keys, so each can be
         * checked on its own.
         */
        private boolean onStopOnHeadphonesConnectClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefStopOnHeadphonesConnect", selected);
            refreshPreferences();
            return false;
        }

        /**
         * Covers the wired-headphone setting; the Bluetooth case follows with its own key.
         */
        private boolean onPlayOnHeadphonesClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefPlayOnHeadphonesConnect", selected);
            refreshPreferences();
            return false;
        }
        private boolean onPlayOnBTHeadphonesClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefPlayOnBTHeadphonesConnect", selected);
            refreshPreferences();
            return false;
        }

        private boolean onPauseOnAFLossClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefPauseOnAFLoss", selected);
            refreshPreferences();
            return false;
        }

        private boolean onPlayOnBootClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefPlayOnBootEnable", selected);
            refreshPreferences();
            return false;
        }

        /**
         * Stores the list choice as a string and reloads it into the widget from AppPreferences,
         * as the screen-lock handler does.
         */
        private boolean onDuckNavVoiceChange(Preference preference, Object newValue) {
            AppPreferences.setString("prefDuckNavVoice", (String) newValue);
            ((ListPreference) preference).setValue(AppPreferences.getString("prefDuckNavVoice"));
            refreshPreferences();
            return false;
        }

        private boolean onPlayOnStartClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefPlayOnStartEnable", selected);
            refreshPreferences();
            return false;
        }

        /**
         * onCreate can disable this entry, and a disabled preference does not run its click
         * listener, so this handler is then not reached.
         */
        private boolean onAutoPlayNextFolderClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefAutoPlayNextFolder", selected);
            refreshPreferences();
            return false;
        }

        /**
         * Like the auto-play entry, this one and the power-on entry can be disabled by onCreate.
         */
        private boolean onStopOnPowerLossClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefStopOnPowerLoss", selected);
            refreshPreferences();
            return false;
        }

        private boolean onStartOnPowerOnClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefStartOnPowerOn", selected);
            refreshPreferences();
            return false;
        }

        private boolean onMenuBottomClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefMenuBottomEnable", selected);
            refreshPreferences();
            return false;
        }

        private boolean onBackButtonExitClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefBackButtonExit", selected);
            refreshPreferences();
            return false;
        }

        private boolean onIgnoreNomediaClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefIgnoreNomedia", selected);
            refreshPreferences();
            return false;
        }

        private boolean onReplayGainClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefReplayGain", selected);
            refreshPreferences();
            return false;
        }

        /**
         * The list values are numeric strings. For example, "2" is parsed to 2, stored with
         * setInt, read back and shown again as "2". A value that is not a number makes parseInt
         * throw NumberFormatException.
         */
        private boolean onUILayoutChange(Preference preference, Object newValue) {
            AppPreferences.setInt("prefUILayout", Integer.parseInt((String)newValue));
            ((ListPreference) preference).setValue(AppPreferences.getInt("prefUILayout").toString());
            refreshPreferences();
            return false;
        }

        /**
         * Converts with newValue.toString() instead of a cast and shows the read-back value
         * through Integer.toString. For a numeric list value the stored int is the same as with
         * the form used in onUILayoutChange.
         */
        private boolean onSkipByDefaultChange(Preference preference, Object newValue) {
            AppPreferences.setInt("prefSkipByDefault", Integer.parseInt(newValue.toString()));
            ((ListPreference) preference).setValue(Integer.toString(AppPreferences.getInt("prefSkipByDefault")));
            refreshPreferences();
            return false;
        }

        /**
         * Stores the popup choice and reads it back for both the switch and the widget, so both
         * work from the stored form.
         */
        private boolean onShufflePopupChange(Preference preference, Object newValue) {
            AppPreferences.setString("prefShufflePopup", (String)newValue);
            // Only "Shuffle" and "NoShuffle" change TeldeFen.isShuffle. Any other value is
            // stored but leaves the current shuffle state as it is.
            switch(AppPreferences.getString("prefShufflePopup")){
                case "Shuffle":
                    TeldeFen.isShuffle = true;
                    break;
                case "NoShuffle":
                    TeldeFen.isShuffle = false;
                    break;
            }
            ((ListPreference) preference).setValue(AppPreferences.getString("prefShufflePopup"));
            refreshPreferences();
            return false;
        }

        /**
         * Stored as a boolean under prefUseExternalEq; the separate equalizer on/off flag is
         * handled by onEqEnableClick as a string.
         */
        private boolean onUseExternalEqClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefUseExternalEq", selected);
            refreshPreferences();
            return false;
        }

        private boolean onGaplessEnableClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefGaplessEnable", selected);
            refreshPreferences();
            return false;
        }

        private boolean onMenuTopFixedClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefMenuTopFixed", selected);
            refreshPreferences();
            return false;
        }

        private boolean onShowParentWithArtistClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefShowParentWithArtist", selected);
            refreshPreferences();
            return false;
        }

        private boolean onSwapArtistTitleClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefSwapArtistTitle", selected);
            refreshPreferences();
            return false;
        }

        /**
         * Like the other boolean checkboxes, this one only writes its key and refreshes; nothing
         * else is updated here.
         */
        private boolean onRewindInNotificationClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            AppPreferences.setBoolean("prefRewindInNotification", selected);
            refreshPreferences();
            return false;
        }
        /**
         * Uses the "on"/"off" string form. The stored key is prefSkipByVolumeKey, while onCreate
         * finds the widget as prefSkipByVolumeKeys.
         */
        private boolean onSkipByVolumeKeyClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            if (selected) {
                AppPreferences.setString("prefSkipByVolumeKey", "on");
            }
            else {
                AppPreferences.setString("prefSkipByVolumeKey", "off");
            }
            refreshPreferences();
            return false;
        }

        /**
         * Follows the same parse, store and reload path as onUILayoutChange. For example, "10" is
         * stored as the int 10 and the widget shows "10".
         */
        private boolean onSkipSecondsChange(Preference preference, Object newValue) {
            AppPreferences.setInt("prefSkipSeconds", Integer.parseInt((String)newValue));
            ((ListPreference) preference).setValue(AppPreferences.getInt("prefSkipSeconds").toString());
            refreshPreferences();
            return false;
        }

        /**
         * Starts FileDialog with request code 101, which onActivityResult checks for. The call
         * returns at once, so activeItemPath is cleared and the screen refreshed before any folder
         * is chosen. prefHomeDir changes only when the result arrives.
         */
        private boolean onHomeDirClick(Preference preference) {
            Intent intent = new Intent(preference.getContext(), FileDialog.class);
            startActivityForResult(intent, 101);
            FPService.activeItemPath="";
            refreshPreferences();
            return false;
        }
        /**
         * Uses the "on"/"off" string form; onCreate checks it with equals("on").
         */
        private boolean onStartInHomeDirClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            if (selected) {
                AppPreferences.setString("prefStartInHomeDir", "on");
            }
            else {
                AppPreferences.setString("prefStartInHomeDir", "off");
            }
            refreshPreferences();
            return false;
        }
        /**
         * Uses the same "on"/"off" string form under prefAllowDeleting, which is also the key of
         * its widget.
         */
        private boolean onAllowDeletingClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            if (selected) {
                AppPreferences.setString("prefAllowDeleting", "on");
            }
            else {
                AppPreferences.setString("prefAllowDeleting", "off");
            }
            refreshPreferences();
            return false;
        }

        /**
         * Stored under prefEqEnable, while the widget is found as prefEnableEq. Because the flag
         * is stored first, the player's reset and reapply both run after the new value is in
         * AppPreferences.
         */
        private boolean onEqEnableClick(Preference preference) {
            boolean selected = ((CheckBoxPreference) preference).isChecked();
            if (selected) {
                AppPreferences.setString("prefEqEnable", "on");
            }
            else {
                AppPreferences.setString("prefEqEnable", "off");
            }
            AppContextHolder.getInstance(preference.getContext()).getPlayer().resetEqualizer();
            AppContextHolder.getInstance(preference.getContext()).getPlayer().applyEqualizer();
            refreshPreferences();
            return false;
        }

        // Re-attaches the fragment so all preference views are rebuilt
        private void refreshPreferences() {
                // Every handler calls this after it stores a value. Detach and attach keep the
                // same fragment instance and its listeners, and only its view is recreated.
                if (fragmentManager != null)
                    fragmentManager.beginTransaction().detach(SettingsFragment.this).attach(SettingsFragment.this).commit();
        }
        /**
         * Receives the FileDialog result started by onHomeDirClick. Only request code 101 with
         * RESULT_OK stores anything, so a cancelled dialog leaves prefHomeDir unchanged.
         */
        @Override public synchronized void onActivityResult( final int requestCode, final int resultCode, final Intent data )
        {
            if ( resultCode == RESULT_OK && requestCode == 101 )
            {
                // The chosen folder arrives in the RESULT_PATH extra.
                String path = data.getStringExtra("RESULT_PATH");
                // Only a choice of exactly "/storage" is saved as the root "/". Any other path,
                // including folders under /storage, is stored as it is.
                if(path.equals("/storage"))
                    path="/";
                AppPreferences.setString("prefHomeDir", path);
                // The log shows both the stored value and the raw extra; they differ only in the
                // "/storage" case.
                TeldeFen.log("Set home dir to " + AppPreferences.getPreference("prefHomeDir") + " using "+data.getStringExtra("RESULT_PATH"));
            }
        }
        /**
         * Inflates the settings XML and wires each entry. The keys passed to findPreference must
         * exist in R.xml.settings, because findPreference returns null for a missing key and the
         * next call on it would throw. Widget keys and stored keys sometimes differ; for example,
         * the widget prefShuffle holds the stored value prefShufflePopup.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            ListPreference orientationPreference = (ListPreference) findPreference("prefOrientation");
            // The orientation comes from TeldeFen.orientation, not from AppPreferences.
            orientationPreference.setValue(TeldeFen.orientation);
            orientationPreference.setOnPreferenceChangeListener((preference, newValue) -> onOrientationChange(preference, newValue));

            // The widget key prefKeepScreenUnlockedSelect maps to the stored key
            // prefKeepScreenUnlocked.
            ListPreference keepScreenUnlockedSelectPreference = (ListPreference) findPreference("prefKeepScreenUnlockedSelect");
            keepScreenUnlockedSelectPreference.setValue(AppPreferences.getString("prefKeepScreenUnlocked"));
            keepScreenUnlockedSelectPreference.setOnPreferenceChangeListener((preference, newValue) -> onKeepScreenUnlockedChange(preference, newValue));

            ListPreference duckNavVoicePreference = (ListPreference) findPreference("prefDuckNavVoice");
            duckNavVoicePreference.setValue(AppPreferences.getString("prefDuckNavVoice"));
            duckNavVoicePreference.setOnPreferenceChangeListener((preference, newValue) -> onDuckNavVoiceChange(preference, newValue));

            ListPreference shuffleListPreference = (ListPreference) findPreference("prefShuffle");
            shuffleListPreference.setValue(AppPreferences.getString("prefShufflePopup"));
            shuffleListPreference.setOnPreferenceChangeListener((preference, newValue) -> onShufflePopupChange(preference, newValue));

            CheckBoxPreference skipByVolumeKeyEnablePreference = (CheckBoxPreference) findPreference("prefSkipByVolumeKeys");
            // Turns the stored string into a check state: only exactly "on" checks the box, and
            // "off" or any other string leaves it unchecked.
            skipByVolumeKeyEnablePreference.setChecked(AppPreferences.getString("prefSkipByVolumeKey").equals("on")?true:false);
            skipByVolumeKeyEnablePreference.setOnPreferenceClickListener(preference -> onSkipByVolumeKeyClick(preference));

            // Both cross-fade lists receive their stored ints as strings, and no listener is
            // attached to them in this method.
            CustomListPreference crossFadePreferences = (CustomListPreference) findPreference("prefCrossFadeOffset");
            crossFadePreferences.setValue(AppPreferences.getInt("prefCrossFadeOffset").toString());

            ListPreference skipSecondsPreference = (ListPreference) findPreference("prefSkipSeconds");
            skipSecondsPreference.setValue(AppPreferences.getInt("prefSkipSeconds").toString());
            skipSecondsPreference.setOnPreferenceChangeListener((preference, newValue) -> onSkipSecondsChange(preference, newValue));

            CustomListPreference crossFadeStylePreferences = (CustomListPreference) findPreference("prefCrossFadeStyle");
            crossFadeStylePreferences.setValue(AppPreferences.getInt("prefCrossFadeStyle").toString());

            // No stored value is loaded into the home-folder entry here; clicking it only opens
            // the folder picker.
            Preference HomeDirPreference = findPreference("prefHomeDir");
            HomeDirPreference.setOnPreferenceClickListener(preference -> onHomeDirClick(preference));

            CheckBoxPreference startInHomeDirEnablePreference = (CheckBoxPreference) findPreference("prefStartInHomeDir");
            startInHomeDirEnablePreference.setChecked(AppPreferences.getString("prefStartInHomeDir").equals("on")?true:false);
            startInHomeDirEnablePreference.setOnPreferenceClickListener(preference -> onStartInHomeDirClick(preference));

            CheckBoxPreference allowDeletingEnablePreference = (CheckBoxPreference) findPreference("prefAllowDeleting");
            allowDeletingEnablePreference.setChecked(AppPreferences.getString("prefAllowDeleting").equals("on")?true:false);
            allowDeletingEnablePreference.setOnPreferenceClickListener(preference -> onAllowDeletingClick(preference));

            CheckBoxPreference eqEnablePreference = (CheckBoxPreference) findPreference("prefEnableEq");
            eqEnablePreference.setChecked(AppPreferences.getString("prefEqEnable").equals("on")?true:false);
            eqEnablePreference.setOnPreferenceClickListener(preference -> onEqEnableClick(preference));

            CheckBoxPreference tagsEnablePreference = (CheckBoxPreference) findPreference("prefEnableTags");
            tagsEnablePreference.setChecked(AppPreferences.getString("prefTagsEnable").equals("on")?true:false);
            tagsEnablePreference.setOnPreferenceClickListener(preference -> onTagsEnableClick(preference));

            CheckBoxPreference animEnablePreference = (CheckBoxPreference) findPreference("prefEnableAnim");
            animEnablePreference.setChecked(AppPreferences.getString("prefAnimEnable").equals("on")?true:false);
            animEnablePreference.setOnPreferenceClickListener(preference -> onAnimEnableClick(preference));

            CheckBoxPreference largeFontEnablePreference = (CheckBoxPreference) findPreference("prefEnableLargeFont");
            largeFontEnablePreference.setChecked(AppPreferences.getBoolean("prefLargeFontEnable"));
            largeFontEnablePreference.setOnPreferenceClickListener(preference -> onLargeFontClick(preference));

            CheckBoxPreference saveTrackPosEnablePreference = (CheckBoxPreference) findPreference("prefEnableSaveTrackPos");
            saveTrackPosEnablePreference.setChecked(AppPreferences.getBoolean("prefSaveTrackPosEnable"));
            saveTrackPosEnablePreference.setOnPreferenceClickListener(preference -> onSaveTrackPosClick(preference));

            CheckBoxPreference useAlbumArtPreference = (CheckBoxPreference) findPreference("prefUseAlbumArt");
            useAlbumArtPreference.setChecked(AppPreferences.getBoolean("prefUseAlbumArt"));
            useAlbumArtPreference.setOnPreferenceClickListener(preference -> onUseAlbumArtClick(preference));

            CheckBoxPreference headphonesConnectPreference = (CheckBoxPreference) findPreference("prefStopOnHeadphonesConnect");
            headphonesConnectPreference.setChecked(AppPreferences.getBoolean("prefStopOnHeadphonesConnect"));
            headphonesConnectPreference.setOnPreferenceClickListener(preference -> onStopOnHeadphonesConnectClick(preference));

            CheckBoxPreference playOnHeadphonesConnectPreference = (CheckBoxPreference) findPreference("prefPlayOnHeadphonesConnect");
            playOnHeadphonesConnectPreference.setChecked(AppPreferences.getBoolean("prefPlayOnHeadphonesConnect"));
            playOnHeadphonesConnectPreference.setOnPreferenceClickListener(preference -> onPlayOnHeadphonesClick(preference));

            CheckBoxPreference playOnBTHeadphonesConnectPreference = (CheckBoxPreference) findPreference("prefPlayOnBTHeadphonesConnect");
            playOnBTHeadphonesConnectPreference.setChecked(AppPreferences.getBoolean("prefPlayOnBTHeadphonesConnect"));
            playOnBTHeadphonesConnectPreference.setOnPreferenceClickListener(preference -> onPlayOnBTHeadphonesClick(preference));

            CheckBoxPreference pauseOnAFLossPreference = (CheckBoxPreference) findPreference("prefPauseOnAFLoss");
            pauseOnAFLossPreference.setChecked(AppPreferences.getBoolean("prefPauseOnAFLoss"));
            pauseOnAFLossPreference.setOnPreferenceClickListener(preference -> onPauseOnAFLossClick(preference));

            CheckBoxPreference playOnBootPreference = (CheckBoxPreference) findPreference("prefPlayOnBootEnable");
            playOnBootPreference.setChecked(AppPreferences.getBoolean("prefPlayOnBootEnable"));
            playOnBootPreference.setOnPreferenceClickListener(preference -> onPlayOnBootClick(preference));

            CheckBoxPreference playOnStartPreference = (CheckBoxPreference) findPreference("prefPlayOnStartEnable");
            playOnStartPreference.setChecked(AppPreferences.getBoolean("prefPlayOnStartEnable"));
            playOnStartPreference.setOnPreferenceClickListener(preference -> onPlayOnStartClick(preference));

            CheckBoxPreference autoPlayNextFolderPreference = (CheckBoxPreference) findPreference("prefAutoPlayNextFolder");
            // This entry is disabled only when its title starts with "(Pro)" and
            // TeldeFen.isSeeking is false. Its stored value is still loaded into the checkbox.
            if(autoPlayNextFolderPreference.getTitle().toString().startsWith("(Pro)") && !TeldeFen.isSeeking) {
                autoPlayNextFolderPreference.setEnabled(false);
            }
            autoPlayNextFolderPreference.setChecked(AppPreferences.getBoolean("prefAutoPlayNextFolder"));
            autoPlayNextFolderPreference.setOnPreferenceClickListener(preference -> onAutoPlayNextFolderClick(preference));

            CheckBoxPreference stopOnPowerLossPreference = (CheckBoxPreference) findPreference("prefStopOnPowerLoss");
            // Uses the same title-and-flag test as the auto-play entry.
            if(stopOnPowerLossPreference.getTitle().toString().startsWith("(Pro)") && !TeldeFen.isSeeking) {
                stopOnPowerLossPreference.setEnabled(false);
            }
            stopOnPowerLossPreference.setChecked(AppPreferences.getBoolean("prefStopOnPowerLoss"));
            stopOnPowerLossPreference.setOnPreferenceClickListener(preference -> onStopOnPowerLossClick(preference));

            CheckBoxPreference startOnPowerOnPreference = (CheckBoxPreference) findPreference("prefStartOnPowerOn");
            if(startOnPowerOnPreference.getTitle().toString().startsWith("(Pro)") && !TeldeFen.isSeeking) {
                startOnPowerOnPreference.setEnabled(false);
            }
            startOnPowerOnPreference.setChecked(AppPreferences.getBoolean("prefStartOnPowerOn"));
            startOnPowerOnPreference.setOnPreferenceClickListener(preference -> onStartOnPowerOnClick(preference));

            CheckBoxPreference bottomMenuPreference = (CheckBoxPreference) findPreference("prefMenuBottomEnable");
            bottomMenuPreference.setChecked(AppPreferences.getBoolean("prefMenuBottomEnable"));
            bottomMenuPreference.setOnPreferenceClickListener(preference -> onMenuBottomClick(preference));

            CheckBoxPreference backButtonExitPreference = (CheckBoxPreference) findPreference("prefBackButtonExit");
            backButtonExitPreference.setChecked(AppPreferences.getBoolean("prefBackButtonExit"));
            backButtonExitPreference.setOnPreferenceClickListener(preference -> onBackButtonExitClick(preference));

            CheckBoxPreference ignoreNomediaPreference = (CheckBoxPreference) findPreference("prefIgnoreNomedia");
            ignoreNomediaPreference.setChecked(AppPreferences.getBoolean("prefIgnoreNomedia"));
            ignoreNomediaPreference.setOnPreferenceClickListener(preference -> onIgnoreNomediaClick(preference));

            CheckBoxPreference replayGainPreference = (CheckBoxPreference) findPreference("prefReplayGain");
            replayGainPreference.setChecked(AppPreferences.getBoolean("prefReplayGain"));
            replayGainPreference.setOnPreferenceClickListener(preference -> onReplayGainClick(preference));

            ListPreference uiPreference = (ListPreference) findPreference("prefUILayout");
            // The stored int is shown through toString, matching the numeric strings that
            // onUILayoutChange parses.
            uiPreference.setValue(AppPreferences.getInt("prefUILayout").toString());
            uiPreference.setOnPreferenceChangeListener((preference, newValue) -> onUILayoutChange(preference, newValue));

            ListPreference skipByDefaultPreference = (ListPreference) findPreference("prefSkipByDefault");
            // Uses Integer.toString, the same way onSkipByDefaultChange shows the value it reads
            // back.
            skipByDefaultPreference.setValue(Integer.toString(AppPreferences.getInt("prefSkipByDefault")));
            skipByDefaultPreference.setOnPreferenceChangeListener((preference, newValue) -> onSkipByDefaultChange(preference, newValue));

            CheckBoxPreference useExternalEqPreference = (CheckBoxPreference) findPreference("prefUseExternalEq");
            useExternalEqPreference.setChecked(AppPreferences.getBoolean("prefUseExternalEq"));
            useExternalEqPreference.setOnPreferenceClickListener(preference -> onUseExternalEqClick(preference));

            CheckBoxPreference gaplessEnablePreference = (CheckBoxPreference) findPreference("prefGaplessEnable");
            gaplessEnablePreference.setChecked(AppPreferences.getBoolean("prefGaplessEnable"));
            gaplessEnablePreference.setOnPreferenceClickListener(preference -> onGaplessEnableClick(preference));

            CheckBoxPreference menuTopFixedPreference = (CheckBoxPreference) findPreference("prefMenuTopFixed");
            menuTopFixedPreference.setChecked(AppPreferences.getBoolean("prefMenuTopFixed"));
            menuTopFixedPreference.setOnPreferenceClickListener(preference -> onMenuTopFixedClick(preference));

            CheckBoxPreference showParentWithArtistPreference = (CheckBoxPreference) findPreference("prefShowParentWithArtist");
            showParentWithArtistPreference.setChecked(AppPreferences.getBoolean("prefShowParentWithArtist"));
            showParentWithArtistPreference.setOnPreferenceClickListener(preference -> onShowParentWithArtistClick(preference));

            CheckBoxPreference swapArtistTitlePreference = (CheckBoxPreference) findPreference("prefSwapArtistTitle");
            swapArtistTitlePreference.setChecked(AppPreferences.getBoolean("prefSwapArtistTitle"));
            swapArtistTitlePreference.setOnPreferenceClickListener(preference -> onSwapArtistTitleClick(preference));

            CheckBoxPreference rewindInNotificationPreference = (CheckBoxPreference) findPreference("prefRewindInNotification");
            rewindInNotificationPreference.setChecked(AppPreferences.getBoolean("prefRewindInNotification"));
            rewindInNotificationPreference.setOnPreferenceClickListener(preference -> onRewindInNotificationClick(preference));

        }

        /**
         * Each time the fragment is destroyed, the host activity is passed to
         * FPService.savePreferences. The orientation handler also saves the core state right away.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            FPService.savePreferences(getActivity());
        }
    }


    /**
     * Only calls the superclass; the home-folder result is handled in
     * SettingsFragment.onActivityResult.
     */
    @Override protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
    }
    /**
     * The manager is stored before the fragment is committed, so it is already set when any
     * handler calls refreshPreferences. replace removes any fragment already in the content
     * container and puts the new SettingsFragment there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        final SettingsFragment settingsFragment = new SettingsFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static field no longer holds the destroyed screen.
        fragmentManager = null;
    }
}
