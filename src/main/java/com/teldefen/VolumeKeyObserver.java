/*
 * Turns volume changes on the music stream into track skips when prefSkipByVolumeKey is on. Each
 * change is compared with the last seen volume; a down press soon after an up press skips forward,
 * and an up press soon after a down press skips back, but only while a track plays. Press times
 * live in static fields on TeldeFen.
 */
package com.teldefen;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeKeyObserver extends ContentObserver {

	Context context;
	/**
	 * Used as a window in milliseconds, not as a timestamp.
	 */
	long lastEventTime = 1900;	
	int lastVolume;
	
    public VolumeKeyObserver(Context c, Handler handler) {
        super(handler);
        context = c;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Seeds the baseline so the first change is measured against the volume at creation.
        lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

		if (!AppPreferences.getString("prefSkipByVolumeKey").equals("on"))
			return;

        if (TeldeFen.service == null)
			return;

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int newVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Positive when volume went down, e.g. 7 to 6 gives 1; zero does nothing.
		int delta = lastVolume - newVolume;
		// Every change is taken as the new level, also a press that is ignored below.
		lastVolume = newVolume;

		if(delta > 0) {
			TeldeFen.log("Decreased");

			// A second decrease within the window is ignored.
			if(System.currentTimeMillis() - TeldeFen.lastVolumeDownTime < lastEventTime)
				return;

			TeldeFen.lastVolumeDownTime = System.currentTimeMillis();
			
			long downUpTime = TeldeFen.lastVolumeDownTime - TeldeFen.lastVolumeUpTime;
			
			TeldeFen.log("Down-Up: " + downUpTime);

			// Up at 1000 ms and down at 1800 ms gives 800, under 1900, so the track skips forward;
			// the > 0 check requires the up press to come strictly earlier.
			if (downUpTime < lastEventTime && downUpTime > 0) {
				if (FPService.mediaPlayer != null && FPService.mediaPlayer.isPlaying())
					TeldeFen.service.processNextSong(true);
			}						
			
		} else if (delta < 0) {
			TeldeFen.log("Increased");

			if(System.currentTimeMillis() - TeldeFen.lastVolumeUpTime < lastEventTime)
				return;

			TeldeFen.lastVolumeUpTime = System.currentTimeMillis();
			
			long upDownTime = TeldeFen.lastVolumeUpTime - TeldeFen.lastVolumeDownTime; 

			TeldeFen.log("Up-Down: " + upDownTime);

			// Mirror of the down case: down then up within the window goes to the previous track.
			if (upDownTime < lastEventTime && upDownTime > 0) {
				if (FPService.mediaPlayer != null && FPService.mediaPlayer.isPlaying())
					TeldeFen.service.processPreviousSong(true);
			}
		}		
    }
}
