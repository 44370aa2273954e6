/*
 * Drives the sleep timer through a chain of Handler messages whose what field counts seconds, with
 * the service held through a weak reference.
 */
package com.teldefen;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

//handler for sleep timer: fades the volume out, then stops playback
public class SleepTimerHandler extends Handler {

    private WeakReference serviceRef;

    SleepTimerHandler(FPService service) {
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        // Each step sets the volume to (30 - what) times 3 percent, so 0 gives 90 and 29 gives 3,
        // then schedules the next count one second later. Starting from 0, the fade lasts about 30
        // seconds.
        if (msg.what < 30) {
            if (FPService.mediaPlayer != null) {
                FPService.mediaPlayer.setVolumePercent((30 - msg.what) * 3);
            }
            this.sendEmptyMessageDelayed(msg.what + 1, 1000);
        } else {
            if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
                // The position is saved before pausing so playback can resume from the same point.
                FPService.songPosition = FPService.mediaPlayer.getPosition();
                FPService.mediaPlayer.pause(true);
                Log.d("TeldeFen", "Stopping per sleep timer");
                ((FPService) serviceRef.get()).notifyStopped(true);
            }
            // Clearing the preference and refreshing the menu marks the timer as off; applyVolume
            // then resets the volume after the fade.
            AppPreferences.setInt("prefSleepTimer", 0);
            if (TeldeFen.getActivity() != null) {
                TeldeFen.getActivity().invalidateOptionsMenu();
            }
            if (FPService.mediaPlayer != null) {
                FPService.mediaPlayer.applyVolume();
            }
        }
    }
}
