/*
 * Drives the settings screen, toolbar dialogs, sleep timer, equalizer and home-screen widget
 * through Robolectric, and checks what each one stores in preferences or does to playback. Each
 * test gets a fresh temporary music folder with one empty subfolder and two empty mp3 files, and a
 * host that has already passed the gate. Most tests then open the main screen in that folder
 * through startIn. Results are read back through AppPreferences, the raw "app" shared preferences
 * and static fields of FPService and TeldeFen, so those statics connect the app code to the
 * assertions. A call to host.settle follows each step whose later effects an assertion waits for.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndControlsTest {
    /**
     * Each test gets its own folder, which JUnit deletes afterwards, so files made or deleted by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    AndroidHost host;
    File music;

    @Before
    public void setUp() throws Exception {
        // setUp builds the folder but does not start the app, so the first-run test can launch
        // through StartActivity itself while the other tests call startIn.
        music = temp.newFolder("music");
        new File(music, "Album").mkdir();
        new File(music, "01 one.mp3").createNewFile();
        new File(music, "02 two.mp3").createNewFile();
        host = new AndroidHost();
        // Without passGate, StartTest shows that a launch stays on the permission screen, so every
        // test here depends on this call.
        host.passGate();
    }

    @Test
    public void firstRunAsksForTheLayoutThenShowsTheList() {
        // Writing the home folder and the start-in-home switch straight into the "app" file before
        // launch makes the app open the temporary folder without going through startIn.
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("prefHomeDir", music.getPath()).putString("prefStartInHomeDir", "on").commit();
        // No prefUILayout is stored yet, so the launch is expected to stop at UISelector before
        // the main screen.
        Activity selector = host.launch(new Intent(host.app, StartActivity.class));
        assertTrue(selector instanceof UISelector);
        // The later assertion ties this button to layout value 2.
        selector.findViewById(R.id.radioButton2).performClick();
        // Turning the device keeps the choice.
        host.activities.get(host.activities.size() - 1).recreate();
        // recreate replaces the activity object, so host.current is read again; the old selector
        // reference would point at the destroyed instance.
        selector = host.current();
        selector.findViewById(R.id.uiselectedbutton).performClick();
        // Settle lets the confirm click finish starting the main screen before the layout and
        // screen are checked.
        host.settle();
        assertEquals(2, (int) AppPreferences.getInt("prefUILayout"));
        assertTrue(host.current() instanceof TeldeFenActivity);
    }

    @Test
    public void settingsStoreAChoiceAndTheHomeFolderPickedInTheFolderDialog() {
        TeldeFenActivity activity = host.startIn(music);
        // The menu id goes straight to onOptionsItemSelected, which acts as a tap on the Settings
        // entry would.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.prefs));
        host.settle();
        Settings settings = (Settings) host.current();
        // The preference fragment is placed in the android.R.id.content container of Settings, so
        // it is found by that id.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference deleting = (CheckBoxPreference) fragment.findPreference("prefAllowDeleting");
        deleting.setChecked(true);
        // No real tap happens, so the click listener is called by hand after setChecked; the
        // assertion shows that this path stores the checked state as the string "on".
        deleting.getOnPreferenceClickListener().onPreferenceClick(deleting);
        assertEquals("on", AppPreferences.getString("prefAllowDeleting"));

        Preference home = fragment.findPreference("prefHomeDir");
        // The home folder entry opens a folder picker, and settle lets it show before pickFolder
        // chooses Album, whose path must end up in prefHomeDir.
        home.getOnPreferenceClickListener().onPreferenceClick(home);
        host.settle();
        host.pickFolder(new File(music, "Album"));
        assertEquals(new File(music, "Album").getPath(), AppPreferences.getString("prefHomeDir"));
    }

    @Test
    public void aRowOfTheToolbarButtonsListTogglesItsOwnBoxAndKeepsTheOthers() {
        TeldeFenActivity activity = host.startIn(music);
        // All eight toolbar switches are set so that only Home and Shuffle are on; Repeat, the
        // fourth name here, is the row the test clicks below.
        for (String button : new String[]{"Home", "StopStart", "Shuffle", "Repeat", "Eq", "Sleep", "Speed", "Sort"}) {
            AppPreferences.setBoolean("prefMenuReq" + button, button.equals("Home") || button.equals("Shuffle"));
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.prefs));
        host.settle();
        PreferenceFragment fragment = (PreferenceFragment) host.current().getFragmentManager().findFragmentById(android.R.id.content);
        // Preference.onClick is protected, so ReflectionHelpers calls it to open the list dialog
        // the way a tap would.
        ReflectionHelpers.callInstanceMethod(DialogPreference.class, fragment.findPreference("prefMenuButtons"), "onClick");
        ListView rows = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // getView builds row 3 and the test clicks it directly; the three asserts check that the
        // click turns on Repeat and leaves Home and Shuffle on.
        rows.getAdapter().getView(3, null, rows).performClick();
        assertTrue(AppPreferences.getBoolean("prefMenuReqRepeat"));
        assertTrue(AppPreferences.getBoolean("prefMenuReqHome"));
        assertTrue(AppPreferences.getBoolean("prefMenuReqShuffle"));
    }

    @Test
    public void repeatAllStartsTheFolderAgainAfterItsLastSong() {
        TeldeFenActivity activity = host.startIn(music);
        // The repeat button opens a mode dialog; its second radio button must set
        // FPService.playSequence to 1, the value this test uses for repeat-all.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.header_button_repeat));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rb_pbmode2).performClick();
        assertEquals(1, FPService.playSequence);
        AndroidHost.row("02 two").findViewById(R.id.icon).performClick();
        host.settle();
        // The track-end listener is called directly, as if "02 two" had just finished; with
        // repeat-all the service must wrap to "01 one" and keep playing.
        TeldeFen.service.trackEndListener.handle(FPService.mediaPlayer);
        host.settle();
        assertEquals(new File(music, "01 one.mp3").getPath(), FPService.activeItemPath);
        assertTrue(FPService.mediaPlayer.playing);
    }

    @Test
    public void sleepTimerStopsPlayback() {
        // Every media source reports a one hour duration, so the song is still playing when the 15
        // minute timer fires.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        TeldeFenActivity activity = host.startIn(music);
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sleep));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Item 1 of the sleep list is the 15 minute choice, as the next assertion confirms.
        shadowOf(choices).performItemClick(1);
        assertEquals(15, (int) AppPreferences.getInt("prefSleepTimer"));
        // Idling the main looper runs the delayed tasks due within that span. At 14 minutes the
        // song still plays; 2 more minutes (16 in all) pass the 15 minute mark, so the timer
        // pauses playback and clears prefSleepTimer to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(FPService.mediaPlayer.playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(FPService.mediaPlayer.playing);
        assertEquals(0, (int) AppPreferences.getInt("prefSleepTimer"));

        // A timer that runs out after the notification's shutdown ends without a player.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sleep));
        shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(1);
        // setPackage limits the shutdown broadcast to the app itself. After it the player is null,
        // and the timer set just before must still clear the setting when it runs out 16 minutes
        // later.
        host.app.sendBroadcast(new Intent("com.folderplayerpro.shutdown").setPackage(host.app.getPackageName()));
        host.settle();
        assertEquals(null, FPService.mediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals(0, (int) AppPreferences.getInt("prefSleepTimer"));
    }

    @Test
    public void equalizerScreenSwitchesTheEqualizer() {
        TeldeFenActivity activity = host.startIn(music);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.equalizer));
        host.settle();
        FPEqualizer equalizer = (FPEqualizer) host.current();
        ViewGroup content = equalizer.findViewById(android.R.id.content);
        // The enable box is found only by its position as the first child, three levels into the
        // content view, so a change to the equalizer layout moves it.
        CheckBox enable = (CheckBox) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
        enable.setChecked(false);
        assertEquals("off", AppPreferences.getString("prefEqEnable"));
        // Reading the raw "app" preferences as well as AppPreferences shows the value reached the
        // stored file and not only memory.
        assertTrue(host.app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("prefEqEnable", "").equals("off"));
    }

    @Test
    public void leavingTheEqualizerSavesItsLevels() throws Exception {
        TeldeFenActivity activity = host.startIn(music);
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.equalizer));
        host.settle();
        FPEqualizer equalizer = (FPEqualizer) host.current();
        SeekBar moved = equalizer.bandBars.get(0);
        // A save has just happened.
        TeldeFen.lastSaveTime = System.currentTimeMillis();
        // Band 0 is raised by 100 and its listener is called by hand with fromUser true, because
        // setProgress from code reports the change as not made by the user.
        moved.setProgress(moved.getProgress() + 100);
        shadowOf(moved).getOnSeekBarChangeListener().onProgressChanged(moved, moved.getProgress(), true);

        // With the recent save time set above, the stored levels are compared after finish, the
        // step the test name says must save them.
        equalizer.finish();
        host.settle();
        String saved = host.app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("EqSettingsCustom", "");
        // EqSettingsCustom holds the custom levels as a string, and TeldeFen.deserialize turns it
        // back into levels to compare with those in memory.
        assertEquals(TeldeFen.customBandLevels, TeldeFen.deserialize(saved));
    }

    @Test
    public void widgetPlayButtonStartsTheServiceAndPlays() {
        host.startIn(music);
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        FPService.mediaPlayer.pause(true);
        // The 20 second advance moves the clock past the app's guards after the pause, so the
        // widget command is not treated as following it too closely.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // The provider's onReceive is called directly with the widget's play action, as the system
        // would deliver it.
        new FPWidgetProvider41reg().onReceive(host.app, new Intent("com.teldefen.widget.START_FP_AND_PLAY"));
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
        // The widget command kept in the "fpWidget" preferences is expected to be empty once the
        // play has run.
        assertEquals("", host.app.getSharedPreferences("fpWidget", Context.MODE_PRIVATE).getString("widgetCommand", ""));
    }

    @Test
    public void aHomeScreenWidgetShowsThePlayingSong() {
        host.startIn(music);
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        // createWidget places a widget with the provider's layout and returns the id the update
        // below targets.
        int id = shadowOf(widgets).createWidget(FPWidgetProvider41reg.class, R.layout.fpwidget41reg);
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        // The system asks the provider to update its widgets from time to time.
        new FPWidgetProvider41reg().onUpdate(host.app, widgets, new int[]{id});
        // getViewFor returns the widget views as the provider last set them in onUpdate.
        TextView info = shadowOf(widgets).getViewFor(id).findViewById(R.id.song_info);
        // The shown text is the failure message, so a failing run prints what the widget actually
        // displayed.
        assertTrue(info.getText().toString(), info.getText().toString().contains("01 one"));
    }
}
