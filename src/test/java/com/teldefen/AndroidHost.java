package com.teldefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.service.media.MediaBrowserService;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.folderplayerpro.direct.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the system's part under Robolectric: starts the activities and services the app asks
 * for, runs the main looper and waits for the app's background tasks until nothing new happens.
 */
class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * The running FPService, until the app stops it.
     */
    ServiceController<FPService> service;
    final Set<ServiceConnection> connected = new HashSet<>();
    /**
     * Activities started for a result, with the activity waiting for it.
     */
    final Map<Activity, Activity> callers = new HashMap<>();
    final Map<Activity, Intent> requests = new HashMap<>();
    final Set<Activity> created = new HashSet<>();
    final List<Intent> outside = new ArrayList<>();
    final ComponentName serviceName = new ComponentName(app, FPService.class);

    AndroidHost() {
        // The previous process ends, with its timers; the new one's static state starts empty.
        try {
            if (FPService.mediaPlayer != null) {
                FPService.mediaPlayer.stop(false);
            }
        } catch (RuntimeException e) {
            // The previous test's player may be half released.
        }
        if (FPService.progressTimer != null) {
            FPService.progressTimer.cancel();
        }
        TeldeFen.service = null;
        TeldeFen.activity = null;
        TeldeFen.filePaths = null;
        FPService.mediaPlayer = null;
        FPService.notificationManager = null;
        FPService.folderItems = null;
        FPService.activeItems = null;
        FPService.queueItems = null;
        FPService.folderQueue = null;
        FPService.currentItem = null;
        FPService.playbackHistory = null;
        FPService.setRecursivePlaylist(null);
        FPService.songPosition = 0;
        FPService.lastCallEndTime = 0;
        TeldeFen.lastSeekTime = TeldeFen.lastSaveTime = TeldeFen.lastTrackTime = TeldeFen.lastPauseStateTime = TeldeFen.lastVolumeDownTime = TeldeFen.lastVolumeUpTime = 0;
        TeldeFen.headsetState = 0;
        TeldeFenActivity.loadingDialog = null;
        TeldeFenActivity.progressHandler = null;
        TeldeFenActivity.batchDeleteVisible = false;
        TeldeFenActivity.inHomeDir = false;
        // Connections are handed the service by settle(), once the service was created, as the
        // system does.
        shadowOf(app).declareComponentUnbindable(serviceName);
        // A device has its shared storage and knows the app's user id.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // All-files access is off until the user grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The device's player: every source plays for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("none")));
    }

    /**
     * What a user of the Pro build has done: installed the Pro package, granted all-files access
     * and the runtime permissions.
     */
    void passGate() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.folderplayerpro";
        shadowOf(app.getPackageManager()).installPackage(pro);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Starts the app with the folder as home folder and the classic layout, as after the UI
     * choice.
     */
    TeldeFenActivity startIn(File home) {
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("prefHomeDir", home.getPath()).putString("prefStartInHomeDir", "on").putInt("prefUILayout", 1).commit();
        return (TeldeFenActivity) launch(new Intent(app, StartActivity.class).setAction(Intent.ACTION_MAIN));
    }

    Activity launch(Intent intent) {
        start(intent);
        settle();
        return current();
    }

    Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Runs the app until nothing new happens for 1.5 s, at most 20 s: no task of the app runs and
     * StartActivity has handed over.
     */
    void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                    || current() instanceof StartActivity;
            Intent next;
            while ((next = shadowOf(app).getNextStoppedService()) != null) {
                // A stopped service ends, as on Android; the next start creates a new one.
                if (serviceName.equals(next.getComponent()) && service != null) {
                    service.destroy();
                    service = null;
                    connected.clear();
                    busy = true;
                }
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                busy = true;
            }
            // A result goes to the activity in front when the request was made.
            Activity front = current();
            List<Intent> asked = new ArrayList<>();
            ShadowActivity.IntentForResult request;
            while (front != null && (request = shadowOf(front).getNextStartedActivityForResult()) != null) {
                asked.add(request.intent);
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Activity started = start(next);
                if (asked.contains(next) && started != null) {
                    callers.put(started, front);
                    requests.put(started, next);
                }
                busy = true;
            }
            if (service != null) {
                for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                    if (connected.add(connection)) {
                        connection.onServiceConnected(serviceName, service.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
                        busy = true;
                    }
                }
            }
            for (ActivityController<? extends Activity> controller : activities) {
                Activity activity = controller.get();
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    // An activity that finished in onCreate was never started.
                    (created.remove(activity) ? controller : controller.pause().stop()).destroy();
                    Activity caller = callers.get(activity);
                    if (caller != null && !caller.isDestroyed()) {
                        shadowOf(caller).receiveResult(requests.get(activity), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    busy = true;
                }
            }
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Activity start(Intent intent) {
        if (intent.getComponent() == null) {
            // For another app, such as the share sheet.
            outside.add(intent);
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            // An activity that finishes in onCreate goes no further, as on Android.
            if (controller.create().get().isFinishing()) {
                created.add(controller.get());
                return controller.get();
            }
            return controller.start().postCreate(null).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(FPService.class.getName())) {
            return;
        }
        if (service == null) {
            service = Robolectric.buildService(FPService.class, intent).create().startCommand(0, 1);
        } else {
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    /**
     * What the window shows: a dialog's title and text, or the texts of the current screen.
     */
    String screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                out.append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
                out.append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
            }
            texts(dialog.getWindow().getDecorView(), out);
            return out.toString();
        }
        Activity activity = current();
        if (activity != null) {
            texts(activity.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /**
     * Opens the quick actions of a row and taps the one with the given title.
     */
    void quickAction(String row, String action) {
        row(row).findViewById(R.id.iconCtrl).performClick();
        ViewGroup entries = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(action)) {
                entries.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("No action " + action);
    }

    /**
     * Chooses the folder in the open FileDialog.
     */
    void pickFolder(File folder) {
        FileDialog picker = (FileDialog) current();
        picker.open(folder);
        for (View button : picker.getWindow().getDecorView().getTouchables()) {
            if (button instanceof Button && ((Button) button).getText().toString().equals(picker.getString(R.string.fd_select))) {
                button.performClick();
            }
        }
        settle();
    }

    /**
     * The list row whose title is the given text.
     */
    static View row(String title) {
        for (int i = 0; i < TeldeFenActivity.trackList.getChildCount(); i++) {
            View row = TeldeFenActivity.trackList.getChildAt(i);
            TextView text = row.findViewById(R.id.text);
            // The playing folder's title has its track counter in front.
            if (text != null && (text.getText().toString().equals(title) || text.getText().toString().endsWith(" " + title))) {
                return row;
            }
        }
        throw new AssertionError("No row " + title + " in " + screenOf(TeldeFenActivity.trackList));
    }

    static String screenOf(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
