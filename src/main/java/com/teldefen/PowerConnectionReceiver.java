/*
 * Turns charger plug and unplug broadcasts into pause or start of the shared player, each behind
 * its own preference.
 */
package com.teldefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerConnectionReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean is_charging = false;
			if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				if (AppPreferences.getBoolean("prefStopOnPowerLoss") && TeldeFen.service != null && FPService.mediaPlayer != null) {
					 FPService.mediaPlayer.pause(true);
					 TeldeFen.service.notifyStopped(true);
				}
			}  if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				is_charging = true;
				if (AppPreferences.getBoolean("prefStartOnPowerOn") && TeldeFen.service != null && !FPService.phoneCallInProgress) {
					if (FPService.mediaPlayer != null) {
						FPService.mediaPlayer.start();
						  TeldeFen.service.sendStartSongBroadcast();
					}
 				}
			}
			// Runs for every broadcast, telling TeldeFen whether power was just connected.
			TeldeFen.updateKeepScreenOn(context, is_charging);
			
		}

}
