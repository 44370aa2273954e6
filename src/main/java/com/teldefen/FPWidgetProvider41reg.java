/*
 * Serves the 4x1 widget and, through the serviceViews and layout overrides, the other widget sizes
 * too. onUpdate pushes the views FPService has already filled; when there are none, it pushes a
 * bare layout whose play button broadcasts back here. That broadcast stores a play command in the
 * fpWidget preferences and only then starts FPService.
 */
package com.teldefen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.folderplayerpro.direct.R;

/**
 * The 4x1 home-screen widget. Shows the views FPService fills; before the service runs, its play
 * button sends START_FP_AND_PLAY here, which starts the service and has it play.
 */
public class FPWidgetProvider41reg extends AppWidgetProvider {
    static final String START_FP_AND_PLAY = "com.teldefen.widget.START_FP_AND_PLAY";

    RemoteViews serviceViews() {
        return FPService.widget41Views;
    }

    int layout() {
        return R.layout.fpwidget41reg;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = serviceViews();
        if (views == null) {
            views = new RemoteViews(context.getPackageName(), layout());
            // The target is this class for every subclass, so the play button of each widget size
            // ends up here.
            Intent intent = new Intent(context, FPWidgetProvider41reg.class).setAction(START_FP_AND_PLAY);
            // FLAG_IMMUTABLE is required for pending intents on newer Android releases;
            // UPDATE_CURRENT replaces an earlier one with request code 0.
            views.setOnClickPendingIntent(R.id.play_button, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (START_FP_AND_PLAY.equals(intent.getAction())) {
            context.getSharedPreferences("fpWidget", Context.MODE_PRIVATE).edit().putString("widgetCommand", "play").apply();
            Intent service = new Intent(context, FPService.class);
            // From Android 8 on, a start from the background has to be a foreground service start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
            return;
        }
        super.onReceive(context, intent);
    }
}
