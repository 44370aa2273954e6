/*
 * Reacts to headset plug broadcasts by pausing or resuming the shared player in FPService,
 * depending on the user's preferences. The decision compares the new plug state against
 * TeldeFen.headsetState, which holds the state from the previous broadcast. Resuming also sends
 * the start broadcast and holds the service's wake lock so playback keeps running.
 */
package com.teldefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadPhonesReceiver extends BroadcastReceiver{
	/**
	 * Calls ensureWakeLock first so that wakeLock can be read, and acquires only when the lock is
	 * not already held.
	 */
	public void acquireWakeLock(FPService service) {
		service.ensureWakeLock();
		if (!service.wakeLock.isHeld()) {
			// acquired for at most 6 hours
			service.wakeLock.acquire(21600000L);
			Log.d("TeldeFen", "Acquiring WL");
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		TeldeFen fp_context = ((TeldeFen) context.getApplicationContext());
		TeldeFen.log("HPR: Headphone Receiver");
		if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0 ) {
		    int state = intent.getIntExtra("state", 0);
		    int microphone = intent.getIntExtra("microphone", 0);
		    if (TeldeFen.service != null && FPService.mediaPlayer != null) {
		    	// TeldeFen.headsetState holds the state from the previous broadcast (assigned below). This
		    	// pauses on a change from plugged (1 or 2) to unplugged, or from unplugged (0) to
		    	// plugged. Both cases need prefStopOnHeadphonesConnect.
		    	if (((TeldeFen.headsetState == 2 || TeldeFen.headsetState == 1 ) && state==0 && AppPreferences.getBoolean("prefStopOnHeadphonesConnect") && FPService.mediaPlayer.isPlaying())||
		    		(TeldeFen.headsetState == 0 && state > 0 && AppPreferences.getBoolean("prefStopOnHeadphonesConnect") && FPService.mediaPlayer.isPlaying())) {
		    		// Saves the position before pausing, so a later resume can continue from it.
		    		FPService.songPosition = FPService.mediaPlayer.getPosition();
		    		FPService.mediaPlayer.pause(true);
		    		TeldeFen.service.notifyStopped(true);
					TeldeFen.updateWarningOnUi();
		    	} else if ((TeldeFen.headsetState == 0 && state > 0 && AppPreferences.getBoolean("prefPlayOnHeadphonesConnect")) && !FPService.mediaPlayer.isPlaying() && !FPService.phoneCallInProgress) {
					// resume playback on headset insertion if enabled
					TeldeFen.log("Playing on Headset connect when Phone Call in Progress: " + FPService.phoneCallInProgress);
		    		try {
					  // A songPosition of 0 counts as nothing saved, so the player's current
					  // position is taken instead.
					  if (FPService.songPosition == 0)
					  	  FPService.songPosition = FPService.mediaPlayer.getPosition();
					  FPService.mediaPlayer.start();
					  TeldeFen.service.sendStartSongBroadcast();
					  acquireWakeLock(TeldeFen.service) ;
					  Log.d("TeldeFen", "Continue playback on inserting headphones");
			     	} catch (Exception e) {
			    	 e.printStackTrace();
			     }
		     } 
		    // Stored only when the service and player exist, so a plug change with no player is
		    // not remembered for the next comparison.
		    TeldeFen.headsetState = state;
		    }
	     }
		
	}
}
