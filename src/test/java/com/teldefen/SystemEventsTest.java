package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

public class SystemEventsTest extends RunningApp {
    @Before
    public void setUp() throws Exception {
        start("01 one.mp3", "02 two.mp3");
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
    }

    @Test
    public void aPhoneCallPausesAndItsEndResumes() {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.settle();
        assertFalse(FPService.mediaPlayer.playing);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
    }

    @Test
    public void losingAudioFocusPausesWhenTheSettingSaysSo() {
        TeldeFen.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(FPService.mediaPlayer.playing);
        AppPreferences.setBoolean("prefPauseOnAFLoss", true);
        TeldeFen.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(FPService.mediaPlayer.playing);
    }

    @Test
    public void unpluggingTheChargerStopsWhenTheSettingSaysSo() {
        AppPreferences.setBoolean("prefStopOnPowerLoss", true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.settle();
        assertFalse(FPService.mediaPlayer.playing);
    }

    @Test
    public void volumeUpThenDownSkipsToTheNextSong() throws InterruptedException {
        AppPreferences.setString("prefSkipByVolumeKey", "on");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
        TeldeFen.service.settingsObserver.onChange(false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // The observer reads the wall clock.
        Thread.sleep(500);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        TeldeFen.service.settingsObserver.onChange(false);
        host.settle();
        assertEquals(new File(music, "02 two.mp3").getPath(), FPService.activeItemPath);
    }

    @Test
    public void startSongIsBroadcastToOtherApps() {
        Intent last = null;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (sent.getAction().equals("com.folderplayerpro.direct.service.action.startsong")) {
                last = sent;
            }
        }
        assertEquals(new File(music, "01 one.mp3").getPath(), last.getStringExtra("ActiveItemPath"));
    }

    @Test
    public void exitStopsPlaybackAndTheService() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        assertNull(FPService.mediaPlayer);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(host.app).getNextStoppedService().getComponent().getClassName().endsWith("FPService"));
    }
}
