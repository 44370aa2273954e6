package com.teldefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After the device boots, with play on boot set, starts the app; StartActivity then plays the
 * last track if it was playing.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && AppPreferences.getBoolean("prefPlayOnBootEnable")) {
            TeldeFen.startedOnBoot = true;
            context.startActivity(new Intent(context, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
