/*
 * Forwards each screen on/off broadcast to FPService as a boolean "screen_state" extra through
 * startService.
 */
package com.teldefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

/**
 * Holds the last on/off state across broadcasts to this instance; it starts false.
 */
private    boolean screenOff;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenOff = true;
	    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	        screenOff = false;
	    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT )) {
	    	
	    }
	    // Any action, including USER_PRESENT, resends the last stored state.
	    Intent i = new Intent(context, FPService.class);
	    i.putExtra("screen_state", screenOff);
	    context.startService(i);
	}
	
}
