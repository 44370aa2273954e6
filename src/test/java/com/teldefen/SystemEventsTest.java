/*
 * Checks how the app reacts to outside events while a song plays: calls, audio focus changes,
 * charger loss, volume keys, a screen pause, the exit command and widget restarts.
 * RunningApp.start makes two empty songs and opens the main screen, then setUp starts "01 one" and
 * asserts it plays, so each test begins with playback running. Events arrive either through
 * Robolectric shadows of system services and broadcasts, or by calling the service's listeners
 * directly on TeldeFen.service.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class SystemEventsTest extends RunningApp {
    @Before
    public void setUp() throws Exception {
        // start also advances the clock 20 s, so the first tap is not caught by the app's guards.
        start("01 one.mp3", "02 two.mp3");
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
    }

    @Test
    public void aPhoneCallPausesAndItsEndResumes() {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony shadow reports an off-hook call; settle lets the service's call listener
        // pause before the check, and the later IDLE state must resume.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.settle();
        assertFalse(FPService.mediaPlayer.playing);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
    }

    @Test
    public void losingAudioFocusPausesWhenTheSettingSaysSo() {
        // Without prefPauseOnAFLoss set, a full focus loss leaves playback running; the same event
        // pauses once the setting is on.
        TeldeFen.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(FPService.mediaPlayer.playing);
        AppPreferences.setBoolean("prefPauseOnAFLoss", true);
        TeldeFen.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(FPService.mediaPlayer.playing);
    }

    @Test
    public void duckingLastsIntoTheNextTrack() {
        TeldeFen.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        TeldeFen.service.trackEndListener.handle(FPService.mediaPlayer);
        host.settle();
        assertEquals(new File(music, "02 two.mp3").getPath(), FPService.activeItemPath);
        // After ducking, the next track's player must start at the duck level, prefDuckNavVoice
        // read as a float, within 0.001.
        assertEquals(Float.parseFloat(AppPreferences.getString("prefDuckNavVoice")), shadowOf(FPService.mediaPlayer.getActivePlayer()).getLeftVolume(), 0.001f);
    }

    @Test
    public void replayGainSwitchedOffPlaysAtFullLevel() {
        AppPreferences.setBoolean("prefReplayGain", true);
        AndroidHost.row("02 two").findViewById(R.id.icon).performClick();
        host.settle();
        // With replay gain on, the gain read for "02 two" differs from 1; after switching it off,
        // playing "01 one" must bring it back to exactly 1.
        assertNotEquals(1.0f, FPService.replayGain, 0.001f);
        AppPreferences.setBoolean("prefReplayGain", false);
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        assertEquals(1.0f, FPService.replayGain, 0.001f);
    }

    @Test
    public void unpluggingTheChargerStopsWhenTheSettingSaysSo() {
        AppPreferences.setBoolean("prefStopOnPowerLoss", true);
        // The disconnect broadcast only stops playback because the setting was switched on first.
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.settle();
        assertFalse(FPService.mediaPlayer.playing);
    }

    @Test
    public void volumeUpThenDownSkipsToTheNextSong() throws InterruptedException {
        AppPreferences.setString("prefSkipByVolumeKey", "on");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A second press up comes too soon and is ignored, but its level counts for the next.
        for (int up = 1; up <= 2; up++) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume + up, 0);
            // The service only sees each level change through this observer, called by hand after
            // setStreamVolume.
            TeldeFen.service.settingsObserver.onChange(false);
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            // The observer reads the wall clock.
            Thread.sleep(300);
        }
        // Dropping from +2 back to +1 is the down press; with the first up press it forms the
        // up-then-down pair that skips to "02 two".
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
        TeldeFen.service.settingsObserver.onChange(false);
        host.settle();
        assertEquals(new File(music, "02 two.mp3").getPath(), FPService.activeItemPath);
    }

    @Test
    public void aScreenThatPausesAndResumesKeepsOneReceiverForEachBroadcast() {
        // Only the controller holding the main activity is paused and resumed, which is the cycle
        // that must not add a receiver.
        for (ActivityController<? extends Activity> screen : host.activities) {
            if (screen.get() == activity) {
                screen.pause().resume();
            }
        }
        int refreshReceivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(host.app.getPackageName() + ".refresh")) {
                refreshReceivers++;
            }
        }
        // Exactly one receiver for the package's ".refresh" action must remain after the pause and
        // resume.
        assertEquals(1, refreshReceivers);
    }

    @Test
    public void startSongIsBroadcastToOtherApps() {
        Intent last = null;
        // The loop keeps the last startsong broadcast sent since start, so its ActiveItemPath must
        // name the song setUp played.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (sent.getAction().equals("com.folderplayerpro.direct.service.action.startsong")) {
                last = sent;
            }
        }
        assertEquals(new File(music, "01 one.mp3").getPath(), last.getStringExtra("ActiveItemPath"));
    }

    @Test
    public void exitSavesTheSpotReached() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(56));
        // No save happened in the last 9 s, as at a real Exit 56 s into a song.
        TeldeFen.lastSaveTime = 0;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        // songPos is in milliseconds; a value of at least 56000 shows the position at exit was
        // saved, not an earlier one.
        assertTrue(host.app.getSharedPreferences("app", Context.MODE_PRIVATE).getLong("songPos", 0) >= 56000);
    }

    @Test
    public void afterExitTheWidgetPlaysTheSavedSongInANewProcess() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        host.settle();
        // A second AndroidHost acts as a new process, so the widget can only play the song that
        // exit stored in preferences.
        AndroidHost next = new AndroidHost();
        next.passGate();
        new FPWidgetProvider41reg().onReceive(next.app, new Intent("com.teldefen.widget.START_FP_AND_PLAY"));
        next.settle();
        assertTrue(FPService.mediaPlayer.playing);
        assertEquals(new File(music, "01 one.mp3").getPath(), FPService.activeItemPath);
    }

    @Test
    public void keepScreenOnAlwaysKeepsItOnWithoutTheCharger() {
        List<String> names = Arrays.asList(host.app.getResources().getStringArray(R.array.keepScreenNames));
        // The two arrays are read as parallel, so the value at the index of the name "Always" is
        // the one stored.
        AppPreferences.setString("prefKeepScreenUnlocked", host.app.getResources().getStringArray(R.array.keepScreenValues)[names.indexOf("Always")]);
        TeldeFen.updateKeepScreenOn(host.app, false);
        host.settle();
        // Checks the keep-screen-on flag on the main activity's window itself.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void exitStopsPlaybackAndTheService() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        assertNull(FPService.mediaPlayer);
        // The player is cleared and the activity finishes at once on exit, while the service only
        // goes away after settle.
        assertTrue(activity.isFinishing());
        FPService stopped = TeldeFen.service;
        host.settle();
        assertNull(host.service);

        new FPWidgetProvider41reg().onReceive(host.app, new Intent("com.teldefen.widget.START_FP_AND_PLAY"));
        host.settle();
        // The widget's play action after exit must start a new service instance, not revive the
        // stopped one.
        assertNotSame(stopped, host.service.get());
    }
}
