/*
 * Runs the main screen of a folder-based music player, where a RecyclerView shows the entries of
 * FPService.folderItems in the order kept in the static displayedPaths list. Taps on a row open
 * folders, tags and m3u playlists, or start, pause and restart playback through the service in
 * TeldeFen.service. Nearly all state lives in static fields of FPService, TeldeFen and this class,
 * so each loader task, broadcast receiver and handler first replaces folderItems and
 * displayedPaths together and then rebinds the list. ProgressHandler paints the active row's
 * position bar into one shared bitmap and keeps rescheduling itself while a track plays.
 * Activity-result launchers are registered in onCreate, and the floating where-was-I,
 * queue-counter and mini-player views are added straight to the WindowManager and removed again on
 * hide, stop or destroy.
 */
package com.teldefen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.folderplayerpro.direct.R;
import com.google.android.material.appbar.AppBarLayout;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScroller;

import cache.CacheCleaner;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import quickaction.ActionItem;
import quickaction.QuickAction;
import app.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

/**
 * Most fields are static so that the static nested handlers and AsyncTasks below, and code in
 * other classes, can reach the list, the progress bitmap and the dialog state without holding this
 * instance. Each new activity instance overwrites them in onCreate and in the TrackListAdapter
 * constructor, so values from an earlier instance do not survive a rebuild of the screen.
 */
@SuppressLint("WorldWriteableFiles")
public class TeldeFenActivity extends AppCompatActivity {

    /**
     * Counts files handed to the media scanner by deleteRecursively on API 30 and later.
     * collectDeletedUri compares it with the number of URIs collected so far, and the delete
     * request is launched on the callback that makes the two equal.
     */
    static int scanCount;
    /**
     * Recreated by every TrackListAdapter constructor. Each message carries the bar width in
     * pixels as its what value, and handleMessage replaces that value with the real bitmap width
     * before drawing.
     */
    static ProgressHandler progressHandler;
    /**
     * When set, the next ProgressHandler pass clears focus from the list and schedules a scroll to
     * the active track instead of invalidating the active row, then resets the flag to false.
     */
    static boolean showModeToast;
    /**
     * Draws into TeldeFen.progressBitmap. Every place that replaces the bitmap sets this to null,
     * and ProgressHandler then builds a new canvas, so drawing never goes to a bitmap that is no
     * longer shown.
     */
    static Canvas progressCanvas;
    /**
     * Display density, filled in by the adapter constructor. It converts dp sizes to pixels here,
     * for example the 36 dp margin subtracted from the screen width to get the width of the
     * progress bar.
     */
    static float density = 1.0f;
    /**
     * Created lazily by ProgressHandler on its first pass and reused for every later redraw of the
     * bar.
     */
    static Paint progressPaint;
    /**
     * Static so the static tasks and handlers can scroll, refresh and read rows of the list
     * without a reference to the activity.
     */
    static FastScrollRecyclerView trackList;
    /**
     * When true, bindTrack only starts a HeightAnimation on the active row, and the startsong
     * receiver and the seek touch listener skip their full list rebind.
     */
    static boolean animateCurrentTrack;
    static int lastIndex = -1;
    /**
     * Set by exitApp. While it is true, onStop detaches the floating views, onDestroy releases,
     * unbinds and stops the service, and forceKillService ends the process on API 27 to 29.
     */
    static boolean terminateApp;
    /**
     * True while the contents of a tag are listed. handleBackNavigation then reloads the home
     * directory rather than the parent of the current path.
     */
    static boolean inHomeDir;
    /**
     * Database id of the tag being listed, set by folderClick when a tag row is opened and by
     * songFinderClick when the playing path is a tag.
     */
    static long currentTagId;
    /**
     * Whether the mini-player overlay should be on screen. onResume shows or hides the overlay
     * from this flag, and the show and hide methods keep it in step.
     */
    static boolean batchDeleteVisible;
    /**
     * False from onPause until the next onResume. ProgressHandler drops every message while it is
     * false, and since the handler only reschedules from inside handleMessage, its redraw loop
     * ends.
     */
    static boolean resumed = true;
    /**
     * One progress dialog shared by the loaders. Each loader dismisses it and sets it to null in
     * onPostExecute, so a show posted 2 seconds after the tap finds null and does nothing if
     * loading finished first.
     */
    static ProgressDialog loadingDialog;
    /**
     * Public and static so code outside this class can launch a system delete confirmation; the
     * answer arrives in onFileDeleteResult.
     */
    public static ActivityResultLauncher<IntentSenderRequest> fileDeleteLauncher;
    /**
     * Keys of FPService.folderItems in list order: row i shows
     * folderItems.get(displayedPaths.get(i)). It is rebuilt from the key set each time folderItems
     * is replaced, and the adapter reads it on every bind.
     */
    static ArrayList displayedPaths = new ArrayList<>();

    // UI Icons
    Bitmap folderIcon;
    /**
     * These bitmaps are decoded once per adapter in the TrackListAdapter constructor through
     * DrawableLayoutMapper. bindTrack and updateMiniPlayer choose among them by row type, shortcut
     * flag and playback state.
     */
    Bitmap folderShortcutIcon;
    Bitmap folderCurrentIcon;
    Bitmap folderCurrentShortcutIcon;
    Bitmap playIcon;
    Bitmap playCurrentIcon;
    Bitmap pauseGlowIcon;
    Bitmap tagIcon;
    Bitmap quickActionIcon;
    Bitmap quickActionCurrentIcon;
    Bitmap folderPauseIcon;
    Bitmap folderPauseShortcutIcon;
    Bitmap tagPauseIcon;
    Bitmap leftIcon;
    Bitmap rightIcon;

    // Activity result launchers
    ActivityResultLauncher<Intent> exportLauncher;
    /**
     * All launchers are registered in onCreate; each one hands its result to the matching
     * on…Result method below.
     */
    ActivityResultLauncher<Intent> addFolderLauncher;
    ActivityResultLauncher<Intent> moveLauncher;
    ActivityResultLauncher<Intent> copyLauncher;
    ActivityResultLauncher<Intent> treeLauncher;
    ActivityResultLauncher<IntentSenderRequest> batchDeleteLauncher;
    ActivityResultLauncher<IntentSenderRequest> folderDeleteLauncher;
    ActivityResultLauncher<Intent> importLauncher;

    /**
     * Path line above the list, written by updatePathInfo. trackClick and bindTrack compare its
     * text with FPService.playingInPath, which is how a tag view, shown as "#name", is recognised
     * as the playing one.
     */
    TextView pathInfo;

    // Receivers (Lifecycle Management)
    FPServiceReceiver serviceReceiver;
    /**
     * Registered in onResume for power connected and disconnected events, and unregistered in the
     * next onResume and in onDestroy.
     */
    PowerConnectionReceiver powerReceiver;

    /**
     * Assigned in onCreate only on the branch where the service exists; every add and remove of
     * the floating views goes through it.
     */
    private WindowManager windowManager;
    /**
     * Floating button that appears while a folder other than the playing one is listed; its click
     * runs the adapter's songFinderClick.
     */
    private Button whereWasIButton;
    /**
     * Floating counter of queued items. A tap opens QueueActivity, and the data observer set up in
     * onCreate updates its text.
     */
    private Button queueCountButton;
    /**
     * Mini-player overlay inflated from play_delete_toggle. It is added to and removed from the
     * WindowManager by showBatchDeleteView and hideBatchDeleteView.
     */
    public LinearLayout batchDeleteView;

    final boolean isRestarting = false;
    int requestedOrientation = 0;  // Font size offset, raised in landscape
    /**
     * Read by onStart, which starts and binds the service only while this is false.
     */
    boolean serviceBound = false;
    boolean permissionRequested = false;
    /**
     * Keeps the update dialog to at most one appearance per activity instance.
     */
    boolean whatsNewShown = false;
    boolean manualNavigation = true;

    /**
     * The binder passed in is not stored, because the service is reached through TeldeFen.service.
     * This connection only records whether the bind succeeded, for onStart, and onDestroy unbinds
     * it on a real exit.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TeldeFen.log("Service Connected (FPA)");
            android.util.Log.d("TeldeFen", "FPA: onServiceConnected. mBound=" + serviceBound);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Scrolls the RecyclerView to the specified position.
     *
     * @param index Position to scroll to
     */
    private static void scrollToIndexAfterLayout(int index, DisplayMetrics metrics) {
        // Delegates without change. handleIntentUpdate posts this call 500 ms after loading a
        // folder, so it runs after the list has bound the new entries.
        scrollToPosition(index, metrics);
    }

    /**
     * Handles batch delete Play button clicks.
     */
    private static void onBatchDeleteClick(View view) {
        // The mini-player play icon toggles playback. A playing player is stopped and the service
        // is told, otherwise the service plays FPService.currentItem again.
        if (FPService.mediaPlayer == null) {
            return;
        }
        if (FPService.mediaPlayer.playing) {
            TeldeFen.log("stopping for batchdelete");
            FPService.mediaPlayer.stop(true);
            TeldeFen.service.notifyStopped(true);
        } else {
            TeldeFen.service.playSong(FPService.currentItem);
        }
    }

    /**
     * Handles batch delete Cancel button clicks.
     */
    private void onBatchDeleteCancel(View view) {
        batchDeleteVisible = false;
        batchDeleteView.setVisibility(View.INVISIBLE);
        // MediaStore.createDeleteRequest exists only from API 30, so on older systems cancel just
        // hides the overlay.
        if (Build.VERSION.SDK_INT >= 30) {
            // URIs gathered by collectDeletedUri are handed to the system confirmation here;
            // onBatchDeleteResult receives the answer and drops the list.
            if (FPService.mediaScanUris != null && FPService.mediaScanUris.size() > 0) {
                PendingIntent pi = MediaStore.createDeleteRequest(getApplicationContext().getContentResolver(), FPService.mediaScanUris);
                IntentSenderRequest request = new IntentSenderRequest.Builder(pi).build();
                batchDeleteLauncher.launch(request);
            }
        }
    }

    /**
     * Handles "What's New" dialog acknowledgments.
     *
     * @param dialog Dialog instance
     * @param which  Button ID
     */
    private static void acknowledgeUpdate(DialogInterface dialog, int which) {
        // Stores the running version as the acknowledged one. checkWhatsNew compares versionName
        // with ackVersionName, so the dialog stays away until the version name changes again, and
        // saveState writes the value out.
        TeldeFen.ackVersion = TeldeFen.packageInfo.versionCode;
        TeldeFen.ackVersionName = TeldeFen.packageInfo.versionName;
        TeldeFen.service.saveState();
    }

    /**
     * Toggles shuffle mode and updates the track list.
     */
    private void toggleShuffle() {
        // TeldeFen.isShuffle still holds the mode before the toggle here. It is flipped only
        // after the playlist is rebuilt, so every check in this method refers to the old mode.
        // A copy is shuffled, so playlistFiles keeps the tree order for switching back.
        Vector tmpFiles = FPService.getPlaylistFiles() == null ? null : new Vector(FPService.getPlaylistFiles());
        // Old mode was shuffled, so the copy of the tree-order list is used as the new order. When
        // no such list exists, the recursive playlist is sorted instead. activeItems goes back to
        // a copy of the folder listing.
        if (TeldeFen.isShuffle) {
            // Switch to sequential mode
            if (tmpFiles == null) {
                tmpFiles = FPService.getRecursivePlaylist();
                Collections.sort(tmpFiles);
            }
            // The clone keeps later reshuffles of activeItems out of the map the list is showing.
            FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
            if (TeldeFen.animEnabled) {
                Toast.makeText(getApplicationContext(), R.string.popup_shuffleoff, Toast.LENGTH_SHORT).show();
            }
        } else if (FPService.activeItems.get(FPService.activeItemPath) != null) {
            // Switch to shuffled mode
            if (FPService.activeItems.get(FPService.activeItemPath).isDirectory() && tmpFiles != null) {
                Collections.shuffle(tmpFiles);
            }
            FPService.activeItems = TeldeFen.shuffleKeepingFirst(FPService.activeItems, FPService.activeItemPath);
            if (TeldeFen.animEnabled) {
                Toast.makeText(getApplicationContext(), R.string.popup_shuffleon, Toast.LENGTH_SHORT).show();
            }
        }

        // Update current track index in new playlist
        if (FPService.currentItem != null && tmpFiles != null && FPService.activeItems.get(FPService.activeItemPath) != null
                && FPService.activeItems.get(FPService.activeItemPath).isDirectory()) {
            // Finds the current track in the new order. Switching on with tmpFiles shuffled to [c,
            // a, b] and current a at index 1: a and c swap to [a, c, b] and activeItemInFolder
            // becomes 0, so the shuffled run starts with the playing track. Switching off, the
            // index is simply the track's place in tree order.
            for (int i1 = 0; i1 < tmpFiles.size(); i1++) {
                if (((String) tmpFiles.elementAt(i1)).equals(FPService.currentItem.path)) {
                    // currentItem is rebuilt as a fresh FileItem from the matched path.
                    FPService.currentItem = new FileItem((String) tmpFiles.elementAt(i1), TeldeFen.tagsEnabled);
                    // Shuffle is being switched on.
                    if (!TeldeFen.isShuffle) {
                        // Move current track to front for shuffled playback
                        String tmpStr = (String) tmpFiles.elementAt(i1);
                        tmpFiles.set(i1, (String) tmpFiles.elementAt(0));
                        tmpFiles.set(0, tmpStr);
                        FPService.activeItemInFolder = 0;
                    } else {
                        FPService.activeItemInFolder = i1;
                    }
                }
            }
        }
        // The new order becomes the service playlist before the flag is flipped, because every
        // check above had to see the old mode.
        FPService.setRecursivePlaylist(tmpFiles);
        TeldeFen.isShuffle = !TeldeFen.isShuffle;
        // Cleared so the menu rebuild the caller asks for next shows no repeat-mode toast; the
        // shuffle toast was already shown above.
        TeldeFen.animEnabled = false;
        refreshList();
        // The media session's playback state is refreshed after the mode change.
        if (FPService.mediaSessionCallback != null) {
            FPService.mediaSessionCallback.updatePlaybackState(null);
        }
    }

    /**
     * Navigates back to the parent folder or exits if at root.
     *
     * @param forceExit If true, exits the app regardless of depth
     */
    private void handleBackNavigation(boolean forceExit) {
        // A warning view that is still visible is hidden first. If the view cannot be found, the
        // exception is logged and navigation goes on.
        try {
            TextView warning = (TextView) TeldeFen.getActivity().findViewById(R.id.warning);
            if (warning.getVisibility() != View.GONE) {
                warning.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        manualNavigation = false;
        // Expand app bar
        AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
        // The app bar is expanded so the path line is visible after the folder changes.
        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(true);
        }
        TeldeFen application = (TeldeFen) getApplication();
        // Clears the highlight set by handleIntentUpdate, since bindTrack only colours the row at
        // selectedIndex when it is 0 or more.
        TeldeFen.service.selectedIndex = -1;
        File ourCurrentFolder = new File(FPService.rootPath);

        // Cases in order: a forced exit finishes; at "/" outside a tag the task moves to the
        // background; a path containing the package name finishes after cleanup; anything else
        // moves up one level.
        if (forceExit) {
            TeldeFen.log("Back Button: finish FPA");
            finish();
        } else if (FPService.rootPath.equals("/") && !inHomeDir) {
            moveTaskToBack(true);
        } else if (ourCurrentFolder.getPath().contains(getPackageName())) {
            CacheCleaner.clean(getCacheDir());
            if (FPService.mediaPlayer.playing) FPService.mediaPlayer.stop(false);
            TeldeFen.log("back button 2: finish FPA");
            finish();
        } else {
            // Navigate to parent folder
            try {
                // Moving up needs an existing parent directory. At a top-level path whose parent
                // is missing or not a directory, the listing stays as it was, but the rest of this
                // branch still runs.
                if (!inHomeDir && (ourCurrentFolder.getParentFile() != null) && (ourCurrentFolder.getParentFile().isDirectory())) {
                    FPService.rootPath = ourCurrentFolder.getParent();
                    FPService.folderItems = TeldeFen.getFilesInDirectory(application, FPService.rootPath, TeldeFen.tagsEnabled, 15);
                    // displayedPaths is rebuilt right after folderItems changes, because bindTrack
                    // looks rows up through it.
                    displayedPaths = new ArrayList(FPService.folderItems.keySet());
                    updatePathInfo(FPService.rootPath, pathInfo);
                }
                // Inside a tag, back returns to the home directory listing that holds the tag
                // rows.
                if (inHomeDir) {
                    FPService.rootPath = AppPreferences.getString("prefHomeDir");
                    FPService.folderItems = TeldeFen.getFilesInDirectory(application, AppPreferences.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
                    displayedPaths = new ArrayList(FPService.folderItems.keySet());
                    updatePathInfo(AppPreferences.getString("prefHomeDir"), pathInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Show "Back to [Track/Folder]" button
            if (!FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() > 0) {
                whereWasIButton.setVisibility(View.VISIBLE);
            } else {
                whereWasIButton.setVisibility(View.INVISIBLE);
            }
            hideBatchDeleteView();
            refreshList();
            android.util.Log.d("TeldeFen", "notifyDataSetChanged, pressback");
            // listStateByPath holds the scroll state that folderClick saved when this folder was
            // left, so the list returns to the rows that were visible before.
            if (application.listStateByPath.get(FPService.rootPath) != null) {
                trackList.getLayoutManager().onRestoreInstanceState(application.listStateByPath.get(FPService.rootPath));
            }
        }
    }

    /**
     * Scrolls the RecyclerView to the specified position.
     *
     * @param index Position to scroll to
     */
    private static void scrollToPosition(int index, DisplayMetrics metrics) {
        // The offset puts the target row near mid-screen: on a 1920 px tall display with a
        // dimensionRow of 150, the row's top lands at 960 − 300 = 660 px below the top of the
        // list.
        RecyclerView.LayoutManager layoutManager = trackList.getLayoutManager();
        // requireNonNull stops early with an exception if the list has no layout manager; the cast
        // relies on the LinearLayoutManager set in onCreate.
        Objects.requireNonNull(layoutManager);
        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(index, ((metrics.heightPixels / 2) - (TeldeFen.dimensionRow * 2)));
    }

    // Initializes batch delete dialog with event listeners
    private void setupBatchDeleteView(TrackListAdapter adapter) {
        // Inflated without a parent; showBatchDeleteView later adds it to the WindowManager as its
        // own window.
        batchDeleteView = (LinearLayout) View.inflate(this, R.layout.play_delete_toggle, null);
        batchDeleteView.findViewById(R.id.icon).setOnClickListener(view -> onBatchDeleteClick(view));
        // The skip-forward listeners come from the adapter, so the mini-player button behaves like
        // the one in the active row, including the prefSkipByDefault swap.
        batchDeleteView.findViewById(R.id.iconFF).setOnClickListener(adapter.skipForwardClick);
        batchDeleteView.findViewById(R.id.iconFF).setOnLongClickListener(adapter.skipForwardLongClick);
        batchDeleteView.findViewById(R.id.batch_delete_cancel_btn).setOnClickListener(view -> onBatchDeleteCancel(view));

        TeldeFen.log("mBatchDeleteDialog.setVisibility(View.VISIBLE);");
    }

    /**
     * Displays the batch delete dialog.
     */
    final void showBatchDeleteView() {
        // Called before setupBatchDeleteView has run, the view is null and nothing happens.
        if (batchDeleteView == null) {
            return;
        }
        batchDeleteVisible = true;
        batchDeleteView.setVisibility(View.VISIBLE);
        // A TYPE_APPLICATION window above the activity; FLAG_NOT_FOCUSABLE leaves key input with
        // the activity.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGB_888);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.verticalMargin = 0.1f; // 10% from top
        // addView throws when the view is already attached, for example on a second show without a
        // hide in between; the exception is only logged.
        try {
            windowManager.addView(batchDeleteView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the path info text view with the given path.
     *
     * @param pathInfo Path to display
     * @param textView TextView to update
     */
    static void updatePathInfo(String pathInfo, TextView textView) {
        // A null text view returns at once, so callers may pass a path line that does not exist
        // yet.
        if (textView == null) {
            return;
        }
        // Show app version at root, else show current path
        if (pathInfo.equals("/")) {
            textView.setText(String.format("/ Folder Player %s.%s %s %s", TeldeFen.packageInfo.versionName, TeldeFen.packageInfo.versionCode, " Pro", " Direct"));
        } else {
            textView.setText(pathInfo);
        }
    }

    // Hides batch delete dialog
    private void hideBatchDeleteView() {
        if (batchDeleteView == null) {
            return;
        }
        batchDeleteVisible = false;
        batchDeleteView.setVisibility(View.INVISIBLE);
        try {
            // Only an attached view is removed, since removeView on a view that is not in the
            // window manager throws. This lets onCreate and onResume call it whether or not the
            // overlay is showing.
            if (batchDeleteView.isAttachedToWindow()) {
                windowManager.removeView(batchDeleteView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TeldeFen.log("mBatchDeleteDialog.setVisibility(View.INVISIBLE);");
    }

    // Collects URIs for deleted files during media scan
    private void collectDeletedUri(ProgressDialog pdialog, String path, Uri uri) {
        // The list is created on first use and grows by one URI per scan callback, whatever order
        // the callbacks arrive in.
        if (FPService.mediaScanUris == null) {
            FPService.mediaScanUris = new ArrayList<Uri>();
        }
        FPService.mediaScanUris.add(uri);
        // When as many URIs as scanCount have arrived, for example the third of three scanned
        // files, the progress dialog is closed and one system delete request for all of them is
        // launched.
        if (scanCount == FPService.mediaScanUris.size()) {
            if (pdialog != null) {
                try {
                    pdialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The answer goes to onFolderDeleteResult, which removes leftovers and clears the URI
            // list.
            PendingIntent pi = MediaStore.createDeleteRequest(getApplicationContext().getContentResolver(), FPService.mediaScanUris);
            IntentSenderRequest sender = new IntentSenderRequest.Builder(pi).build();
            folderDeleteLauncher.launch(sender);
        }
    }

    // Processes export tags result
    private void onExportTagsResult(ActivityResult result) {
        // Writes one line per tag name followed by one line per file path of that tag, for example
        // "Live", "/music/a.mp3", "/music/b.mp3", then the next tag name.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri filepath = result.getData().getData();
            try {
                // Mode "w" opens the chosen document for writing; nothing is written if the
                // provider returns no descriptor.
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(filepath, "w");
                if (pfd != null) {
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    TagRepository tagRepository = new TagRepository(getBaseContext());
                    SparseArray taglist = tagRepository.getTags();
                    // keyAt gives the tag id used to fetch its files and valueAt the name written
                    // on the tag's own line.
                    for (int ik = 0; ik < taglist.size(); ik++) {
                        fileOutputStream.write(((String) taglist.valueAt(ik) + "\n").getBytes());
                        ArrayList filenames = tagRepository.getFilesForTag((long) taglist.keyAt(ik));
                        for (int j1 = 0; j1 < filenames.size(); j1++) {
                            fileOutputStream.write((((File) filenames.get(j1)).toString() + "\n").getBytes());
                        }
                    }
                    fileOutputStream.close();
                    pfd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Processes batch delete result
    private void onBatchDeleteResult(ActivityResult result) {
        // On confirmation the overlay is hidden. Either way the pending URIs are dropped, so the
        // next delete starts with an empty list.
        if (result.getResultCode() == Activity.RESULT_OK) {
            hideBatchDeleteView();
        } else {
            Toast.makeText(this, "File NOT deleted", Toast.LENGTH_SHORT).show();
        }
        FPService.mediaScanUris = null;
    }

    // Processes folder delete result; a folder that is still there is marked as hidden
    private void onFolderDeleteResult(final ActivityResult result) {
        // After the user confirms, deleteRecursively walks the tree again to remove what is left.
        // A folder that still exists is added to deletedDirs and saveState persists that list.
        if (result.getResultCode() == Activity.RESULT_OK) {
            deleteRecursively(TeldeFen.actionFile, null);
            if (TeldeFen.actionFile.exists()) {
                FPService.deletedDirs.add(TeldeFen.actionFile.getPath());
                Toast.makeText(getApplicationContext(), "Cant delete empty folder. Marking as hidden", Toast.LENGTH_SHORT).show();
                if (TeldeFen.service != null) {
                    TeldeFen.service.saveState();
                }
            }
            // The refresh broadcast reaches FPServiceReceiver, which reads the current folder
            // again and rebinds the list.
            sendBroadcast(new Intent(TeldeFen.packageInfo.packageName + ".refresh"));
        } else {
            Toast.makeText(this, "Folder NOT deleted", Toast.LENGTH_SHORT).show();
        }
        FPService.mediaScanUris = null;
    }

    // Processes delete file result
    private void onFileDeleteResult(ActivityResult result) {
        // TeldeFen.actionFile is the file the delete was launched for; it is taken out of the
        // playlist before the list is rebound.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (TeldeFen.actionFile != null) {
                TeldeFen.service.removeFromPlaylist(TeldeFen.actionFile);
            }
            refreshList();
        } else {
            Toast.makeText(this, "File NOT deleted", Toast.LENGTH_SHORT).show();
        }
    }

    // Processes add folder result and updates shortcuts
    private void onAddFolderResult(ActivityResult result) {
        // FileDialog returns the chosen folder in the RESULT_PATH extra. The new shortcut is
        // flagged isSelected, which makes bindTrack draw shortcut folder icons for it.
        if (result.getResultCode() == Activity.RESULT_OK) {
            String resultPath = result.getData().getStringExtra("RESULT_PATH");

            if (FPService.dirShortcuts == null) {
                FPService.dirShortcuts = new Vector<FileItem>();
            }
            FileItem item = new FileItem(resultPath, TeldeFen.tagsEnabled);
            item.isSelected = true;
            FPService.dirShortcuts.add(item);
            try {
                // The home listing is loaded again so the new shortcut shows up; a failure only
                // logs, and the shortcuts are saved either way.
                FPService.folderItems = TeldeFen.getFilesInDirectory(getApplicationContext(), AppPreferences.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
                displayedPaths = new ArrayList(FPService.folderItems.keySet());
            } catch (Exception e) {
                e.printStackTrace();
            }
            FPService.saveDirShortcuts(getApplicationContext());
            refreshList();
        }
    }

    // Processes import tags result
    private void onImportTagsResult(ActivityResult result) {
        // The descriptor opened here is only closed again afterwards; the tags themselves are read
        // from a separate input stream on the same URI.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri filepath = result.getData().getData();
            try {
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(filepath, "r");
                TagRepository tagRepository = new TagRepository(this);
                tagRepository.importTags(getContentResolver().openInputStream(filepath));
                pfd.close();
                // The home listing is loaded again so imported tags can show up as rows.
                FPService.folderItems = TeldeFen.getFilesInDirectory(getBaseContext(), AppPreferences.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
                displayedPaths = new ArrayList(FPService.folderItems.keySet());
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshList();
        }
    }

    // Processes move result and updates playback if needed
    private void onMoveResult(ActivityResult result) {
        // When the source file no longer exists, nothing is moved and the list is not refreshed.
        if (result.getResultCode() == Activity.RESULT_OK) {
            String resultPath = result.getData().getStringExtra("RESULT_PATH");
            if (!TeldeFen.actionFile.exists()) {
                return;
            }
            // Update playback if moved track is current
            if (FPService.activeItemPath.length() > 0 && FPService.folderItems != null && FPService.folderItems.get(FPService.activeItemPath) != null && FPService.folderItems.get(FPService.activeItemPath).getPath().equals(TeldeFen.actionFile.getPath())) {
                if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
                    TeldeFen.progressBitmap = null;
                    progressCanvas = null;
                    try {
                        if (FPService.currentItem == null) {
                            FPService.mediaPlayer.stop(false);
                            FPService.songPosition = 0;
                            TeldeFen.log("songpos reset 1");
                            // playSong is called with the next item before activeItemPath moves to
                            // it.
                            TeldeFen.service.playSong(FPService.activeItems.get(TeldeFen.getNextKey(FPService.activeItemPath, FPService.activeItems)));
                            FPService.activeItemPath = TeldeFen.getNextKey(FPService.activeItemPath, FPService.activeItems);
                            TeldeFen.log("activeItemPath set to (1) " + FPService.activeItemPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The saved position is reset in every case where the moved file was active.
                FPService.songPosition = 0;
                TeldeFen.log("songpos reset 2");
            }
            try {
                // The target is the chosen folder plus the file name, for example "/music/new" +
                // "/" + "a.mp3".
                String targetPath = resultPath + "/" + TeldeFen.actionFile.getName();
                TeldeFen.log("moving to: " + targetPath + " from: " + TeldeFen.actionFile);
                try {
                    if (!StorageUtils.moveFile(TeldeFen.actionFile, new File(targetPath), getApplicationContext())) {
                        TeldeFen.log("Move Failed");
                    } else {
                        // The file leaves the playlist only after StorageUtils reports a
                        // successful move.
                        TeldeFen.service.removeFromPlaylist(TeldeFen.actionFile);
                    }
                } catch (Exception e) {
                    // An exception inside the move returns before refreshList, so the list keeps
                    // its old rows.
                    TeldeFen.log(e.getMessage());
                    return;
                }
                FPService.lastMovedFileDir = resultPath;
            } catch (Exception e) {
                android.util.Log.d("TeldeFen", e.getMessage());
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
            refreshList();
            android.util.Log.d("TeldeFen", "notifyDataSetChanged, onActivityResult");
        }
    }

    // Processes copy result
    private void onCopyResult(ActivityResult result) {
        // Same steps as onMoveResult, but the playlist is left alone and the list is not
        // refreshed.
        if (result.getResultCode() == Activity.RESULT_OK) {
            String resultPath = result.getData().getStringExtra("RESULT_PATH");
            if (!TeldeFen.actionFile.exists()) {
                return;
            }
            try {
                String targetPath = resultPath + "/" + TeldeFen.actionFile.getName();
                TeldeFen.log("copying to: " + targetPath + " from: " + TeldeFen.actionFile);
                try {
                    // A false result is only logged; lastMovedFileDir is still updated.
                    if (!StorageUtils.copyFile(TeldeFen.actionFile, new File(targetPath), getApplicationContext())) {
                        TeldeFen.log("Copying Failed");
                    }
                } catch (Exception e) {
                    TeldeFen.log(e.getMessage());
                    return;
                }
                FPService.lastMovedFileDir = resultPath;
            } catch (Exception e) {
                android.util.Log.d("TeldeFen", e.getMessage());
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Handles tree URI permission result and persists it
    private void onTreeUriPermissionResult(ActivityResult result) {
        // takePersistableUriPermission keeps read and write access to the chosen tree across
        // restarts. The URI is saved in prefExtCardPermSetFor, which onCreate checks before asking
        // again.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultData = result.getData();
            try {
                Uri treeUri = resultData.getData();
                TeldeFen.log("Receiving Permission confirmation for " + DocumentFile.fromTreeUri(this, treeUri).getName());
                grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                AppPreferences.setString("prefExtCardPermSetFor", treeUri.toString());
                FPService.savePreferences(this);
            } catch (Exception e) {
                // Any failure, for example a URI that is not a document tree, is shown to the user
                // as a long toast with the exception message.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Prompts user for permission to access external SD card.
     *
     * @param dialog Dialog instance
     * @param which  Button ID
     */
    private void openExternalCardPicker(DialogInterface dialog, int which) {
        TeldeFen.log("Attempt to locate External Card");
        // Opens the system folder picker; the answer comes back in onTreeUriPermissionResult.
        treeLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Handles touch events to record debounce time
     */
    private static boolean recordTouchTime(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the list still scrolls and rows still
        // get their clicks.
        TeldeFen.lastTouchTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Scrolls to the current track if it's in the playing folder.
     */
    private void scrollToCurrentTrack() {
        // Only acts when the listed folder is the playing one and a track is active. Any
        // exception, for example from the layout manager, is logged.
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() > 0) {
                scrollToPosition(displayedPaths.indexOf(FPService.activeItemPath), metrics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPermissionWarningOk(DialogInterface dialog, int which) {
        // The warning dialog's button leads into the full permission request.
        processingAllPermissions();
    }

    private static void forceKillService() {
        // Only after exitApp has set terminateApp, and only on API 27 to 29, is the whole process
        // killed. onDestroy posts this one second after super.onDestroy.
        if (TeldeFenActivity.terminateApp && (Build.VERSION.SDK_INT <= 29 && Build.VERSION.SDK_INT >= 27)) {
            TeldeFen.log("onDestroy: force killing the service");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void launchImportTagsPicker(DialogInterface dialogInterface, int i) {
        // Offers any file type. EXTRA_INITIAL_URI is added only from API 26, and the picked file
        // goes to onImportTagsResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        if (Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Downloads"));
        }
        importLauncher.launch(intent);
    }

    private void saveNewTag(EditText editText, TeldeFen application, DialogInterface dialog, int which) {
        // Saves the typed text as a new tag, then loads the home listing again so the tag can
        // appear as a row.
        Editable value = editText.getText();
        TagRepository tagRepository = new TagRepository(application);
        tagRepository.addTag(value.toString());
        try {
            FPService.folderItems = TeldeFen.getFilesInDirectory(application, AppPreferences.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
            displayedPaths = new ArrayList(FPService.folderItems.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshList();
        android.util.Log.d("TeldeFen", "notifyDataSetChanged, addTag");
    }

    private static void cancelDialogClick(DialogInterface dialog, int which) {
    }

    @AfterPermissionGranted(3)
    private void processingAllPermissions() {
        // The set grows with the API level: 3 entries below 31, BLUETOOTH_CONNECT added from 31,
        // and from 33 the three READ_MEDIA permissions instead of READ_EXTERNAL_STORAGE, 6 in all.
        String[] reqperm;
        if (Build.VERSION.SDK_INT >= 33) {
            reqperm = new String[6];
            reqperm[0] = Manifest.permission.READ_PHONE_STATE;
            reqperm[1] = Manifest.permission.READ_MEDIA_IMAGES;
            reqperm[2] = Manifest.permission.READ_MEDIA_AUDIO;
            reqperm[3] = Manifest.permission.READ_MEDIA_VIDEO;
            reqperm[4] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            reqperm[5] = Manifest.permission.BLUETOOTH_CONNECT;
        } else if (Build.VERSION.SDK_INT >= 31) {
            reqperm = new String[4];
            reqperm[0] = Manifest.permission.READ_PHONE_STATE;
            reqperm[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
            reqperm[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            reqperm[3] = Manifest.permission.BLUETOOTH_CONNECT;
        } else {
            reqperm = new String[3];
            reqperm[0] = Manifest.permission.READ_PHONE_STATE;
            reqperm[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
            reqperm[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        if (!EasyPermissions.hasPermissions(this, reqperm)) {
            // The request code equals the AfterPermissionGranted value on this method.
            EasyPermissions.requestPermissions(this,
                    "Need permissions to access files, Bluetooth, and pause during phone calls",
                    3, reqperm);
        }
    }

    /**
     * Tests for permission to access Bluetooth state and if not, asks the user for the permission.
     */
    @AfterPermissionGranted(1)
    private void processingBluetoothPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older systems return
        // here.
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }

        String[] btPermission = new String[1];
        btPermission[0] = Manifest.permission.BLUETOOTH_CONNECT;

        // Request code 1 matches @AfterPermissionGranted(1), so EasyPermissions calls this method
        // again once the permission is granted.
        if (!EasyPermissions.hasPermissions(this, btPermission)) {
            EasyPermissions.requestPermissions(this,
                    "Next screen: allow Bluetooth Events",
                    1, btPermission);
        }
    }

    /**
     * Tests for permission to access phone state and if not, asks the user for the permission.
     */
    @AfterPermissionGranted(2)
    private void processingPhonePermission() {
        String[] phonePermission = new String[1];
        phonePermission[0] = Manifest.permission.READ_PHONE_STATE;
        // Request code 2 matches the annotation on this method, so a grant brings the check back
        // here.
        if (!EasyPermissions.hasPermissions(this, phonePermission)) {
            EasyPermissions.requestPermissions(this,
                    "Next screen: allow autopause during phone calls",
                    2, phonePermission);
        }
    }

    private static void closeAboutDialog(DialogInterface dialog, int which) {
    }

    private void sendFeedbackEmail(View v) {
        // Builds a mailto URI whose subject carries versionName and versionCode. startActivity
        // throws when no app handles ACTION_VIEW for mailto.
        String email = "mailto:support@app.example?subject=" + String.format("TeldeFen Feedback: Ver:%s.%s", TeldeFen.packageInfo.versionName, TeldeFen.packageInfo.versionCode) + "Pro";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(email));
        startActivity(intent);
    }

    private static void closeBatteryDialog(DialogInterface dialog, int which) {
    }

    private void openBatterySettings(DialogInterface dialogInterface1, int i1) {
        // Opens the system list of apps exempt from battery optimization.
        startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    // Repeat mode dialog handler
    private void onRepeatDialogDismissed(DialogInterface dialog) {
        // The menu is rebuilt so onPrepareOptionsMenu picks the icon for the new playSequence;
        // animEnabled, set before the dialog opened, makes that pass show a toast.
        invalidateOptionsMenu();
    }

    private void onSortDialogDismissed(DialogInterface dialog) {
        invalidateOptionsMenu();
    }

    private static void dismissDialogDelayed(DialogInterface d) {
        // Runs on a worker thread, so the sleep does not block the UI while the chosen radio
        // button stays visible for 500 ms.
        try {
            Thread.sleep(500);
            d.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSleepTimerChosen(int[] sleepTimes, DialogInterface d, int which) {
        // which indexes both the names shown and the values array, so the two resource arrays have
        // to keep the same length and order. A value of 0 makes onPrepareOptionsMenu show the
        // sleep-off icon.
        AppPreferences.setInt("prefSleepTimer", sleepTimes[which]);
        TeldeFen.service.setSleepTimer(sleepTimes[which]);
        invalidateOptionsMenu();
        new Thread(() -> {
            dismissDialogDelayed(d);
        }).start();
    }

    private static void dismissSpeedDialogDelayed(DialogInterface d) {
        try {
            Thread.sleep(500);
            d.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSpeedChosen(int[] speedValues, DialogInterface d, int which) {
        // The value is a percentage: ProgressHandler and the seek listener multiply durations by
        // prefSpeed × 0.01, so 150 turns a 200 000 ms track into 300 000 ms on the bar.
        AppPreferences.setInt("prefSpeed", speedValues[which]);
        FPService.savePreferences(this);
        // A playing track is paused and started again right after the new speed is saved.
        if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
            FPService.mediaPlayer.pause(false);
            FPService.mediaPlayer.start();
        }
        new Thread(() -> {
            dismissSpeedDialogDelayed(d);
        }).start();
    }

    protected void handlePauseState() {
        // A call less than 1000 ms after the previous one does nothing, so onSaveInstanceState and
        // onStop, which both call this, run it once. Screen-on is released, and without a
        // recursive playlist the activity finishes.
        if (System.currentTimeMillis() - TeldeFen.lastPauseStateTime > 1000) {
            TeldeFen.lastPauseStateTime = System.currentTimeMillis();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (FPService.getRecursivePlaylist() == null) {
                TeldeFen.log("oPM: finishFPA");
                finish();
                return;
            }
            android.util.Log.d("TeldeFen", "FPA: onPauseMy");
        }
    }

    /**
     * Handles intent updates, such as new paths or playback triggers.
     */
    public void handleIntentUpdate() {
        // The folder and file to open come from the intent extras updatePath and updateFullPath,
        // unless TeldeFen.tempPath or TeldeFen.selectedPath still hold earlier values.
        Intent intent = getIntent();
        invalidateOptionsMenu();
        android.util.Log.d("TeldeFen", "FPA: New Intent");

        TeldeFen application = (TeldeFen) getApplication();

        if (TeldeFen.tempPath == null) {
            TeldeFen.tempPath = intent.getStringExtra("updatePath");
        }
        if (TeldeFen.selectedPath == null) {
            TeldeFen.selectedPath = intent.getStringExtra("updateFullPath");
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // An empty or missing path leaves the list unchanged; only the menu is invalidated.
        if (TeldeFen.tempPath != null && TeldeFen.tempPath.length() > 0) {
            try {
                int index = 0;
                // The tag flag passed to the loader is false while TeldeFen.updatePending is set.
                FPService.folderItems = TeldeFen.getFilesInDirectory(application, TeldeFen.tempPath, (!TeldeFen.updatePending && TeldeFen.tagsEnabled), 15);
                displayedPaths = new ArrayList(FPService.folderItems.keySet());
                // Finds the position of selectedPath among the loaded items; the third file gives
                // index 2, and no match leaves index 0.
                Iterator iter = FPService.folderItems.values().iterator();
                int counter = 0;
                while (iter.hasNext()) {
                    if (((FileItem) iter.next()).getPath().equals(TeldeFen.selectedPath)) {
                        index = counter;
                        break;
                    }
                    counter++;
                }
                // Delay slightly to ensure layout updates
                final int finalIndex = index;
                trackList.postDelayed(() -> {
                    scrollToIndexAfterLayout(finalIndex, metrics);
                }, 500);
                FPService.rootPath = TeldeFen.tempPath;
                // bindTrack colours the row whose position equals selectedIndex;
                // handleBackNavigation resets it to −1.
                TeldeFen.service.selectedIndex = index;
            } catch (Exception e) {
                e.printStackTrace();
            }
            android.util.Log.d("TeldeFen", "notifyDataSetChanged, onNewIntent");
        }
    }

    /**
     * Exits the app, cleaning up resources, notifications, and services.
     */
    public void exitApp() {
        // Each widget's play button is pointed at a broadcast to FPWidgetProvider41reg with the
        // START_FP_AND_PLAY action. FLAG_IMMUTABLE is added from API 23. If any widget object is
        // missing, the exception skips the rest of this block.
        try {
            Intent intent = new Intent(this.getBaseContext(), FPWidgetProvider41reg.class);
            intent.setAction("com.teldefen.widget.START_FP_AND_PLAY");
            PendingIntent v = PendingIntent.getBroadcast(this.getBaseContext(), 0, intent, (Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            FPService.widget41Views.setOnClickPendingIntent(R.id.play_button, v);
            FPService.widget51Views.setOnClickPendingIntent(R.id.play_button, v);
            FPService.widget51BckViews.setOnClickPendingIntent(R.id.play_button, v);
            FPService.widget31BckViews.setOnClickPendingIntent(R.id.play_button, v);
            FPService.appWidgetManager.updateAppWidget(FPService.widget41Component, FPService.widget41Views);
            FPService.appWidgetManager.updateAppWidget(FPService.widget51Component, FPService.widget51Views);
            FPService.appWidgetManager.updateAppWidget(FPService.widget51BckComponent, FPService.widget51BckViews);
            FPService.appWidgetManager.updateAppWidget(FPService.widget31BckComponent, FPService.widget31BckViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After release the player is set to null, so trackClick builds a new CrossfadePlayer on
        // the next tap.
        if (FPService.mediaPlayer != null) {
            if (FPService.mediaPlayer.playing) {
                TeldeFen.log("Stopping for shutdown");
                FPService.mediaPlayer.stop(true);
                TeldeFen.service.notifyStopped(true);
            }
            FPService.mediaPlayer.release();
            FPService.mediaPlayer = null;
        }
        TeldeFen.log("Unregistering Service Receiver ...");
        // Notification, service and task are shut down in that order. terminateApp is set last,
        // which is still in time because onStop and onDestroy run only after this method returns.
        FPService.notificationManager.stopNotification();
        TeldeFen.service.stopService(new Intent(this, FPService.class));
        TeldeFen.log("stopping Service");
        finishAndRemoveTask();
        TeldeFen.log("finish and remove");
        terminateApp = true;
    }

    /**
     * Refreshes the track list view.
     */
    public void refreshList() {
        // Rebinds every visible row. The adapter reads folderItems and displayedPaths at bind
        // time, so callers replace both before calling this.
        if (trackList.getAdapter() != null) {
            trackList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Updates screen lock state based on charging connection status
     */
    public void updateScreenLock() {
        try {
            // Check charging connection
            Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A missing sticky battery intent counts as 1, which equals BATTERY_PLUGGED_AC, so an
            // unknown state is handled as charging; a missing extra gives −1, not charging.
            int plugged = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 1;
            boolean isAC = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            boolean isUSB = plugged == BatteryManager.BATTERY_PLUGGED_USB;

            TeldeFen.updateKeepScreenOn(this, isAC || isUSB);

            // Check allow screen lock in apps preferences
            boolean lockOnAnyOption = AppPreferences.getString("prefKeepScreenUnlocked").equals("any");
            boolean lockOnWhenChargingOption = (isAC || isUSB) && AppPreferences.getString("prefKeepScreenUnlocked").equals("on");

            // Keep screen on while playing
            if ((lockOnAnyOption || lockOnWhenChargingOption) && (FPService.mediaPlayer != null && FPService.mediaPlayer.playing)) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // On battery with "any", the user is warned that the screen will not lock while
                // playing.
                if (lockOnAnyOption && !isAC && !isUSB) {
                    Toast.makeText(this, "Warning: screen Lock disabled on battery", Toast.LENGTH_SHORT).show();
                }
            } else {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes a file or folder tree; on Android 11+ files are collected through the media scanner
     * for a system delete request.
     */
    boolean deleteRecursively(File fileOrDirectory, ProgressDialog pdialog) {
        // Children are handled before the directory itself, since File.delete fails on a directory
        // that still has entries.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child, pdialog);
                }
            }
        } else {
            // From API 30 each file is also scanned; its content URI goes to collectDeletedUri,
            // and scanCount counts the scans started so the collector can tell when all have
            // answered.
            if (Build.VERSION.SDK_INT >= 30) {
                scanCount++;
                MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{fileOrDirectory.getAbsolutePath()}, null, (path, uri) -> collectDeletedUri(pdialog, path, uri));
            }
        }
        // True when delete succeeded or the path is not a directory afterwards. A plain file
        // therefore yields true even when it could not be deleted; only a directory that is still
        // there yields false.
        return fileOrDirectory.delete() || !fileOrDirectory.isDirectory();
    }

    /**
     * Checks for app updates and shows a "What's New" dialog if applicable.
     */
    public void checkWhatsNew() {
        // On the first run, ackVersion 0, the current version is acknowledged at once, so a fresh
        // install never shows the update dialog.
        if (TeldeFen.ackVersion == 0 && TeldeFen.packageInfo != null) {
            TeldeFen.ackVersion = TeldeFen.packageInfo.versionCode;
            TeldeFen.ackVersionName = TeldeFen.packageInfo.versionName;
            if (TeldeFen.service != null) {
                TeldeFen.service.saveCoreState();
            }
        }
        // Version names are compared, not codes, and the dialog appears only when the whatsnew
        // string is not empty.
        if (!whatsNewShown && TeldeFen.packageInfo != null && !TeldeFen.packageInfo.versionName.equals(TeldeFen.ackVersionName)) {
            if (getResources().getString(R.string.whatsnew).length() > 0) {
                whatsNewShown = true;
                AlertDialog.Builder whatsNewBuilder = new AlertDialog.Builder(this);
                whatsNewBuilder.setPositiveButton("OK", (dialogInterface, i1) -> acknowledgeUpdate(dialogInterface, i1));
                whatsNewBuilder.setTitle("Folder Player was updated");
                AlertDialog dialog = whatsNewBuilder.create();
                View view = dialog.getLayoutInflater().inflate(R.layout.whatsnew, null);
                ((TextView) view.findViewById(R.id.wn_message)).setText(Html.fromHtml(getResources().getString(R.string.whatsnew)));
                whatsNewBuilder.setView(view);

                // Right after show, the link movement method makes links in the HTML message
                // tappable.
                whatsNewBuilder.show();
                ((TextView) view.findViewById(R.id.wn_message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    void updateMiniPlayer() {
        // Returns until the overlay exists and something is current.
        if (batchDeleteView == null || FPService.currentItem == null) {
            return;
        }

        ((TextView) batchDeleteView.findViewById(R.id.text)).setText(FPService.currentItem.getArtist());
        // Update the play button
        if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
            ((ImageView) batchDeleteView.findViewById(R.id.icon)).setImageBitmap(pauseGlowIcon);
        } else {
            ((ImageView) batchDeleteView.findViewById(R.id.icon)).setImageBitmap(playIcon);
        }

        // The counter is 1-based: activeItemInFolder 4 in a 12-entry recursive playlist reads
        // "(5/12) ".
        String title = "(" + (FPService.activeItemInFolder + 1) + "/" + FPService.getRecursivePlaylist().size() + ") ";
        ((TextView) batchDeleteView.findViewById(R.id.foldercounter)).setText(title);
        // The main text ends up showing activeItemPath, replacing the artist set at the top of the
        // method.
        title = FPService.activeItemPath;
        ((TextView) batchDeleteView.findViewById(R.id.text)).setText(title);
        String folderName = (FPService.currentItem != null) ? FPService.currentItem.getTitle() : "";
        String trackName = (FPService.currentItem != null) ? FPService.currentItem.getArtist() : "";
        // The subtitle joins artist and title as "artist : title", unless the title is empty or
        // equal to the artist.
        if (folderName != null && !folderName.equals("") && !trackName.equals(folderName)) {
            trackName = trackName + " : " + folderName;
        }
        ((TextView) batchDeleteView.findViewById(R.id.text2)).setText(trackName);
    }

    public void requestCreateTagsFile() {
        // Asks the user where to save the export, proposing the name mytags.fp; the chosen URI
        // arrives in onExportTagsResult.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "mytags.fp");
        if (Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Downloads"));
        }
        exportLauncher.launch(intent);
    }

    Bitmap getProgressBitmap() {
        // The bitmap is cached in TeldeFen.progressBitmap. Setting that to null (as onMoveResult
        // does) forces a rebuild at the next call.
        if (TeldeFen.progressBitmap == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final float scale = this.getResources().getDisplayMetrics().density;
            // The bar is the screen width minus 36 dp: 1080 px at density 3 gives 1080 − 108 = 972
            // px, and 32 dp of height gives 96 px.
            final int barWidth = metrics.widthPixels - (int) (36 * scale);
            TeldeFen.progressBitmap = Bitmap.createBitmap(barWidth, (int) (scale * 32), Bitmap.Config.ARGB_8888);
            TeldeFen.log("Creating new pbar: width: " + barWidth + "bytes: " + TeldeFen.progressBitmap.getByteCount());
        }
        return TeldeFen.progressBitmap;
    }

    // Lifecycle and system event handlers
    @Override
    public void onBackPressed() {
        // With prefBackButtonExit on, back finishes the activity instead of walking up folders.
        handleBackNavigation(AppPreferences.getBoolean("prefBackButtonExit"));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The bar is the screen width minus 36 dp, as in getProgressBitmap.
        final int barWidth = metrics.widthPixels - (int) (density * 36);
        // The bitmap is rebuilt only when its width differs from the bar width. The old canvas
        // is dropped, so ProgressHandler creates one for the new bitmap.
        if (TeldeFen.progressBitmap == null || TeldeFen.progressBitmap.getWidth() != barWidth) {
            // The fresh bitmap starts transparent, so no part of the old bar shows until the next
            // redraw.
            TeldeFen.progressBitmap = Bitmap.createBitmap(barWidth, (int) (density * 32), Bitmap.Config.ARGB_8888);
            TeldeFen.progressBitmap.eraseColor(Color.TRANSPARENT);
            progressCanvas = null;
            // The redraw comes 500 ms later with the new width as what; refreshList rebinds the
            // active row to the new bitmap.
            progressHandler.sendMessageDelayed(Message.obtain(progressHandler, barWidth, 0, 0, null), 500);
            refreshList();
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // registerForActivityResult has to run before the activity is started, so every launcher
        // is registered first in onCreate.
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onExportTagsResult(result));
        batchDeleteLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> onBatchDeleteResult(result));
        folderDeleteLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> onFolderDeleteResult(result));
        fileDeleteLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> onFileDeleteResult(result));
        addFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAddFolderResult(result));
        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onImportTagsResult(result));
        moveLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onMoveResult(result));
        copyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCopyResult(result));
        treeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onTreeUriPermissionResult(result));

        // The theme is set before setContentView so the layout inflates with it; prefUILayout 3
        // selects the white theme.
        setTheme((AppPreferences.getInt("prefUILayout") == 3) ? R.style.AppThemeWhite : R.style.AppTheme);
        // Three layouts: menu at the bottom, a fixed top bar, or the default collapsing top bar.
        setContentView(AppPreferences.getBoolean("prefMenuBottomEnable") ? R.layout.fpactivitybottom : AppPreferences.getBoolean("prefMenuTopFixed") ? R.layout.fpactivity_topfixed : R.layout.fpactivity);
        // Toolbar (Action bar) init and appearance
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        trackList = (FastScrollRecyclerView) findViewById(R.id.tracklist);
        pathInfo = (TextView) findViewById(R.id.pathinfo);
        trackList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Runs once the list exists, because it schedules the scroll on it.
        handleIntentUpdate();

        // Other code reaches this instance through TeldeFen.activity; each restart path below sets
        // it back to null.
        TeldeFen.activity = this;

        // Request external card permissions if necessary
        if (Build.VERSION.SDK_INT < 30 && TeldeFen.getStorageRoots(this, false).length >= 1) {
            // Below API 30, with at least one storage root, deleting enabled and no saved tree
            // permission, the user is asked to pick the card root in the system picker.
            if (AppPreferences.getString("prefAllowDeleting").equals("on") && AppPreferences.getString("prefExtCardPermSetFor").length() == 0) {
                new AlertDialog.Builder(this).setTitle("Need External Card Permissions").setMessage("New (system) window will open where you need to navigate to External SD Card root folder").setPositiveButton("Find External Card Root", (dialog, which) -> openExternalCardPicker(dialog, which)).setNegativeButton(R.string.fd_cancel, (dialog, which) -> ignoreDialogClick(dialog, which)).show();
            }
        }
        // Unless prefKeepScreenUnlocked is "none", the activity shows over the lock screen and
        // dismisses the keyguard.
        if (!AppPreferences.getString("prefKeepScreenUnlocked").equals("none")) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // The full screen is built only when the service and a root path exist; otherwise the else
        // branch hands over to StartActivity.
        if (TeldeFen.service != null && FPService.rootPath != null) {
            TrackListAdapter adapter = new TrackListAdapter(this);
            trackList.setAdapter(adapter);
            trackList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

            trackList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));

            // Setup ActionBar
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setSubtitle("PRO");
                updatePathInfo(FPService.rootPath, pathInfo);
                actionBar.setBackgroundDrawable(new ColorDrawable(0xFF222233));
                actionBar.setDisplayShowTitleEnabled(false);
            }
            windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            // Setup navigation buttons
            whereWasIButton = (Button) View.inflate(this, R.layout.button_wherewasi, null);
            whereWasIButton.setOnClickListener(adapter.songFinderClick);
            whereWasIButton.setVisibility(View.INVISIBLE);
            queueCountButton = (Button) View.inflate(this, R.layout.button_qcounter, null);
            queueCountButton.setOnClickListener(adapter.openQueueClick);
            // The counter starts hidden only when the queue exists and is empty; the observer and
            // onResume set it later.
            if (FPService.queueItems != null && FPService.queueItems.size() == 0) {
                queueCountButton.setVisibility(View.INVISIBLE);
            }
            whereWasIButton.setText(R.string.popup_wherewasi);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

            // Where-was-I sits at the top or the bottom depending on prefMenuBottomEnable; its
            // vertical margin is 3.9 % at the top and 0.6 % at the bottom.
            params.gravity = Gravity.LEFT | (AppPreferences.getBoolean("prefMenuBottomEnable") ? Gravity.BOTTOM : Gravity.TOP);
            params.verticalMargin = (!AppPreferences.getBoolean("prefMenuBottomEnable") ? 0.039f : 0.006f);
            params.horizontalMargin = 0.15f;
            windowManager.addView(whereWasIButton, params);
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            windowManager.addView(queueCountButton, params);
            // After every notifyDataSetChanged the counter shows the queue size, so each list
            // refresh also updates it.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (FPService.queueItems != null && FPService.queueItems.size() > 0) {
                        queueCountButton.setText(Integer.toString(FPService.queueItems.size()));
                        queueCountButton.setVisibility(View.VISIBLE);
                    } else {
                        queueCountButton.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // The overlay is built once here; unless batchDeleteVisible is still true from before,
            // it is detached at once.
            setupBatchDeleteView(adapter);
            if (!batchDeleteVisible) {
                hideBatchDeleteView();
            }

            // Each touch on the list records lastTouchTime.
            trackList.setOnTouchListener((v, event) -> recordTouchTime(v, event));

            // Jumps to the playing track when the listed folder is the one playing.
            new Thread(() -> {
                scrollToCurrentTrack();
            }).start();
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // An existing bitmap is reused and cleared, so no stale bar from an earlier activity
            // shows.
            TeldeFen.progressBitmap = getProgressBitmap();
            TeldeFen.progressBitmap.eraseColor(Color.TRANSPARENT);
            // With an active item, the first redraw runs 500 ms later; progressCanvas is reset so
            // the handler creates a canvas for the current bitmap.
            if (FPService.activeItemPath.length() > 0) {
                progressCanvas = null;
                progressHandler.sendMessageDelayed(Message.obtain(progressHandler, metrics.widthPixels - (int) (density * 36), 0, 0, null), 500);
            }
            // Any orientation value other than Landscape or Auto locks the screen to portrait.
            switch (TeldeFen.orientation) {
                case "Landscape":
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case "Auto":
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                default:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
            TeldeFen.log("OnCreate: Reg Receivers");
            // checkSelfPermission returns 0 when granted. Permissions not checked on this API
            // level keep their initial 0, so they count as granted below.
            int permission1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int permission2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permission3 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

            int permission5 = 0;
            int permission6 = 0;
            int permission7 = 0;
            if (Build.VERSION.SDK_INT >= 33) {
                permission5 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
                permission6 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO);
                permission7 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO);
            }

            int permission8 = 0;
            if (Build.VERSION.SDK_INT >= 31) {
                // Bluetooth permission is not checked on emulators
                if (!TeldeFen.isEmulator()) {
                    permission8 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
                }
            }

            // A value of 0 is PERMISSION_GRANTED. Storage permissions are checked up to API 32,
            // and the READ_MEDIA ones from API 33.
            if ((Build.VERSION.SDK_INT <= 32 &&
                    ((permission1 != 0) || (permission2 != 0)))
                    || ((Build.VERSION.SDK_INT >= 33) &&
                    ((permission6 != 0) || (permission5 != 0) || (permission7 != 0)))) {

                // Missing storage or media access shows an explanation whose button starts the
                // full request. Otherwise, a missing Bluetooth or phone permission is requested
                // directly, each with its own request code.
                new AlertDialog.Builder(this).setMessage(Html.fromHtml(getResources().getString(R.string.popup_permissions_warning))).setPositiveButton(getResources().getString(R.string.popup_permissions_warning_button), (dialog, which) -> onPermissionWarningOk(dialog, which)).show();
            } else if (permission8 != 0 || permission3 != 0) {
                processingBluetoothPermission();
                processingPhonePermission();
            }
        } else {  // Start over
            // Start over: StartActivity builds the state again, and this activity finishes right
            // after launching it.
            Intent startapp = new Intent(this, StartActivity.class);
            TeldeFen.activity = null;
            TeldeFen.log("Restarting SA - service or current folder is null");
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The toast hints at the battery menu only from API 23, and only while the app is
            // still subject to battery optimization.
            final String WHITELIST_FP_MSG = (Build.VERSION.SDK_INT >= 23 &&
                    !pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) ?
                    " Check Menu -> Battery Use ?" : "";
            Toast.makeText(getApplicationContext(), "Restarted by the System. " + WHITELIST_FP_MSG, Toast.LENGTH_LONG).show();
            startActivity(startapp);
            TeldeFen.log("onCreate: finish FPA");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.list_menu_pro, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search view may grow to any width, and on its first open it takes the full width;
        // expanded stays true for the life of this menu.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            private boolean expanded = false;

            @Override
            public void onClick(View v) {
                if (!this.expanded) {
                    this.expanded = true;
                    v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        });
        // Items are addressed by their position in list_menu_pro, so reordering the menu resource
        // changes which item each preference controls.
        Configuration config = getResources().getConfiguration();
        // Item 5 is first set to ALWAYS and then set again from prefMenuReqEq below, so the
        // preference decides; the same holds for item 2 on screens narrower than 370 dp.
        menu.getItem(5).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (config.screenWidthDp < 370) {
            menu.getItem(2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.getItem(0).setShowAsAction(AppPreferences.getBoolean("prefMenuReqHome") ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(3).setShowAsAction(AppPreferences.getBoolean("prefMenuReqRepeat") ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(1).setShowAsAction(AppPreferences.getBoolean("prefMenuReqShuffle") ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(2).setShowAsAction(AppPreferences.getBoolean("prefMenuReqStopStart") ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(5).setShowAsAction(AppPreferences.getBoolean("prefMenuReqEq") ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(6).setShowAsAction(AppPreferences.getBoolean("prefMenuReqSort") ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(7).setShowAsAction(AppPreferences.getBoolean("prefMenuReqSpeed") ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.getItem(9).setShowAsAction(!AppPreferences.getBoolean("prefMenuReqSleep") ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (Build.VERSION.SDK_INT < 23) {
            menu.findItem(R.id.speed).setVisible(false);
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The battery item appears only from API 23, and only while the app is not yet exempt from
        // battery optimization.
        if (Build.VERSION.SDK_INT < 23 || powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
            menu.findItem(R.id.battery).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // A playing track is stopped on every destroy, not only on exit.
        if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
            FPService.mediaPlayer.stop(false);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only attached buttons are removed, so a destroy that follows the detaching in onStop
        // does not throw.
        if (whereWasIButton != null && whereWasIButton.isAttachedToWindow()) {
            windowManager.removeViewImmediate(whereWasIButton);
        }
        if (queueCountButton != null && queueCountButton.isAttachedToWindow()) {
            windowManager.removeViewImmediate(queueCountButton);
        }
        TeldeFen.log("onDestroy: Destroying process, terminateApp is " + TeldeFenActivity.terminateApp);
        // unregisterReceiver throws when a receiver is not registered, for example when onResume
        // never ran; the empty catch absorbs that.
        try {
            TeldeFen.log("onDestroy: ... unregistering ...");
            unregisterReceiver(serviceReceiver);
            unregisterReceiver(powerReceiver);
        } catch (Exception e) {
        }
        try {
            // Only a real exit releases service resources, unbinds and stops the service; a plain
            // destroy leaves the service running.
            if (this.serviceConnection != null && TeldeFenActivity.terminateApp) {
                if (TeldeFen.service != null) {
                    TeldeFen.service.releaseResources();
                }
                unbindService(this.serviceConnection);
                TeldeFen.log("onDestroy: Unbinding FPA");

                if (TeldeFen.service != null) {
                    TeldeFen.service.stopService(new Intent(getApplicationContext(), FPService.class));
                    TeldeFen.log("StopService service");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // A new Handler on the main thread runs forceKillService one second after the destroy.
        new Handler().postDelayed(() -> forceKillService(), 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key hides the where-was-I button, and the key still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                whereWasIButton.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, because handleIntentUpdate reads getIntent().
        setIntent(intent);
        handleIntentUpdate();
    }

    /**
     * Menu item click handlers
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final TeldeFen application = (TeldeFen) getApplication();

        switch (item.getItemId()) {
            // The home arrow always goes back one step, never the forced exit.
            case android.R.id.home:
                handleBackNavigation(false);
                return true;
            case R.id.about: {
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
                aboutBuilder.setPositiveButton("OK", (dialogInterface, i) -> closeAboutDialog(dialogInterface, i));
                aboutBuilder.create();
                View view = View.inflate(this, R.layout.tips_layout, null);
                aboutBuilder.setView(view);
                TextView version = (TextView) view.findViewById(R.id.fpversion);
                version.setText(String.format("Ver: %s Build %s", TeldeFen.packageInfo.versionName, TeldeFen.packageInfo.versionCode));
                Button emailButton = (Button) view.findViewById(R.id.email_button);
                emailButton.setOnClickListener(v -> sendFeedbackEmail(v));
                aboutBuilder.show();
                return true;
            }
            case R.id.addtag: {
                new TagRepository(application).getTags();
                final EditText editText = new EditText(this);

                // Import opens the document picker; Ok saves the typed name through saveNewTag.
                new AlertDialog.Builder(this).setTitle(R.string.menu_addtag_pro).setView(editText).setNeutralButton("Import", (dialog, which) -> launchImportTagsPicker(dialog, which)).setPositiveButton("Ok", (dialog, which) -> saveNewTag(editText, application, dialog, which)).setNegativeButton(R.string.fd_cancel, (dialog, which) -> cancelDialogClick(dialog, which)).show();
                return true;
            }
            case R.id.battery: {
                AlertDialog.Builder batteryOptimisationBuilder = new AlertDialog.Builder(this);
                batteryOptimisationBuilder.setPositiveButton("OK", (dialogInterface, i1) -> closeBatteryDialog(dialogInterface, i1));
                if (Build.VERSION.SDK_INT >= 23) {
                    batteryOptimisationBuilder.setNeutralButton("Open Settings", (dialogInterface, i1) -> openBatterySettings(dialogInterface, i1));
                }
                batteryOptimisationBuilder.create();
                View view = View.inflate(this, R.layout.battery_optim, null);
                batteryOptimisationBuilder.setView(view);
                batteryOptimisationBuilder.show();
                return true;
            }
            case R.id.equalizer:
                try {
                    startActivity(new Intent(this.getBaseContext(), FPEqualizer.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            // State is saved before exitApp stops and releases the player and the service.
            case R.id.exit:
                TeldeFen.log("Menu Shutdown");
                if (TeldeFen.service != null) {
                    TeldeFen.service.saveState();
                }
                exitApp();
                return true;
            case R.id.gopro: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.folderplayerpro"));
                startActivity(intent);
                return true;
            }
            case R.id.header_button_repeat: {
                // animEnabled makes the menu rebuild after the dialog show a toast for the chosen
                // repeat mode.
                TeldeFen.animEnabled = true;
                Dialog dialog = new RepeatModeDialog(this);
                dialog.setOnDismissListener((DialogInterface dialog1) -> onRepeatDialogDismissed(dialog1));
                dialog.show();
                return true;
            }
            case R.id.header_button_shuffle: {
                // The flag lets toggleShuffle show its toast; toggleShuffle clears it again.
                TeldeFen.animEnabled = true;
                toggleShuffle();
                invalidateOptionsMenu();
                return true;
            }
            case R.id.homedir: {
                manualNavigation = false;
                // rootPath moves to the home directory first; the listing is reloaded only if that
                // path is a directory.
                FPService.rootPath = AppPreferences.getString("prefHomeDir");
                File ourCurrentFolder = new File(FPService.rootPath);
                try {
                    if (ourCurrentFolder.isDirectory()) {
                        FPService.folderItems = TeldeFen.getFilesInDirectory(application, ourCurrentFolder.getPath(), TeldeFen.tagsEnabled, 15);
                        displayedPaths = new ArrayList(FPService.folderItems.keySet());
                        updatePathInfo(ourCurrentFolder.getPath(), pathInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Show box to get back where we were
                if (!FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() > 0) {
                    whereWasIButton.setVisibility(View.VISIBLE);
                } else {
                    whereWasIButton.setVisibility(View.INVISIBLE);
                }
                hideBatchDeleteView();
                refreshList();
                android.util.Log.d("TeldeFen", "notifyDataSetChanged, homedir");
                return true;
            }
            case R.id.prefs: {
                try {
                    startActivity(new Intent(this.getBaseContext(), Settings.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case R.id.review: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.folderplayerpro"));
                startActivity(intent);
                return true;
            }
            case R.id.search:
                onSearchRequested();
                return true;
            case R.id.sleep: {
                // The names shown and the values stored are parallel resource arrays indexed by
                // the same choice.
                String[] sleepTime = this.getResources().getStringArray(R.array.settingsSleepTimerNames);
                final int[] sleepTimes = this.getResources().getIntArray(R.array.settingsSleepTimerValues);
                AlertDialog.Builder sleepBuilder = new AlertDialog.Builder(this);
                sleepBuilder.setTitle(R.string.settings_SleepTimerPref_title);
                // −1 starts with no item checked.
                sleepBuilder.setSingleChoiceItems(sleepTime, -1, (DialogInterface d, int which) -> onSleepTimerChosen(sleepTimes, d, which));
                sleepBuilder.create().show();
                return true;
            }
            case R.id.sort: {
                Dialog dialog = new SortSelectorDialog(this);
                dialog.setOnDismissListener((DialogInterface dialog1) -> onSortDialogDismissed(dialog1));
                dialog.show();
                return true;
            }
            case R.id.speed: {
                String[] speedTime = this.getResources().getStringArray(R.array.settingsSpeedNames);
                final int[] speedValues = this.getResources().getIntArray(R.array.settingsSpeedValues);
                AlertDialog.Builder speedBuilder = new AlertDialog.Builder(this);
                speedBuilder.setTitle(R.string.menu_speed);
                // indexOfInt finds prefSpeed among the values, so the current speed starts
                // checked.
                speedBuilder.setSingleChoiceItems(speedTime, TeldeFen.indexOfInt(speedValues, AppPreferences.getInt("prefSpeed")), (DialogInterface d, int which) -> onSpeedChosen(speedValues, d, which));
                speedBuilder.create().show();
                return true;
            }
            case R.id.stopstart: {
                // Without a player nothing starts or stops; the list is only rebound.
                if (FPService.mediaPlayer != null) {
                    if (FPService.mediaPlayer.isPlaying()) {
                        // Pausing saves the playback state. A stopped player plays the current
                        // track of a folder again, or else the active path as a new FileItem.
                        FPService.mediaPlayer.pause(true);
                        TeldeFen.service.notifyStopped(true);
                    } else {
                        TeldeFen.service.playSong(FPService.currentItem != null ? FPService.currentItem : new FileItem(new File(FPService.activeItemPath), TeldeFen.tagsEnabled));
                    }
                }
                refreshList();
                android.util.Log.d("TeldeFen", "notifyDataSetChanged, stopstart");
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next ProgressHandler message sees this and stops the redraw loop until onResume
        // restarts it.
        resumed = false;
    }

    /**
     * Update overflow menus and their icons here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The icons follow the current shuffle flag and sleep timer value, with 0 meaning the
        // timer is off.
        menu.findItem(R.id.header_button_shuffle).setIcon(TeldeFen.isShuffle ? R.drawable.ic_action_shuffle_on : R.drawable.ic_action_shuffle_off);
        menu.findItem(R.id.sleep).setIcon(AppPreferences.getInt("prefSleepTimer") != 0 ? R.drawable.ic_action_sleep : R.drawable.ic_action_sleep_off);
        // Any open search field is collapsed on each rebuild.
        menu.findItem(R.id.search).collapseActionView();
        /* UI changes based on the current state */
        switch (FPService.playSequence) {
            // playSequence 0 to 3 selects the repeat icon: next, all, one and stop. Each case
            // toasts only when a menu action set animEnabled.
            case 0:
                menu.findItem(R.id.header_button_repeat).setIcon(R.drawable.ic_action_repeat_next);
                if (TeldeFen.animEnabled) {
                    Toast.makeText(getApplicationContext(), R.string.actionbar_repeat_regular, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                menu.findItem(R.id.header_button_repeat).setIcon(R.drawable.ic_action_repeat_all);
                if (TeldeFen.animEnabled) {
                    Toast.makeText(getApplicationContext(), R.string.actionbar_repeat_all, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                menu.findItem(R.id.header_button_repeat).setIcon(R.drawable.ic_action_repeat_one);
                if (TeldeFen.animEnabled) {
                    Toast.makeText(getApplicationContext(), R.string.actionbar_repeat_one, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                menu.findItem(R.id.header_button_repeat).setIcon(R.drawable.ic_action_repeat_stop);
                if (TeldeFen.animEnabled) {
                    Toast.makeText(getApplicationContext(), R.string.actionbar_repeat_stop, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Clearing the flag makes the toasts one-shot, so later rebuilds stay silent.
        TeldeFen.animEnabled = false;
        return true;
    }

    // Callback for the permission dialog results.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions calls the method whose @AfterPermissionGranted value equals requestCode
        // once all its permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        permissionRequested = false;
        // While storage read is still denied, two tips are queued: message 1 at once and message 2
        // after 3 s.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
            Handler tipHandler = new TipHandler();
            tipHandler.sendEmptyMessageDelayed(1, 0);
            tipHandler.sendEmptyMessageDelayed(2, 3000);
            permissionRequested = true;
        }
    }

    @Override
    public void onResume() {
        TeldeFen application = (TeldeFen) getApplication();
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The service's media session is reactivated when it is inactive.
        MediaSessionCompat session = TeldeFen.service.mediaSession;
        if (session != null && !session.isActive()) {
            TeldeFen.service.mediaSession.setActive(true);
            TeldeFen.log("FPA: activating msession");
        }
        resumed = true;
        updateScreenLock();
        TeldeFen.log("FPA: OnResume started");
        // One receiver object takes all app actions. Each registerReceiver call adds another
        // filter for it. The receivers of an earlier resume are let go first.
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            unregisterReceiver(this.powerReceiver);
        }
        // Six filters route app actions to the one receiver object, and two filters route power
        // events to the power receiver. A single unregisterReceiver call removes all filters of a
        // receiver, which is what the check above relies on.
        registerReceiver(this.serviceReceiver = new FPServiceReceiver(), new IntentFilter(TeldeFen.packageInfo.packageName + ".refresh"));
        registerReceiver(this.serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".service.action.startsong"));
        registerReceiver(this.serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".service.action.completedsong"));
        registerReceiver(this.serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".service.action.completedallsongs"));
        registerReceiver(this.serviceReceiver, new IntentFilter("net.jjc1138.android.scrobbler.action.MUSIC_STATUS"));
        registerReceiver(this.serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".shutdown"));
        TeldeFen.log("Registering" + TeldeFen.packageInfo.packageName + ".shutdown");
        registerReceiver(this.powerReceiver = new PowerConnectionReceiver(), new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(this.powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        super.onResume();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The tags setting is read on every resume, so a change in Settings applies when the user
        // returns.
        TeldeFen.tagsEnabled = AppPreferences.getString("prefTagsEnable").equals("on");
        // Missing root path or listing means the state was lost; StartActivity is launched to
        // build it again.
        if (FPService.rootPath == null || FPService.folderItems == null) {
            TeldeFen.log("Data is missing, rerun StartActivity " + (FPService.rootPath == null ? "currentFolder is null" : ""));
            Intent intent = new Intent(this, StartActivity.class);
            TeldeFen.activity = null;
            startActivity(intent);
            finish();
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            // A stopped player is moved to songPosition, so the next play resumes there.
            if (FPService.mediaPlayer != null && !FPService.mediaPlayer.isPlaying()) {
                // Continue from last song position
                TeldeFen.log("SeekTo on Resume: " + FPService.songPosition + " for duration " + FPService.mediaPlayer.getDuration());
                FPService.mediaPlayer.seekTo(FPService.songPosition, false);
            }

            // A redraw is queued only when no message with this width is already pending.
            if (!progressHandler.hasMessages(application.listWidth - (int) (density * 36))) {
                progressHandler.sendEmptyMessage(application.listWidth - (int) (density * 36));
                android.util.Log.d("TeldeFen", "musicProgressHandler onResume " + application.listWidth + " density " + this.getResources().getDisplayMetrics().density);
            }
            android.util.Log.d("TeldeFen", "Setting Orientation");
            // Landscape sets requestedOrientation to 5, which bindTrack adds to every text size: a
            // 20 sp title becomes 25 sp.
            switch (TeldeFen.orientation) {
                case "Landscape":
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    requestedOrientation = 5;
                    break;
                case "Auto":
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    requestedOrientation = 0;
                    break;
                default:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    requestedOrientation = 0;
                    break;
            }
            // Check if FP was started from external intent
            if (TeldeFen.updatePending && FPService.mediaPlayer != null) {
                // An external start with TeldeFen.updatePending set loads the folder from the
                // intent, makes it the playing folder and starts the chosen file at once.
                // updatePending is cleared only when all of this succeeds.
                Intent intent = getIntent();
                if (TeldeFen.tempPath == null) {
                    TeldeFen.tempPath = intent.getStringExtra("updatePath");
                }
                if (TeldeFen.selectedPath == null) {
                    TeldeFen.selectedPath = intent.getStringExtra("updateFullPath");
                }
                if (TeldeFen.tempPath != null && TeldeFen.tempPath.length() > 0) {
                    try {
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                        FPService.folderItems = TeldeFen.getFilesInDirectory(application, TeldeFen.tempPath, (!TeldeFen.updatePending && TeldeFen.tagsEnabled), 15);
                        displayedPaths = new ArrayList(FPService.folderItems.keySet());
                        FPService.rootPath = TeldeFen.tempPath;
                        FPService.activeItemPath = TeldeFen.selectedPath;
                        TeldeFen.log("activeItemPath set to (2)" + FPService.activeItemPath);
                        FPService.playingInPath = TeldeFen.tempPath;
                        FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
                        // In shuffle mode the selected file stays first in the shuffled
                        // activeItems.
                        if (TeldeFen.isShuffle) {
                            FPService.activeItems = TeldeFen.shuffleKeepingFirst(FPService.activeItems, FPService.activeItemPath);
                        }
                        TeldeFen.log("activeitem set - vAI - FPA1");
                        if (FPService.mediaPlayer.playing) {
                            FPService.mediaPlayer.stop(false);
                        }
                        FPService.songPosition = 0;
                        TeldeFen.log("songpos reset 3");
                        // Playback starts from 0:00, because songPosition was reset just above.
                        TeldeFen.service.playSong(new FileItem(FPService.activeItemPath, TeldeFen.tagsEnabled));
                        TeldeFen.service.sendStartSongBroadcast();
                        TeldeFen.updatePending = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The notification is refreshed on every resume.
            application.refreshNotification(true);

            // Show box to get back where we were
            if (FPService.rootPath.equals(FPService.playingInPath) || FPService.activeItemPath.length() == 0 || FPService.playingInPath.equals("")) {
                // Hidden when viewing the playing folder, when nothing is active, or when no
                // playing path is set.
                whereWasIButton.setVisibility(View.INVISIBLE);
            } else {
                whereWasIButton.setVisibility(View.VISIBLE);
            }
            if (FPService.queueItems != null && FPService.queueItems.size() > 0) {
                // Locale.US keeps the count in ASCII digits.
                queueCountButton.setText(String.format(Locale.US, "%d", FPService.queueItems.size()));
                queueCountButton.setVisibility(View.VISIBLE);
            } else {
                queueCountButton.setVisibility(View.INVISIBLE);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
                android.util.Log.d("TeldeFen", "notifyDataSetChanged, onResume");
            }
            // showBatchDeleteView adds the overlay to the window manager again, and
            // updateMiniPlayer fills in the current track.
            if (batchDeleteVisible) {
                if (batchDeleteView == null) {
                    setupBatchDeleteView(adapter);
                }
                showBatchDeleteView();
                updateMiniPlayer();
            } else {
                hideBatchDeleteView();
            }
            // The update dialog check runs last, after the list is in place.
            checkWhatsNew();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Paired with the call in onStop; the 1 s guard in handlePauseState lets only one of them
        // act.
        handlePauseState();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        android.util.Log.d("TeldeFen", "FPA: OnStart");
        super.onStart();

        // The service is both started and bound, so it keeps running after unbinding; the
        // MediaBrowserService action is set on the intent.
        if (!serviceBound) {
            Intent testServiceIntent = new Intent(this, FPService.class);
            testServiceIntent.setAction(android.service.media.MediaBrowserService.SERVICE_INTERFACE);
            android.util.Log.d("TeldeFen", "FPA: Requesting starting service");
            startService(testServiceIntent);
            android.util.Log.d("TeldeFen", "FPA: binding service ...");
            bindService(testServiceIntent, this.serviceConnection, BIND_AUTO_CREATE);
            TeldeFen.log("createNotification - FPA");
            // The notification is started each time the service gets bound here.
            FPService.startNotification();
        } else {
            android.util.Log.d("TeldeFen", "FPA, skipping binding service - already bound");
        }
    }

    @Override
    protected void onStop() {
        try {
            // Only on exit are the floating windows detached; otherwise they stay attached across
            // stop and start.
            if (TeldeFenActivity.terminateApp) {
                TeldeFen.log("Detaching views ...");
                windowManager.removeViewImmediate(whereWasIButton);
                windowManager.removeViewImmediate(queueCountButton);
                windowManager.removeViewImmediate(batchDeleteView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        handlePauseState();
        super.onStop();
        TeldeFen.log("FP Activity: onStop: Bound=" + serviceBound);
    }

    /**
     * Shows the "play entire folder" and "see contents" tips next to the first list row.
     */
    static class TipHandler extends Handler {
        private static void dismissPlayTip(QuickAction playMenu) {
            playMenu.dismiss();
        }

        private static void dismissSeeTip(QuickAction seeMenu) {
            seeMenu.dismiss();
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                View anchor;
                // The tip anchors on the second child row when there is one, else the first; the
                // row's tag is its TrackViewHolder.
                if (TeldeFenActivity.trackList.getChildAt(1) == null) {
                    anchor = TeldeFenActivity.trackList.getChildAt(0);
                } else {
                    anchor = TeldeFenActivity.trackList.getChildAt(1);
                }
                ImageView iconView = ((TeldeFenActivity.TrackListAdapter.TrackViewHolder) anchor.getTag()).iconView;
                TextView titleText = ((TeldeFenActivity.TrackListAdapter.TrackViewHolder) anchor.getTag()).titleText;
                ActionItem playButton = new ActionItem(7, TeldeFen.getActivity().getResources().getString(R.string.popup_actionitem_tips_playentire));
                ActionItem seeContents = new ActionItem(7, TeldeFen.getActivity().getResources().getString(R.string.popup_actionitem_tips_seecontents));
                final QuickAction playMenu = new QuickAction(TeldeFen.getActivity(), 0);
                playMenu.addActionItem(playButton);
                final QuickAction contentsMenu = new QuickAction(TeldeFen.getActivity(), 0);
                contentsMenu.addActionItem(seeContents);
                final Handler handler = new Handler();
                final Runnable mActPlayMenu = () -> dismissPlayTip(playMenu);
                final Runnable mActContentsMenu = () -> dismissSeeTip(contentsMenu);

                // what 1 shows the play-entire tip at the icon and what 2 the see-contents tip at
                // the title; each closes after 2.5 s.
                switch (msg.what) {
                    case 1:
                        playMenu.show(iconView);
                        handler.postDelayed(mActPlayMenu, 2500);
                        break;
                    case 2:
                        contentsMenu.show(titleText);
                        handler.postDelayed(mActContentsMenu, 2500);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered in onResume; one instance receives every app action, and the action string
     * selects the branch.
     */
    public class FPServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast first updates the mini-player, whatever its action.
            TeldeFenActivity.this.updateMiniPlayer();
            TeldeFen application = (TeldeFen) TeldeFenActivity.this.getApplication();

            if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".refresh")) {
                File ourCurrentFolder = new File(FPService.rootPath);
                try {
                    // A tag path such as "#name" is not a directory, so for tags only the list is
                    // rebound.
                    if (ourCurrentFolder.isDirectory()) {
                        FPService.folderItems = TeldeFen.getFilesInDirectory(application, ourCurrentFolder.getPath(), TeldeFen.tagsEnabled, 15);
                        displayedPaths = new ArrayList(FPService.folderItems.keySet());
                        updatePathInfo(ourCurrentFolder.getPath(), pathInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshList();
            }

            if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".service.action.startsong")) {
                long now = System.currentTimeMillis();
                if (now - TeldeFen.lastTrackTime < 300) {
                    return;
                }  // Ignore a repeated command within 300 ms
                TeldeFen.lastTrackTime = now;
                android.util.Log.d("TeldeFen", "Received com.teldefen.service.action.startsong");
                // ActiveItem and ActiveItemInFolder travel to ProgressHandler as arg1 and arg2,
                // with the bar width as what.
                int psn = intent.getIntExtra("ActiveItem", -1);
                int activeItemInFolder = intent.getIntExtra("ActiveItemInFolder", 0);
                View focusedView = TeldeFen.getActivity().getCurrentFocus();
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) TeldeFenActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                // listWidth is the width of the focused view, or the screen width when nothing has
                // focus; later redraws subtract 36 dp from it.
                application.listWidth = (focusedView != null ? focusedView.getWidth() : metrics.widthPixels);
                final RecyclerView.Adapter adapter = (TrackListAdapter) trackList.getAdapter();
                Handler mHandler = progressHandler;
                mHandler.sendMessage(Message.obtain(mHandler, application.listWidth - (int) (density * 36), psn, activeItemInFolder, null));
                // At "/" the path line keeps the version text set by updatePathInfo.
                if (!FPService.rootPath.equals("/")) {
                    updatePathInfo(FPService.rootPath, pathInfo);
                }

                // In animated mode the full rebind is skipped.
                if (!TeldeFenActivity.animateCurrentTrack) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    TeldeFen.log("notifyDataSetChanged, BroadcastReceiver");
                }
            } else if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".service.action.completedallsongs")) {
                // After the last track: the playing index is cleared, the bar reset, the
                // notification refreshed and the app bar expanded.
                application.setPlayingIndex(-1);
                TeldeFen.resetProgressBar(true);
                application.refreshNotification(true);
                AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
                if (mAppBarLayout != null) {
                    mAppBarLayout.setExpanded(true);
                }
                refreshList();
                android.util.Log.d("TeldeFen", "notifyDataSetChanged, completedallsongs");
            } else if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".service.action.completedsong")) {
                updatePathInfo(FPService.rootPath, pathInfo);
                refreshList();
                android.util.Log.d("TeldeFen", "notifyDataSetChanged, completedsong");
            } else if (intent.getAction().equals("net.jjc1138.android.scrobbler.action.MUSIC_STATUS") && !intent.getBooleanExtra("playing", true)) {
                // Scrobbler has signaled that playback stopped
                refreshList();
                android.util.Log.d("TeldeFen", "UI: scrobbler.action: notifyDataSetChanged, notifyStopped");
            } else if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".shutdown")) {
                Log.d("TeldeFen", "request to shutdown");
                // State is saved before exitApp tears everything down.
                if (TeldeFen.service != null) {
                    TeldeFen.service.saveState();
                }
                exitApp();
            }
        }
    }

    /**
     * List adapter for folder and playback selection.
     */
    public class TrackListAdapter extends RecyclerView.Adapter implements FastScroller.SectionIndexer {
        /**
         * Path of the folder or playlist last opened by folderClick; it is handed to the loading
         * task.
         */
        String pendingFolderPath;
        /**
         * Set in onAttachedToRecyclerView; trackClick uses it to create the player and to start
         * StartActivity.
         */
        Context context;
        AlertDialog emptyDialog = null;
        private View.OnClickListener openQueueClick = view -> openQueueActivity(view);
        /**
         * Where-was-I: reopens FPService.playingInPath and fills the list again from scratch.
         */
        private View.OnClickListener songFinderClick = new View.OnClickListener() {
            TeldeFen application;

            private void showProgressDialog() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onClick(View v) {
                application = (TeldeFen) v.getContext().getApplicationContext();
                // The list is emptied first; a loader task fills it again off the UI thread.
                FPService.folderItems = new LinkedHashMap<>();
                displayedPaths = new ArrayList<>();
                FPService.rootPath = FPService.playingInPath;
                // Back then acts as after a tap on that tag's or that folder's row.
                inHomeDir = FPService.playingInPath.startsWith("#");
                // Only a tag's path names a tag, so only then is the tag table read.
                if (inHomeDir) {
                    SparseArray tags = new TagRepository(application).getTags();
                    for (int i = 0; i < tags.size(); i++) {
                        if (FPService.playingInPath.equals("#" + tags.valueAt(i))) {
                            currentTagId = tags.keyAt(i);
                        }
                    }
                }
                // Paths ending in ".m3u" or ".M3U" are loaded as playlists; any other path goes to
                // LoadDirectoryTask.
                if (!FPService.playingInPath.endsWith(".m3u") && !FPService.playingInPath.endsWith(".M3U")) {
                    if (!TeldeFenActivity.this.isDestroyed()) {
                        loadingDialog = new ProgressDialog(TeldeFen.getActivity());
                        loadingDialog.setMessage(TeldeFenActivity.this.getResources().getString(R.string.popup_reading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCancelable(false);
                        try {
                            // The dialog appears only if loading takes longer than 2 s; a loader
                            // that finished first has already set loadingDialog to null.
                            new Handler().postDelayed(() -> showProgressDialog(), 2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    new LoadDirectoryTask(TeldeFenActivity.this, loadingDialog).execute(FPService.playingInPath);
                } else {
                    new LoadPlaylistTask().execute(FPService.playingInPath);
                }
                // The path line shows the playing path right away, before the loader finishes.
                updatePathInfo(FPService.playingInPath, pathInfo);
                hideBatchDeleteView();
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.INVISIBLE);
                application.refreshNotification(true);
                android.util.Log.d("TeldeFen", "notifyDataSetChanged, onClick song finder");
            }
        };
        private View.OnClickListener folderClick = new View.OnClickListener() {
            private void showProgressDialog() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onClick(View v) {
                AppBarLayout mAppBarLayout = (AppBarLayout) TeldeFenActivity.this.findViewById(R.id.appbarlayout);
                if (mAppBarLayout != null) {
                    mAppBarLayout.setExpanded(true);
                }
                application = (TeldeFen) v.getContext().getApplicationContext();
                // The position comes from the holder that bindTrack stored on the row; a position
                // past the end of the list is ignored.
                int pos = ((TrackViewHolder) v.getTag()).position;
                if (pos >= displayedPaths.size()) {
                    return;
                }
                FileItem tmpF = FPService.folderItems.get(displayedPaths.get(pos));
                boolean isTag = tmpF.isVirtual();
                boolean isPlaylist = tmpF.isPlaylist();
                File ourCurrentFolder;
                // Tags and playlists have no directory File, so ourCurrentFolder stays null for
                // them.
                if (!isTag && !isPlaylist) {
                    ourCurrentFolder = tmpF.getFile();
                } else {
                    ourCurrentFolder = null;
                }
                // A plain file does nothing here; trackClick on its icon plays it.
                if (ourCurrentFolder != null && !ourCurrentFolder.isDirectory() && !isPlaylist) {
                    return;
                }

                pendingFolderPath = tmpF.getPath();

                // The scroll state of the folder being left is saved under its path;
                // handleBackNavigation restores it when returning.
                application.listStateByPath.put(FPService.rootPath, trackList.getLayoutManager().onSaveInstanceState());
                loadingDialog = new ProgressDialog(TeldeFen.getActivity());
                loadingDialog.setMessage(TeldeFenActivity.this.getResources().getString(R.string.popup_reading));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                try {
                    new Handler().postDelayed(() -> showProgressDialog(), 2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // From 200 ms on, the dialog text shows how many entries have been loaded,
                // repeating every 100 ms while the dialog is showing.
                new ScanProgressHandler(loadingDialog, application, 1).sendEmptyMessageDelayed(0, 200);

                // Folders and playlists replace the listing with an empty map that the task fills.
                // For a tag, inHomeDir is set so back returns home, and rootPath becomes "#" plus
                // the tag row's artist text.
                if (((ourCurrentFolder != null) && ourCurrentFolder.isDirectory()) || isPlaylist) {
                    inHomeDir = false;
                    displayedPaths = new ArrayList<>();
                    FPService.folderItems = new LinkedHashMap<>();
                    if (!isPlaylist) {
                        new LoadFolderTask(TeldeFenActivity.this).execute(pendingFolderPath);
                        updatePathInfo(ourCurrentFolder.getPath(), pathInfo);
                    } else {
                        new LoadPlaylistTask().execute(pendingFolderPath);
                        updatePathInfo(pendingFolderPath, TeldeFenActivity.this.pathInfo);
                    }
                    // rootPath changes right after the task starts, before its results arrive.
                    FPService.rootPath = pendingFolderPath;
                } else if (isTag) {
                    inHomeDir = true;
                    currentTagId = tmpF.getIndex();
                    long tagId = tmpF.getIndex();
                    String thisFolder = "#" + tmpF.getArtist();
                    displayedPaths = new ArrayList<>();
                    FPService.folderItems = new LinkedHashMap<>();
                    new LoadTagFilesTask(TeldeFenActivity.this).execute(tagId);
                    FPService.rootPath = "#" + tmpF.getArtist();
                    updatePathInfo(thisFolder, pathInfo);
                }
            }
        };

        private View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a player, the touch is consumed and nothing else happens.
                if (FPService.mediaPlayer != null) {
                    int dimension = v.getWidth();
                    float position = event.getX();
                    // A touch at x = 0, on the left edge, is ignored.
                    if (position == 0.0) {
                        return true;
                    }
                    // Target = duration × speed % × x / width. For 240 000 ms at speed 100, a
                    // touch at 300 of 900 px gives 80 000 ms.
                    int positionToSeek = Math.round((float) ((double) FPService.mediaPlayer.getDuration() * AppPreferences.getInt("prefSpeed") * 0.01) * position / dimension);
                    TeldeFen.log("SeekTo on Touch " + FPService.songPosition);
                    FPService.mediaPlayer.seekTo(positionToSeek, false);
                    // While stopped, songPosition is also stored in positionHistory under the hash
                    // of activeItemPath, and the bar is redrawn at once.
                    if (!FPService.mediaPlayer.playing) {
                        if (TeldeFen.service.positionHistory == null) {
                            TeldeFen.service.positionHistory = new LinkedHashMap<>();
                        }
                        TeldeFen.service.positionHistory.put(FPService.activeItemPath.hashCode(), FPService.songPosition);
                        TeldeFen.log("Save history for (3) " + FPService.activeItemPath);
                        progressHandler.sendEmptyMessage(TrackListAdapter.this.application.listWidth - (int) (density * 36));
                        if (!animateCurrentTrack) {
                            TeldeFen.refreshList();
                        }
                    }
                }
                // Every event is consumed, so dragging along the bar keeps seeking.
                return true;
            }
        };

        private View.OnClickListener openFileDialogClick;
        private View.OnClickListener skipBackClick;
        private View.OnClickListener skipForwardClick;
        private View.OnLongClickListener skipForwardLongClick;
        private View.OnLongClickListener skipBackLongClick;
        private View.OnClickListener infoClick;
        public View.OnClickListener trackClick;
        private View.OnLongClickListener trackLongClick;
        TeldeFen application;
        private LayoutInflater inflater;

        TrackListAdapter(Context context2) {
            openFileDialogClick = view -> openFileDialog(view);
            skipBackClick = view -> skipBackClicked(view);
            skipForwardClick = view -> skipForwardClicked(view);
            skipForwardLongClick = view -> skipForwardLongClicked(view);
            skipBackLongClick = view -> skipBackLongClicked(view);
            // TrackActionClickListener handles the row's control icon.
            infoClick = new TrackActionClickListener(this);
            trackClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty listing means the state was lost; StartActivity is launched and the
                    // tap goes no further.
                    if (FPService.folderItems.size() == 0) {
                        TeldeFen.log("Restarting StatActivity - filelist is empty");
                        if (!TeldeFenActivity.this.isDestroyed()) {
                            Toast.makeText(TeldeFenActivity.this.getApplicationContext(), "No files detected, restarting...", Toast.LENGTH_LONG).show();
                        }
                        Intent startapp = new Intent(context, StartActivity.class);
                        TeldeFen.activity = null;
                        context.startActivity(startapp);
                        return;
                    }

                    // The tapped view is the icon; its parent row carries the holder.
                    TrackViewHolder holder = (TrackViewHolder) ((View) v.getParent()).getTag();
                    // dirtyStart is true when the row tapped is already the active one.
                    boolean dirtyStart = FPService.activeItemPath.equals(holder.path);
                    // The previous active path is kept, so a repeat tap on the same row can be
                    // told apart from a tap on a new one.
                    FPService.lastFolderPath = FPService.activeItemPath;
                    FPService.activeItemPath = holder.path;
                    hideBatchDeleteView();
                    TeldeFen.getActivity().whereWasIButton.setVisibility(View.INVISIBLE);
                    FileItem item = FPService.folderItems.get(FPService.activeItemPath);
                    if (item == null) {
                        return;
                    }
                    // A different row resets the bar and rebinds everything; the same row only
                    // swaps its icon to the "current" image.
                    if (!FPService.lastFolderPath.equals(FPService.activeItemPath)) {
                        TeldeFen.resetProgressBar(true);
                        TrackListAdapter.this.notifyDataSetChanged();
                    } else {
                        holder.iconView.setImageBitmap(item.isDirectory() ? (item.isSelected ?
                                folderCurrentShortcutIcon : folderCurrentIcon) :
                                item.isVirtual() ? tagIcon : playCurrentIcon);
                    }
                    // The player is created on first use, with the equalizer and listeners
                    // attached.
                    if (FPService.mediaPlayer == null) {
                        FPService.mediaPlayer = new CrossfadePlayer(context);
                        TrackListAdapter.this.application.applyEqualizer();
                        TrackListAdapter.this.application.attachPlayerListeners();
                    }
                    FPService.mediaPlayer.setPlaybackListener(TeldeFen.service.trackEndListener);

                    // Pauses only when a track is playing, the listed folder is the playing one or
                    // the path line equals it, and the same row was tapped again.
                    if (FPService.mediaPlayer.playing && (FPService.rootPath.equals(FPService.playingInPath) || FPService.playingInPath.equals(pathInfo.getText().toString())) && FPService.lastFolderPath.equals(FPService.activeItemPath)) {
                        // Pause on current track
                        TeldeFen.log("pausing in View");
                        FPService.mediaPlayer.pause(true);
                        TeldeFen.service.notifyStopped(true);
                    } else {
                        // The position restarts at 0 for another track, for a first play or in
                        // another folder; a repeat tap keeps songPosition.
                        if (!FPService.lastFolderPath.equals(FPService.activeItemPath) || FPService.lastFolderPath.equals("") || !FPService.rootPath.equals(FPService.playingInPath)) {
                            FPService.songPosition = 0;
                        }
                        if (!item.isDirectory() && !item.isVirtual() && item.getPath() != null) {  // Non-Folder plays immediately
                            if (FPService.mediaPlayer.playing) {
                                // The running song's position is filed under its own path.
                                FPService.activeItemPath = FPService.lastFolderPath;
                                FPService.mediaPlayer.stop(false);
                                FPService.activeItemPath = holder.path;
                            }
                            TeldeFen.log("activeItemPath set to (5)" + FPService.activeItemPath + " for songPos " + FPService.songPosition);
                            // currentItem is cleared before a single file plays.
                            FPService.currentItem = null;
                            int hash = item.getPath().hashCode();
                            if (TeldeFen.service.positionHistory == null) {
                                TeldeFen.service.positionHistory = new LinkedHashMap<>();
                            }
                            // With prefSaveTrackPosEnable, a stored position above 0 for this
                            // path's hash replaces songPosition, so 95 000 ms resumes at 1:35.
                            if (AppPreferences.getBoolean("prefSaveTrackPosEnable") && TeldeFen.service.positionHistory.containsKey(hash) && (Long) TeldeFen.service.positionHistory.get(hash) >= 0) {
                                long trackPosition = (Long) TeldeFen.service.positionHistory.get(hash);
                                if (trackPosition > 0) FPService.songPosition = trackPosition;
                                TeldeFen.log("recovering hash " + item.getPath().hashCode() + " for " + item.getPath() + " with songPos " + FPService.songPosition);
                            }
                            TeldeFen.service.playSong(item);

                            // In shuffle mode activeItems becomes the folder shuffled with this
                            // file first, except on a repeat tap, which keeps the existing order;
                            // otherwise the folder order is cloned.
                            if (!item.isDirectory() && TeldeFen.isShuffle && FPService.activeItems.size() != 0) {
                                if (!dirtyStart) {
                                    FPService.activeItems = TeldeFen.shuffleKeepingFirst(FPService.folderItems, item.getPath());
                                }
                            } else {
                                FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
                            }
                            // −1 makes bindTrack skip the implicit highlight of folder rows, which
                            // needs a value of 0 or more.
                            FPService.activeItemInFolder = -1;
                        } else if (item.isDirectory() || item.isVirtual()) {  // Folder/Tag with songs
                            FPService.activeItemPath = item.getPath();
                            FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
                            if (FPService.mediaPlayer == null) {
                                FPService.mediaPlayer = new CrossfadePlayer(context);
                                TrackListAdapter.this.application.applyEqualizer();
                                TrackListAdapter.this.application.attachPlayerListeners();
                            }
                            // Resume instead of rebuild: a stopped player whose currentItem lies
                            // under this folder, or any tag, when viewing the playing folder and
                            // tapping the same row, plays currentItem again.
                            if (FPService.currentItem != null && FPService.currentItem.path != null && (FPService.currentItem.getPath().startsWith(item.getPath()) || item.isVirtual()) && FPService.rootPath.equals(FPService.playingInPath) && FPService.lastFolderPath.equals(FPService.activeItemPath) && !FPService.mediaPlayer.playing) {
                                TeldeFen.service.playSong(FPService.currentItem);
                            } else {
                                // Otherwise the playlist is built again. The dialog shows at once,
                                // and the mode-2 counter reports the size of the recursive
                                // playlist.
                                loadingDialog = new ProgressDialog(TeldeFen.getActivity());
                                loadingDialog.setMessage("Reading Tree ...");
                                loadingDialog.setIndeterminate(true);
                                loadingDialog.setCancelable(false);
                                try {
                                    if (!TeldeFenActivity.this.isDestroyed()) {
                                        loadingDialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                new ScanProgressHandler(loadingDialog, TrackListAdapter.this.application, 2).sendEmptyMessageDelayed(0, 100);
                                if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
                                    TeldeFen.log("stopping in dialog");
                                    FPService.mediaPlayer.stop(false);
                                    TeldeFen.service.notifyStopped(true);
                                }
                                // The recursive playlist is emptied before the task runs.
                                FPService.setRecursivePlaylist(new Vector<>());
                                // Cleared before the task starts, which sets currentItem.
                                FPService.songPosition = 0;
                                FPService.currentItem = null;
                                // Tags are loaded by id through LoadTagTask; folders go through
                                // ShuffleFolderTask.
                                if (item.isVirtual()) {
                                    new LoadTagTask(TeldeFenActivity.this).execute(item.getIndex());
                                } else {
                                    new ShuffleFolderTask(TeldeFenActivity.this).execute(item.getPath());
                                }
                            }
                        }
                    }
                    // playingInPath becomes the path line when it names a tag ("#…"), else
                    // rootPath. This runs on every tap, pauses included, and saveCoreState
                    // persists it.
                    FPService.playingInPath = (pathInfo.getText().toString().startsWith("#") ? pathInfo.getText().toString() : FPService.rootPath);
                    TeldeFen.service.saveCoreState();
                }
            };
            trackLongClick = view -> trackLongClicked(view);
            // application and inflater come from the constructor's context, before any view is
            // bound.
            application = (TeldeFen) context2.getApplicationContext();
            inflater = LayoutInflater.from(context2);
            folderIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playfolder));
            folderShortcutIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playfolder_shortcut));
            folderCurrentIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playfolder_current));
            folderCurrentShortcutIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playfolder_current_shortcut));
            tagIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playtag));
            playIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.control_play));
            playCurrentIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.control_play_current));
            pauseGlowIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.control_pause_glow));
            quickActionIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.control_quickaction));
            quickActionCurrentIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.control_quickaction_current));
            folderPauseIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playfolder_pause));
            folderPauseShortcutIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playfolder_pause_shortcut));
            tagPauseIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playtag_pause));
            rightIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.control_right));
            leftIcon = BitmapFactory.decodeResource(context2.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.control_left));
            density = context2.getResources().getDisplayMetrics().density;
            // A new ProgressHandler replaces the static one, holding weak references to this
            // adapter and the application.
            progressHandler = new ProgressHandler(this, application);
        }

        private void openQueueActivity(View v) {
            Intent openQueueIntent = new Intent(v.getContext(), QueueActivity.class);
            v.getContext().startActivity(openQueueIntent);
        }

        // Handle "Add Shortcut" button click
        private void openFileDialog(View v) {
            // FileDialog picks a folder; the result arrives in onAddFolderResult.
            Intent intent = new Intent(TeldeFen.getActivity().getBaseContext(), FileDialog.class);
            addFolderLauncher.launch(intent);
        }

        // Handle skip back button
        private void skipBackClicked(View v) {
            // With prefSkipByDefault 0 a tap seeks back and a long press skips a folder; any other
            // value swaps the two.
            if (AppPreferences.getInt("prefSkipByDefault") == 0) {
                canRewind();
            } else {
                canSkipBack();
            }
        }

        // Handle skip forward button
        private void skipForwardClicked(View v) {
            // The accessibility focus event is sent before skipping.
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            // With prefSkipByDefault 0 a tap seeks forward and a long press skips a track; any
            // other value swaps the two.
            if (AppPreferences.getInt("prefSkipByDefault") == 0) {
                canFastForward();
            } else {
                canSkipForward();
            }
            // Skipping may leave the listed folder, so the where-was-I button is shown then.
            if (!FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() > 0) {
                whereWasIButton.setVisibility(View.VISIBLE);
            }
        }

        private boolean skipForwardLongClicked(View v) {
            // Returning the service result consumes the long press when it is true.
            return AppPreferences.getInt("prefSkipByDefault") == 0 ? canSkipForward() : canFastForward();
        }

        private boolean skipBackLongClicked(View v) {
            return AppPreferences.getInt("prefSkipByDefault") == 0 ? canSkipBack() : canRewind();
        }

        private boolean trackLongClicked(final View v) {
            // A long press restarts from the beginning: a playing track is stopped, the position
            // reset, the stored position dropped, and the click then handled as a normal tap.
            TrackViewHolder holder = (TrackViewHolder) ((View) v.getParent()).getTag();
            if (FPService.mediaPlayer != null && FPService.mediaPlayer.isPlaying()) {
                TeldeFen.log("stopping at long click");
                FPService.mediaPlayer.stop(false);
                TeldeFen.service.notifyStopped(true);
            }
            FPService.songPosition = 0;
            TeldeFen.log("songpos reset 12");
            // The remembered position is dropped too, so trackClick starts at 0:00.
            if (TeldeFen.service.positionHistory != null) {
                TeldeFen.service.positionHistory.remove(holder.path.hashCode());
            }
            // For folder-like rows currentItem is dropped, so trackClick builds the playlist again
            // instead of resuming.
            if (holder.isFolderLike) {
                FPService.currentItem = null;
            }
            trackClick.onClick(v);
            return true;
        }

        /**
         * Each can… method returns true when there is no service, otherwise the service's result.
         */
        private boolean canSkipBack() {
            return TeldeFen.service == null || TeldeFen.service.skipFolder();
        }

        private boolean canSkipForward() {
            return TeldeFen.service == null || TeldeFen.service.skipTrack();
        }

        private boolean canRewind() {
            return TeldeFen.service == null || TeldeFen.service.skipBack();
        }

        private boolean canFastForward() {
            return TeldeFen.service == null || TeldeFen.service.skipForward();
        }

        FileItem getTrackAt(final int index) {
            // Indexes past the end fall back to the last entry. An empty list yields a placeholder
            // FileItem(false).
            int correctedIndex = index;
            if (index >= displayedPaths.size()) {
                correctedIndex = displayedPaths.size() - 1;
            }
            if (displayedPaths.size() == 0)
                return new FileItem(false);
            // With 4 entries an index of 7 reads entry 3.
            return FPService.folderItems.get(displayedPaths.get(correctedIndex));
        }

        /**
         * Binds a list item.
         */
        public void bindTrack(TrackViewHolder holder, int position) {
            View view = holder.itemView;
            // With no entries, rootPath is reset to "/" and StartActivity is launched.
            if (displayedPaths == null || displayedPaths.size() == 0) {
                android.util.Log.d("TeldeFen", "Data is missing, rerun StartActivity from getView()");
                FPService.rootPath = "/";
                Intent intent = new Intent(TeldeFen.getActivity(), StartActivity.class);
                TeldeFen.activity = null;
                Toast.makeText(TeldeFenActivity.this.getApplicationContext(), "Restart : Data is missing, restart", Toast.LENGTH_LONG).show();
                TeldeFen.getActivity().startActivity(intent);
            }
            // A position past the end is clamped to the last entry, and a negative one to 0.
            if (position >= displayedPaths.size()) {
                position = displayedPaths.size() - 1;
                TeldeFen.log("getView Anomaly - impossible position");
            }
            if (position < 0) {
                TeldeFen.log("getView Anomaly, negative position");
                position = 0;
            }
            FileItem trackItem = FPService.folderItems.get(displayedPaths.get(position));
            // Separator rows, view type 5, hold the add-shortcut button and, in the sanctioned
            // layout, a message with links.
            if (trackItem.isSeparator()) {
                holder.addShortcutIcon.setOnClickListener(openFileDialogClick);
                TextView sanctionsMessage = (TextView) holder.itemView.findViewById(R.id.sanctionsMessage);
                if (sanctionsMessage != null) {
                    sanctionsMessage.setText(Html.fromHtml(TeldeFenActivity.this.getResources().getString(R.string.sanctioned)));
                    sanctionsMessage.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                // The row body opens it through folderClick, the icon plays it, a long press on
                // the icon restarts it, and the bar seeks.
                view.setOnClickListener(folderClick);
                // Folder-like covers directories, tags and playlists.
                holder.isFolderLike = (trackItem.isDirectory() || trackItem.isVirtual() || trackItem.isPlaylist());
                holder.path = trackItem.getPath();
                holder.iconView.setOnClickListener(this.trackClick);
                holder.iconView.setOnLongClickListener(trackLongClick);
                holder.progressBar.setOnTouchListener(seekTouchListener);
                holder.skipBackIcon.setOnClickListener(skipBackClick);
                holder.skipForwardIcon.setOnClickListener(skipForwardClick);
                holder.skipForwardIcon.setOnLongClickListener(skipForwardLongClick);
                holder.skipBackIcon.setOnLongClickListener(skipBackLongClick);
                // A row is active when its path equals FPService.activeItemPath.
                boolean activeItem = trackItem.getPath().equals(FPService.activeItemPath);
                if (trackItem.isPlaylist()) {
                    holder.controlIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.controlIcon.setOnClickListener(infoClick);
                    holder.controlIcon.setVisibility(View.VISIBLE);
                }
                holder.position = position;
                holder.titleText.setText(displayedPaths.size() > position ? trackItem.getArtist() : "");
                // Unselected directories at "/" get " (tap here to enter)" appended, with "Card"
                // in front when the name contains "-": "AB-CD" shows "Card AB-CD (tap here to
                // enter)".
                if (!trackItem.isSelected && trackItem.isDirectory() && FPService.rootPath.equals("/")) {
                    holder.titleText.setText(String.format("%s %s (tap here to enter)", holder.titleText.getText().toString().contains("-") ? "Card" : "", holder.titleText.getText()));
                }
                // Plain tracks show their length: 185 s gives 3 and 5, written " [3:05]", and 0 s
                // gives nothing. The active row shows bitrate and size instead.
                if (!trackItem.isDirectory() && !trackItem.isVirtual() && !trackItem.isPlaylist() && displayedPaths.size() > position && holder.subtitleText != null) {
                    int duration = trackItem.getSeconds();
                    double durationValue = duration;
                    double minutesRaw = 1.0 * durationValue / 60.0;
                    int durationInMinutes = (int) Math.floor(minutesRaw);
                    int durationInSeconds = (int) (durationValue - Math.floor(minutesRaw) * 60.0);
                    String tmpS;
                    if (!activeItem) {
                        tmpS = duration > 0 ? " [" + durationInMinutes + ":" + ((durationInSeconds < 10) ? "0" : "") + durationInSeconds + "]" : "";
                    } else {
                        tmpS = " [" + trackItem.getBitrate() + " kbps, " + trackItem.getSizeText() + "MB]";
                    }
                    // With tags on, a non-empty title is shown, else the file name, followed by
                    // the bracket text.
                    if (TeldeFen.tagsEnabled && holder.subtitleText != null) {
                        holder.subtitleText.setText(((trackItem.getTitle() != null && (!trackItem.getTitle().equals("") || trackItem.getFile() == null)) ? trackItem.getTitle() : trackItem.getFile().getName()) + tmpS);
                    } else {
                        // Without tags, only the active row shows text, namely getDurationString
                        // followed by " kbps".
                        if (holder.subtitleText != null && activeItem) {
                            holder.subtitleText.setText(trackItem.getDurationString() + " kbps");
                        } else if (holder.subtitleText != null) {
                            holder.subtitleText.setText("");
                        }
                    }
                } else {
                    if (holder.subtitleText != null) {
                        holder.subtitleText.setText("");
                    }
                }
                // Base icon: play for tracks, tag icon for tags, and folder icon for folders and
                // playlists, with the shortcut variant when isSelected.
                holder.iconView.setImageBitmap((!trackItem.isDirectory() && !trackItem.isPlaylist()) ?
                        (trackItem.isVirtual() ? tagIcon : playIcon) :
                        (trackItem.isSelected ? folderShortcutIcon : folderIcon));
                holder.controlIcon.setImageBitmap(quickActionIcon);

                // In animated mode the active row only gets the height animation, none of the
                // restyling below.
                if (animateCurrentTrack && activeItem) {
                    view.startAnimation(new HeightAnimation(view, 700));
                } else if (activeItem && (FPService.rootPath.equals(FPService.playingInPath) || FPService.playingInPath.equals(pathInfo.getText().toString()))) {
                    // The active row is restyled only when the listed folder is the playing one or
                    // the path line equals it; elsewhere it looks inactive.
                    view.setBackgroundColor(holder.itemView.getResources().getColor(R.color.transparent));
                    if (!holder.isFolderLike) {
                        // Track rows show the pause glow while playing, else the play-current
                        // icon.
                        if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
                            holder.iconView.setImageBitmap(pauseGlowIcon);
                        } else {
                            holder.iconView.setImageBitmap(playCurrentIcon);
                        }
                        holder.titleText.setSelected(true);
                        holder.subtitleText.setSelected(true);
                    } else {
                        if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
                            holder.iconView.setImageBitmap(trackItem.isVirtual() ? tagPauseIcon :
                                    (trackItem.isSelected ? folderPauseShortcutIcon : folderPauseIcon));
                        } else {
                            holder.iconView.setImageBitmap(trackItem.isVirtual() ? tagIcon :
                                    (trackItem.isSelected ? folderCurrentShortcutIcon : folderCurrentIcon));
                        }
                        if (FPService.currentItem != null && FPService.currentItem.getFile() != null) {
                            // Same counter as the mini-player, "(n/total) ", placed before the
                            // folder's name; the subtitle shows the current track.
                            String title = "(" + (FPService.activeItemInFolder + 1) + "/" + FPService.getRecursivePlaylist().size() + ") ";
                            String trackName = trackItem.getArtist();
                            holder.titleText.setText(String.format("%s %s", title, trackName));
                            String folderName = FPService.currentItem.getTitle();
                            trackName = FPService.currentItem.getArtist();
                            if (folderName != null && !folderName.equals("") && !trackName.equals(folderName)) {
                                trackName = trackName + " : " + folderName;
                            }
                            if (holder.subtitleText != null) {
                                holder.subtitleText.setText(trackName);
                            }
                            if (holder.subtitleText != null) {
                                holder.subtitleText.setTextColor(Color.rgb(220, 220, 100));
                            }
                            holder.titleText.setSelected(true);
                            if (holder.subtitleText != null) {
                                holder.subtitleText.setSelected(true);
                            }
                        }
                    }
                    // Layout rules move the title below the icon and align it with the progress
                    // bar. Rules stay on a recycled view, and the inactive branch sets ALIGN_LEFT,
                    // ALIGN_TOP and BELOW again.
                    RelativeLayout.LayoutParams dt = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                    dt.addRule(RelativeLayout.BELOW, R.id.icon);
                    dt.addRule(RelativeLayout.ALIGN_LEFT, R.id.pbar);
                    dt.addRule(RelativeLayout.RIGHT_OF, -1);
                    dt.addRule(RelativeLayout.ALIGN_TOP, -1);
                    holder.titleText.setTextColor(DrawableLayoutMapper.mapColorForLayout(DrawableLayoutMapper.colorAccent));
                    // Title size is 20 sp, or 32 sp with large fonts, plus requestedOrientation:
                    // 25 or 37 sp in landscape.
                    holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPreferences.getBoolean("prefLargeFontEnable") ? requestedOrientation + 32 : requestedOrientation + 20);
                    RelativeLayout.LayoutParams fd = (RelativeLayout.LayoutParams) holder.subtitleText.getLayoutParams();
                    fd.addRule(RelativeLayout.RIGHT_OF, -1);
                    fd.addRule(RelativeLayout.BELOW, R.id.text);
                    fd.addRule(RelativeLayout.ALIGN_LEFT, R.id.text);
                    if (holder.subtitleText != null) {
                        holder.subtitleText.setTextColor(DrawableLayoutMapper.mapColorForLayout(DrawableLayoutMapper.colorAccent));
                    }
                    if (holder.subtitleText != null) {
                        // setTextSize without a unit uses sp: 16, or 31 with large fonts, plus the
                        // landscape offset.
                        holder.subtitleText.setTextSize(AppPreferences.getBoolean("prefLargeFontEnable") ? requestedOrientation + 31 : requestedOrientation + 16);
                    }
                    holder.needsReset = false;

                    // Every active row shows the one shared bitmap that ProgressHandler draws
                    // into.
                    holder.progressBar.setImageBitmap(((TeldeFenActivity) context).getProgressBitmap());
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.skipForwardIcon.setVisibility(View.VISIBLE);
                    holder.skipBackIcon.setVisibility(View.VISIBLE);
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.subtitleText.setVisibility(View.VISIBLE);
                    if (holder.dividerIcon != null) {
                        holder.dividerIcon.setVisibility(View.INVISIBLE);
                    }
                    holder.controlIcon.setImageBitmap(quickActionCurrentIcon);
                    // TeldeFen.currentView is the active row's progress view. ProgressHandler
                    // invalidates it while playing.
                    TeldeFen.currentView = holder.progressBar;
                    holder.skipForwardIcon.setImageBitmap(rightIcon);
                    holder.skipBackIcon.setImageBitmap(leftIcon);
                    try {
                        if (TeldeFen.service != null) {
                            // A stopped player with a saved position is prepared again on the
                            // current file, unless it is still preparing, and a redraw is queued 1
                            // s later so the bar shows the saved position.
                            if (FPService.mediaPlayer != null && !FPService.mediaPlayer.playing && FPService.songPosition > 0) {
                                if (!FPService.mediaPlayer.preparing && (FPService.currentItem != null || FPService.activeItemPath != null)) {
                                    String mediaFilepath = FPService.currentItem != null ? FPService.currentItem.getPath() : FPService.activeItemPath;
                                    FPService.mediaPlayer.reset();
                                    FPService.mediaPlayer.setDataSource(mediaFilepath);
                                    FPService.mediaPlayer.prepare(true, mediaFilepath);
                                }
                                DisplayMetrics metrics = new DisplayMetrics();
                                TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                final int barWidth = metrics.widthPixels - (int) (density * 36);
                                progressHandler.sendMessageDelayed(Message.obtain(progressHandler, barWidth, 0, 0, null), 1000);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Inactive rows hide the bar and the skip buttons.
                    holder.progressBar.setVisibility(View.GONE);
                    holder.skipForwardIcon.setVisibility(View.GONE);
                    holder.skipBackIcon.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams rr = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                    rr.addRule(RelativeLayout.ALIGN_LEFT, R.id.divider);
                    rr.addRule(RelativeLayout.ALIGN_TOP, R.id.icon);
                    rr.addRule(RelativeLayout.BELOW, -1);
                    if (holder.isFolderLike) {
                        rr.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                        // A 1 × 1 bitmap clears any history stripe left from an earlier bind of
                        // this recycled view.
                        holder.folderProgressIcon.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                        String path = trackItem.getPath();
                        if (FPService.playbackHistory == null) {
                            FPService.playbackHistory = new Vector<>();
                        }
                        // Mark folders that have playback history
                        for (int ik = 0; ik < FPService.playbackHistory.size(); ik++) {
                            if (((PlaybackHistory) FPService.playbackHistory.elementAt(ik)).folder_path.equals(path)) {
                                // The stripe is a bitmap 10 px wide and 65 dp tall with a 3 px
                                // accent bar on its left edge; the first history entry for this
                                // path is enough.
                                Bitmap myBitmap = Bitmap.createBitmap(10, TeldeFen.dimensionToPx(TeldeFenActivity.this, 65.0f), Bitmap.Config.ARGB_8888);
                                holder.folderProgressIcon.setImageBitmap(myBitmap);
                                Canvas itemCanvas = new Canvas(myBitmap);
                                Paint itemPaint = new Paint();
                                itemPaint.setColor(DrawableLayoutMapper.mapColorForLayout(DrawableLayoutMapper.colorAccent));
                                itemCanvas.drawRect(0, 0, 3, TeldeFen.dimensionToPx(TeldeFenActivity.this, 65.0f), itemPaint);
                                break;
                            }
                        }
                    }
                    holder.needsReset = true;
                    RelativeLayout.LayoutParams fds = (RelativeLayout.LayoutParams) holder.subtitleText.getLayoutParams();
                    fds.addRule(RelativeLayout.ALIGN_LEFT, R.id.divider);
                    holder.titleText.setTextColor(holder.itemView.getResources().getColor(R.color.colorTextInactive));
                    // Inactive text sizes: title 15 or 30 sp, subtitle 12 or 28 sp, plus the
                    // landscape offset.
                    holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (AppPreferences.getBoolean("prefLargeFontEnable") ? 30 : 15) + requestedOrientation);
                    holder.subtitleText.setTextColor(holder.itemView.getResources().getColor(R.color.colorTextInactive));
                    holder.subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (AppPreferences.getBoolean("prefLargeFontEnable") ? 28 : 12) + requestedOrientation);
                    if (holder.dividerIcon != null) {
                        holder.dividerIcon.setVisibility(View.VISIBLE);
                    }
                    holder.titleText.setSelected(false);
                    holder.subtitleText.setSelected(false);
                    view.setMinimumHeight(0);
                    try {
                        // Implicit highlight: a row for the current track while it plays, or a
                        // directory holding the current track, while activeItemInFolder is 0 or
                        // more. Adding "/" stops "/music/a" matching "/music/ab/x.mp3".
                        if (((FPService.currentItem != null && FPService.currentItem.path != null && FPService.mediaPlayer != null && FPService.mediaPlayer.isPlaying() && FPService.currentItem.path.equals(trackItem.getPath())) || (trackItem.isDirectory() && FPService.currentItem != null && FPService.currentItem.path.startsWith(trackItem.getPath() + "/"))) && FPService.activeItemInFolder >= 0) {
                            view.setBackgroundColor(holder.itemView.getResources().getColor(R.color.colorImplicitActive));
                        } else {
                            view.setBackgroundColor(holder.itemView.getResources().getColor(R.color.transparent));
                        }
                        holder.needsReset = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The row picked by handleIntentUpdate is highlighted as well.
                        if (TeldeFen.service.selectedIndex == ((TrackViewHolder) view.getTag()).position && TeldeFen.service.selectedIndex >= 0) {
                            view.setBackgroundColor(holder.itemView.getResources().getColor(R.color.colorImplicitActive));
                            holder.needsReset = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout;
            // View types come from getItemViewType: 0 placeholder, 1 and 2 track normal and large,
            // 3 and 4 folder-like normal and large, 5 separator.
            switch (viewType) {
                case 0:
                    layout = R.layout.not_available;
                    break;
                case 1:
                    layout = R.layout.list_item_icon_text;
                    break;
                case 2:
                    layout = R.layout.list_item_icon_text_large;
                    break;
                case 3:
                    layout = R.layout.list_item_icon_text_folder;
                    break;
                case 4:
                    layout = R.layout.list_item_icon_text_folder_large;
                    break;
                case 5:
                    layout = TeldeFen.sanctionedMode ? R.layout.folder_shortcut_sanctioned : R.layout.folder_shortcut;
                    break;
                default:
                    layout = 0;
                    break;
            }
            return new TrackViewHolder(inflater.inflate(layout, parent, false));
        }

        /**
         * Return the String to be displayed in the fast scroller popup
         *
         * @param position position of the fast scroller
         * @return {@link CharSequence} to display on the provided overlay
         */
        @Override
        public CharSequence getSectionText(int position) {
            // Fast-scroll label is the first character of the artist, "Beatles" giving "B"; null
            // or empty gives "-".
            if (getTrackAt(position).getArtist() != null && getTrackAt(position).getArtist().length() > 0)
                return getTrackAt(position).getArtist().substring(0, 1);
            return "-";
        }

        @Override
        public int getItemCount() {
            // The count is folderItems.size(), while rows are looked up through displayedPaths, so
            // every loader sets both together.
            if (FPService.folderItems == null) {
                FPService.folderItems = new LinkedHashMap<>();
                android.util.Log.d("TeldeFen", "Reinstall glitches? restart StartActivity?");
            }
            return FPService.folderItems.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the listing changes.
            return position;
        }

        /**
         * Detect item view types
         */
        @Override
        public int getItemViewType(int position) {
            // With no entries, or a key missing from folderItems, the placeholder type 0 is used.
            if (displayedPaths.size() == 0) {
                TeldeFen.log("getView Anomaly, no file list");
                return 0;
            }
            FileItem trackItem = FPService.folderItems.get(displayedPaths.get(position));
            if (trackItem == null) {
                return 0;
            }
            if (trackItem.isSeparator()) return 5;
            return (trackItem.isDirectory() || trackItem.isVirtual() || trackItem.isPlaylist()) ?
                    (AppPreferences.getBoolean("prefLargeFontEnable") ? 4 : 3) :
                    (AppPreferences.getBoolean("prefLargeFontEnable") ? 2 : 1);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // context comes from the list, not from the constructor argument.
            context = recyclerView.getContext();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTrack((TrackViewHolder) holder, position);
        }

        class TrackViewHolder extends RecyclerView.ViewHolder {
            /**
             * Position at the last bind; folderClick and the selectedIndex check read it.
             */
            int position;
            public String path;
            boolean needsReset = true;
            boolean isFolderLike = false;
            View itemView;
            TextView titleText;
            ImageView progressBar;
            ImageView skipBackIcon;
            ImageView skipForwardIcon;
            ImageView folderProgressIcon;
            TextView subtitleText;
            ImageView dividerIcon;
            ImageView iconView;
            ImageView controlIcon;
            ImageView addShortcutIcon;

            TrackViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                titleText = (TextView) itemView.findViewById(R.id.text);
                progressBar = (ImageView) itemView.findViewById(R.id.pbar);
                skipBackIcon = (ImageView) itemView.findViewById(R.id.iconFB);
                skipForwardIcon = (ImageView) itemView.findViewById(R.id.iconFF);
                folderProgressIcon = (ImageView) itemView.findViewById(R.id.folder_progress);
                subtitleText = (TextView) itemView.findViewById(R.id.text2);
                dividerIcon = (ImageView) itemView.findViewById(R.id.divider);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                controlIcon = (ImageView) itemView.findViewById(R.id.iconCtrl);
                addShortcutIcon = (ImageView) itemView.findViewById(R.id.addFolderShortcut);
                // The holder is stored as the row's tag; listeners and TipHandler read it back
                // from the view.
                this.itemView.setTag(this);
            }
        }
    }

    /**
     * Draws the position bar of the current track and keeps it updating while playing.
     */
    static class ProgressHandler extends Handler {
        WeakReference adapterRef;
        WeakReference playerRef;

        ProgressHandler(TrackListAdapter adapter, TeldeFen player) {
            adapterRef = new WeakReference<>(adapter);
            playerRef = new WeakReference<>(player);
        }

        private static void refreshScrollPosition() {
            DisplayMetrics metrics = new DisplayMetrics();
            TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Recentres on the active track, but only when the listed folder is the playing one.
            if (FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() > 0) {
                scrollToPosition(displayedPaths.indexOf(FPService.activeItemPath), metrics);
            }
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Messages arriving while paused are dropped, which ends the loop until onResume sends
            // a new one.
            if (!resumed) {
                return;
            }
            // what is forced to the bitmap width, so a width computed from listWidth cannot draw
            // past the bitmap's edge.
            if (msg.what != TeldeFen.getActivity().getProgressBitmap().getWidth()) {
                msg.what = TeldeFen.getActivity().getProgressBitmap().getWidth();
            }
            if (FPService.mediaPlayer != null) {
                long mp = FPService.mediaPlayer.getPosition();
                int totalDuration = FPService.mediaPlayer.getDuration();
                // A stopped player reporting 0 shows the saved songPosition, if it lies inside the
                // track.
                if (!FPService.mediaPlayer.playing && mp == 0) {
                    long savedPosition = FPService.songPosition;
                    if (savedPosition < totalDuration && savedPosition > 0) {
                        mp = savedPosition;
                    }
                }
                // The duration is scaled by the speed percentage, as in the seek listener.
                double totalDurationSpeedAdjusted = (double) totalDuration * AppPreferences.getInt("prefSpeed") * 0.01;
                long mDurationPosEnd = 1;
                // Below 30 ms the position counts as 1 ms. Example: width 972 px, 60 000 of 240
                // 000 ms at speed 100 gives round(972 × 0.25) = 243 px; results under 3 px draw 1
                // px.
                if (mp < 30) {
                    mp = 1;
                }
                long endPixel;
                if (FPService.mediaPlayer.getDuration() < 30) {
                    endPixel = 1;
                } else {
                    endPixel = Math.round(msg.what * mp * 1.0 / totalDurationSpeedAdjusted);
                }
                if (endPixel >= 3) {
                    mDurationPosEnd = endPixel;
                }
                if (progressCanvas == null || TeldeFen.progressBitmap == null) {
                    TeldeFen.log("canvas or pbar are null");
                    progressCanvas = new Canvas(TeldeFen.getActivity().getProgressBitmap());
                }
                if (progressPaint == null) {
                    TeldeFen.log("paint is null");
                    progressPaint = new Paint();
                }
                // The bitmap is cleared, a grey band is drawn across the full width, then the
                // accent band up to the position; the band is 20 dp tall, centred.
                TeldeFen.progressBitmap.eraseColor(Color.TRANSPARENT);
                progressPaint.setColor(0xFF9E9E9E);

                int centerPixel = TeldeFen.progressBitmap.getHeight() / 2;
                int deltaPixel = (int) (density * 10);
                float top = centerPixel - deltaPixel;
                float right = msg.what;
                float bottom = centerPixel + deltaPixel;
                progressCanvas.drawRect(0, top, right, bottom, progressPaint);
                progressPaint.setColor(0xDDDDDDDD);
                double position = mp;
                // At exactly the end no accent band is drawn.
                if (position != totalDurationSpeedAdjusted) {
                    progressPaint.setColor(DrawableLayoutMapper.mapColorForLayout(DrawableLayoutMapper.colorAccent));
                    progressCanvas.drawRect(0, top, mDurationPosEnd, bottom, progressPaint);
                }
                Paint textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setAntiAlias(true);
                textPaint.setTextSize((int) (density * 12));
                // Total label: 240 000 ms gives 240 s, written "4:00". It is right-aligned using
                // about 6 dp per character plus 5 px, so at density 3 it starts 4 × 6 × 3 + 5 = 77
                // px from the right edge.
                double totalDurationInSeconds = (int) totalDurationSpeedAdjusted / 1000;
                double totalMinutesRaw = totalDurationInSeconds * 1.0 / 60.0;
                int totalMins = (int) Math.floor(totalMinutesRaw);
                int totalSecs = (int) (totalDurationInSeconds - Math.floor(totalMinutesRaw) * 60.0);
                String totalDuration2 = totalMins + ":" + (totalSecs < 10 ? "0" : "") + totalSecs;
                int startPixel = (int) (totalDuration2.length() * 6 * density) + 5;
                if (totalMins < 1000 && totalMins >= 0) {
                    progressCanvas.drawText(totalDuration2, msg.what - startPixel, (int) (density * 20), textPaint);
                }
                // The elapsed label rounds up to whole seconds: 61 200 ms gives 62 s, written
                // "1:02".
                int durationInSeconds = (int) Math.ceil(position * 1.0 / 1000.0);
                int minutes = (int) Math.floor(durationInSeconds * 1.0 / 60.0);
                int remainderSeconds = durationInSeconds - minutes * 60;
                // Within the last 3 seconds the total seconds are shown
                int seconds = totalSecs;
                if (!(totalDurationSpeedAdjusted - position < 3000.0)) {
                    seconds = remainderSeconds;
                }
                String mDurationPos = minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
                if (position != totalDurationSpeedAdjusted && minutes < 900000) {
                    progressCanvas.drawText(mDurationPos, 4.0f, (int) (density * 20), textPaint);
                }
                long now = System.currentTimeMillis();
                boolean updateDisplay;
                // A message handled within 166 ms of the last counted one does not reschedule, so
                // a second chain running that close to another one stops there.
                if (now - TeldeFen.lastRedrawTime < 166) {
                    updateDisplay = false;
                } else {
                    TeldeFen.lastRedrawTime = now;
                    updateDisplay = true;
                }
                // While playing, lastSeekTime follows the clock and the chain goes on; after
                // stopping it runs 5 s more, which covers redraws after a seek, then ends.
                if (FPService.mediaPlayer.playing) {
                    TeldeFen.lastSeekTime = now;
                }
                if ((now - TeldeFen.lastSeekTime < 5000 || FPService.mediaPlayer.playing) && updateDisplay) {
                    Handler mHandler = TeldeFenActivity.progressHandler;
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, msg.what, 0, 0, null), 500);
                }

                // A pending showModeToast request replaces the row invalidation once.
                if (showModeToast) {
                    trackList.clearFocus();
                    trackList.postDelayed(() -> refreshScrollPosition(), 500);
                    showModeToast = false;
                } else if (FPService.mediaPlayer.playing) {
                    // The current row's bar view is invalidated so it shows the redrawn bitmap.
                    View currentView = TeldeFen.currentView;
                    if (currentView != null) {
                        currentView.invalidate();
                        TeldeFen.currentView.requestLayout();
                    }
                }
            }
        }
    }

    /**
     * Counts down the auto-close time in the dialog title and cancels the dialog at zero.
     */
    public static class CountdownHandler extends Handler {
        WeakReference dialogRef;
        Context context;

        CountdownHandler(AlertDialog mShuffleDialog, Context context) {
            dialogRef = new WeakReference<>(mShuffleDialog);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Reference ref = dialogRef;
                // what is the seconds left. The tasks send 2 after 1 s to a dialog titled "… 3",
                // which then shows 2 and 1 and cancels at 0, about 3 s after opening; a dialog
                // that is no longer showing ends the countdown.
                if (ref != null && ref.get() != null && ((AlertDialog) dialogRef.get()).isShowing()) {
                    if (msg.what == 0) {
                        ((AlertDialog) dialogRef.get()).cancel();
                    } else {
                        if (context != null) {
                            ((AlertDialog) dialogRef.get()).setTitle(context.getResources().getString(R.string.closingin) + " " + msg.what);
                        }
                        sendEmptyMessageDelayed(msg.what - 1, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a directory and scrolls to the active track.
     */
    static class LoadDirectoryTask extends AsyncTask<String, Void, Void> {
        /**
         * Holds the activity weakly, so a task still running does not keep a finished activity in
         * memory.
         */
        private WeakReference<TeldeFenActivity> activityRef;

        LoadDirectoryTask(TeldeFenActivity activity, ProgressDialog dialog) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... paths) {
            // Runs off the UI thread. If the read fails, the emptied map set by songFinderClick
            // stays in place.
            try {
                FPService.folderItems = TeldeFen.getFilesInDirectory(activityRef.get(), paths[0], TeldeFen.tagsEnabled, 15);
            } catch (Exception e) {
                e.printStackTrace();
            }
            displayedPaths = new ArrayList<>(FPService.folderItems.keySet());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The shared dialog is closed and set to null, so the delayed show finds nothing to
            // show.
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            DisplayMetrics metrics = new DisplayMetrics();
            TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Scrolls to the active item in any folder, not only in the playing one.
            if (FPService.activeItemPath.length() > 0) {
                scrollToPosition(displayedPaths.indexOf(FPService.activeItemPath), metrics);
            }
            if (!FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() != 0) {
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.VISIBLE);
            } else {
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.INVISIBLE);
            }
            TeldeFen.refreshList();
        }
    }

    /**
     * Updates the progress dialog with the number of tracks found.
     */
    public static class ScanProgressHandler extends Handler {
        WeakReference dialogRef;
        WeakReference playerRef;
        /**
         * 1 reports the listed entries, 2 the recursive playlist.
         */
        int mode;

        ScanProgressHandler(ProgressDialog pdialog, TeldeFen player, int mode) {
            dialogRef = new WeakReference<>(pdialog);
            playerRef = new WeakReference<>(player);
            this.mode = mode;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (dialogRef.get() == null) {
                    return;
                }
                // It repeats every 100 ms only while the dialog is showing; once the dialog is
                // dismissed, the loop stops.
                if (((ProgressDialog) dialogRef.get()).isShowing()) {
                    if (mode == 1) {
                        ((ProgressDialog) dialogRef.get()).setMessage("Found tracks: " + FPService.folderItems.size());
                    }
                    if (mode == 2) {
                        ((ProgressDialog) dialogRef.get()).setMessage("Found tracks: " + FPService.getRecursivePlaylist().size());
                    }
                    sendEmptyMessageDelayed(0, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the files of a tag into the list.
     */
    static class LoadTagFilesTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<TeldeFenActivity> activityRef;
        /**
         * Filled in the background; the list's map takes it on the UI thread.
         */
        private final LinkedHashMap<String, FileItem> items = new LinkedHashMap<>();

        LoadTagFilesTask(TeldeFenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Long... tagIds) {
            try {
                TeldeFenActivity activity = activityRef.get();
                ArrayList files = new TagRepository(activity).getFilesForTag(tagIds[0]);
                // prefDefFileSort: 1 by date, 2 by size, 3 keeps the repository order, anything
                // else by name.
                int sortMode = AppPreferences.getInt("prefDefFileSort");
                if (sortMode == 1) {
                    Collections.sort(files, TeldeFen.dateComparator);
                } else if (sortMode == 2) {
                    Collections.sort(files, TeldeFen.sizeComparator);
                } else if (sortMode != 3) {
                    Collections.sort(files, TeldeFen.nameComparator);
                }
                // Keys are file paths, so a file that appears twice in the tag gets one row.
                for (File file : (ArrayList<File>) files) {
                    items.put(file.getPath(), new FileItem(file, TeldeFen.tagsEnabled));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Entries are appended to the folderItems that folderClick emptied before the task.
            FPService.folderItems.putAll(items);
            displayedPaths = new ArrayList<>(FPService.folderItems.keySet());
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Scrolls only when the tag being shown is the playing path.
                if (FPService.rootPath.equals(FPService.playingInPath)) {
                    scrollToPosition(displayedPaths.indexOf(FPService.activeItemPath), metrics);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() != 0) {
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.VISIBLE);
            } else {
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.INVISIBLE);
            }
            TeldeFen.refreshList();
            Log.d("TeldeFen", "notifyDataSetChanged, onPostExecute, loadfiletask");
        }
    }

    /**
     * Loads the entries of a playlist file into the list.
     */
    static class LoadPlaylistTask extends AsyncTask<String, Void, Void> {
        /**
         * Filled in the background; the list's map takes it on the UI thread.
         */
        private final LinkedHashMap<String, FileItem> items = new LinkedHashMap<>();

        @Override
        protected Void doInBackground(String... paths) {
            try {
                // Entries are keyed by their text; a path listed twice in the playlist keeps one
                // row, at its first place.
                M3uPlaylist playlist = new M3uPlaylist(new File(paths[0]));
                for (int i = 0; i < playlist.entries.size(); i++) {
                    items.put((String) playlist.entries.get(i), new FileItem((String) playlist.entries.get(i), TeldeFen.tagsEnabled));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Appended to the map that folderClick or songFinderClick emptied before starting the
            // task.
            FPService.folderItems.putAll(items);
            displayedPaths = new ArrayList<>(FPService.folderItems.keySet());
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                if (FPService.rootPath.equals(FPService.playingInPath)) {
                    scrollToPosition(displayedPaths.indexOf(FPService.activeItemPath), metrics);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() != 0) {
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.VISIBLE);
            } else {
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.INVISIBLE);
            }
            TeldeFen.refreshList();
            Log.d("TeldeFen", "notifyDataSetChanged, onPostExecute, loadfiletask");
        }
    }

    /**
     * Builds the playlist of a tag, starts playback and offers the shuffle choice.
     */
    static class LoadTagTask extends AsyncTask<Long, Void, Void> {
        /**
         * Created in onPostExecute; CountdownHandler cancels it when its countdown reaches 0.
         */
        AlertDialog shuffleDialog;
        Handler countdownHandler;
        Long tagId;
        PlaybackHistory history;
        /**
         * Order stored in the matching history entry: 1 means shuffled, 0 original.
         */
        int rememberedOrder = 0;
        private WeakReference<TeldeFenActivity> activityRef;

        LoadTagTask(TeldeFenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * A choice in the dialog applies the chosen order at once.
         */
        private void onOrderChosen(DialogInterface dialog, int which) {
            applyOrder(which);
        }

        @Override
        protected Void doInBackground(Long... tagIds) {
            try {
                tagId = tagIds[0];
                // Points TeldeFen.recursiveFiles at the current playlist.
                TeldeFen.recursiveFiles = FPService.getRecursivePlaylist();
                TeldeFenActivity activity = activityRef.get();
                // The tag's paths are stored unshuffled as playlistFiles, which "no shuffle"
                // restores later, and as the recursive playlist, shuffled first when shuffle is
                // on.
                ArrayList list = new TagRepository(activity).getPathsForTag(tagId);
                TeldeFen.service.setPlaylistFiles(new Vector<>(list));
                if (TeldeFen.isShuffle) {
                    Collections.shuffle(list);
                }
                FPService.setRecursivePlaylist(new Vector<>(list));
                // The first entry starts playing from the background thread; an empty tag starts
                // nothing.
                if (list.size() > 0) {
                    FPService.activeItemInFolder = 0;
                    FPService.currentItem = new FileItem((String) list.get(0), TeldeFen.tagsEnabled);
                    if (FPService.mediaPlayer.isPlaying()) {
                        FPService.mediaPlayer.stop(false);
                    }
                    if (FPService.currentItem.path != null) {
                        TeldeFen.service.playSong(FPService.currentItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AppCompatActivity activity = activityRef.get();
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            CharSequence[] choices = {activity.getResources().getString(R.string.popup_shuffle),
                    activity.getResources().getString(R.string.popup_noshuffle)};
            CharSequence[] choicesWithLast = {activity.getResources().getString(R.string.popup_shuffle),
                    activity.getResources().getString(R.string.popup_noshuffle), ""};
            // A history entry whose folder_path is "#" plus the tag id adds a third choice, "last
            // remembered", with its stored order.
            for (int i = 0; i < FPService.playbackHistory.size(); i++) {
                if ((history = (PlaybackHistory) FPService.playbackHistory.elementAt(i)).folder_path.equals("#" + tagId)) {
                    choicesWithLast[2] = activity.getResources().getString(R.string.popup_lastremembered);
                    rememberedOrder = history.order;
                    choices = choicesWithLast;
                    break;
                }
            }
            // The checked item is 1 when not shuffling, else 0.
            shuffleDialog = new AlertDialog.Builder(TeldeFen.getActivity())
                    .setTitle(activity.getResources().getString(R.string.closingin) + " 3")
                    .setSingleChoiceItems(choices, !TeldeFen.isShuffle ? 1 : 0, (dialog, which) -> onOrderChosen(dialog, which)).create();
            countdownHandler = new CountdownHandler(shuffleDialog, activity);
            // prefShufflePopup: Shuffle and NoShuffle apply at once, and Ask shows the dialog with
            // a 3 s countdown. Other values keep the order from doInBackground.
            switch (AppPreferences.getString("prefShufflePopup")) {
                case "Shuffle":
                    applyOrder(0);
                    break;
                case "Ask":
                    shuffleDialog.show();
                    countdownHandler.sendEmptyMessageDelayed(2, 1000);
                    break;
                case "NoShuffle":
                    applyOrder(1);
                    break;
                default:
                    break;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (FPService.rootPath.equals(FPService.playingInPath)) {
                scrollToPosition(displayedPaths.indexOf(FPService.activeItemPath), metrics);
            }
            TeldeFen.refreshList();
            Log.d("TeldeFen", "notifyDataSetChanged, onPostExecute2");
        }

        // 0 = shuffle, 1 = original order, 2 = last remembered
        void applyOrder(int which) {
            Vector playlist = FPService.getRecursivePlaylist();
            // Choice 2 with rememberedOrder 1 shuffles again, and with 0 restores playlistFiles;
            // other remembered values leave the playlist as it is.
            if (which == 0 || (which == 2 && rememberedOrder == 1)) {
                TeldeFen.isShuffle = true;
                Collections.shuffle(playlist);
            } else if (which == 1 || which == 2 && rememberedOrder == 0) {
                TeldeFen.isShuffle = false;
                playlist = new Vector<>(FPService.getPlaylistFiles());
            }
            // With an empty playlist nothing is played.
            if (playlist.size() == 0) {
                return;
            }
            FPService.currentItem = new FileItem((String) playlist.elementAt(0), TeldeFen.tagsEnabled);
            // For "last remembered" the stored song is looked up; the match becomes current with
            // its index and, if 0 or more, its stored position. When several entries match, the
            // last one wins.
            if (which == 2 && history != null) {
                for (int i = 0; i < playlist.size(); i++) {
                    if (((String) playlist.elementAt(i)).equals(history.song_path)) {
                        FPService.currentItem = new FileItem((String) playlist.elementAt(i), TeldeFen.tagsEnabled);
                        FPService.activeItemInFolder = i;
                        if (FPService.mediaPlayer != null) {
                            int position = history.position;
                            if (position >= 0) {
                                FPService.songPosition = position;
                            }
                        }
                    }
                }
            }
            FPService.setRecursivePlaylist(playlist);
            // Any playing track is stopped and the chosen first item starts; the menu is rebuilt
            // so the shuffle icon matches.
            if (FPService.mediaPlayer.isPlaying()) {
                FPService.mediaPlayer.stop(false);
            }
            TeldeFen.service.playSong(FPService.currentItem);
            TeldeFen.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Loads a folder into the list and scrolls to the active track.
     */
    static class LoadFolderTask extends AsyncTask<String, Void, Void> {
        private WeakReference<TeldeFenActivity> activityRef;

        LoadFolderTask(TeldeFenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private static void scrollToActiveTrack(DisplayMetrics metrics) {
            DisplayMetrics currentMetrics = new DisplayMetrics();
            TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(currentMetrics);
            scrollToPosition(displayedPaths.indexOf(FPService.activeItemPath), metrics);
        }

        @Override
        protected Void doInBackground(String... paths) {
            try {
                // Runs off the UI thread and replaces the listing and its key order together.
                FPService.folderItems = TeldeFen.getFilesInDirectory(activityRef.get(), paths[0], TeldeFen.tagsEnabled, 15);
                displayedPaths = new ArrayList<>(FPService.folderItems.keySet());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // In the playing folder the scroll waits 500 ms for layout; elsewhere the list
                // jumps to position 1.
                if (FPService.rootPath.equals(FPService.playingInPath)) {
                    trackList.postDelayed(() -> scrollToActiveTrack(metrics), 500);
                } else {
                    scrollToPosition(1, metrics);
                    TeldeFen.log("setSelectionFromTop - reset to 0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!FPService.rootPath.equals(FPService.playingInPath) && FPService.activeItemPath.length() != 0) {
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.VISIBLE);
            } else {
                TeldeFen.getActivity().whereWasIButton.setVisibility(View.INVISIBLE);
            }
            TeldeFen.refreshList();
            Log.d("TeldeFen", "notifyDataSetChanged, loadfiletask");
        }
    }

    /**
     * Collects a folder tree into the playlist, starts playback and offers the shuffle choice.
     */
    static class ShuffleFolderTask extends AsyncTask<String, Void, Void> {
        AlertDialog shuffleDialog;
        Handler countdownHandler;
        String folderPath;
        PlaybackHistory history;
        /**
         * Order stored in the matching history entry: 1 means shuffled, 0 original.
         */
        int rememberedOrder = 0;
        private WeakReference<TeldeFenActivity> activityRef;

        ShuffleFolderTask(TeldeFenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Unlike LoadTagTask, the dialog is also closed after a choice.
         */
        private void onOrderChosen(DialogInterface dialog, int which) {
            applyOrder(which);
            dialog.cancel();
        }

        @Override
        protected Void doInBackground(String... paths) {
            String path = folderPath = paths[0];
            // directoryCount is reset before collectFilesInTree, because the folder shuffle below
            // depends on it.
            TeldeFen.directoryCount = 0;
            // Fills TeldeFen.filePaths for the whole tree. The original, unshuffled copy
            // is stored before any shuffle, so "no shuffle" can restore it later.
            try {
                TeldeFen.collectFilesInTree(path);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The collected list is reversed first; this reversed order is what "no shuffle"
            // restores later.
            Collections.reverse(TeldeFen.filePaths);
            TeldeFen.service.setPlaylistFiles(new Vector<>(TeldeFen.filePaths));
            if (TeldeFen.isShuffle) {
                Collections.shuffle(TeldeFen.filePaths);
                // With more than one directory, the shuffled list also goes through
                // shuffleByFolder.
                if (TeldeFen.directoryCount > 1) {
                    TeldeFen.filePaths = TeldeFen.shuffleByFolder(TeldeFen.filePaths);
                }
            }
            FPService.setRecursivePlaylist(TeldeFen.filePaths);
            // The first entry starts playing from the background thread; an empty tree starts
            // nothing.
            if (TeldeFen.filePaths.size() > 0) {
                FPService.activeItemInFolder = 0;
                FPService.currentItem = new FileItem(TeldeFen.filePaths.elementAt(FPService.activeItemInFolder), TeldeFen.tagsEnabled);
                if (FPService.mediaPlayer != null && FPService.mediaPlayer.isPlaying()) {
                    FPService.mediaPlayer.stop(false);
                }
                if (FPService.currentItem.path != null) {
                    TeldeFen.service.playSong(FPService.currentItem);
                }
            }
            // The shared list is released once handed to setRecursivePlaylist.
            // FPService.getRecursivePlaylist() is the reference from here on.
            TeldeFen.filePaths = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppCompatActivity activity = activityRef.get();
            CharSequence[] choices = {activity.getResources().getString(R.string.popup_shuffle),
                    activity.getResources().getString(R.string.popup_noshuffle)};
            CharSequence[] choicesWithLast = {activity.getResources().getString(R.string.popup_shuffle),
                    activity.getResources().getString(R.string.popup_noshuffle), ""};
            // A history entry for this folder path adds the third choice, "last remembered", with
            // its stored order.
            for (int i = 0; i < FPService.playbackHistory.size(); i++) {
                if ((history = (PlaybackHistory) FPService.playbackHistory.elementAt(i)).folder_path.equals(folderPath)) {
                    choicesWithLast[2] = activity.getResources().getString(R.string.popup_lastremembered);
                    rememberedOrder = history.order;
                    choices = choicesWithLast;
                    break;
                }
            }
            int checkedItem = !TeldeFen.isShuffle ? 1 : 0;
            // When the user picked "last remembered" the last time and history exists, it is
            // applied at once and shown checked.
            if (choices.length == 3 && TeldeFen.useLastRemembered) {
                applyOrder(2);
                checkedItem = 2;
            }
            shuffleDialog = new AlertDialog.Builder(TeldeFen.getActivity())
                    .setTitle(activity.getResources().getString(R.string.closingin) + " 3")
                    .setSingleChoiceItems(choices, checkedItem, (dialog, which) -> onOrderChosen(dialog, which)).create();
            countdownHandler = new CountdownHandler(shuffleDialog, activity);
            // Ask counts down from 3 s and AskLong from 9 s (what 8 sent after 1 s).
            switch (AppPreferences.getString("prefShufflePopup")) {
                case "Shuffle":
                    applyOrder(0);
                    break;
                case "Ask":
                    try {
                        shuffleDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    countdownHandler.sendEmptyMessageDelayed(2, 1000);
                    break;
                case "NoShuffle":
                    applyOrder(1);
                    break;
                case "AskLong":
                    try {
                        shuffleDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    countdownHandler.sendEmptyMessageDelayed(8, 1000);
                    break;
                default:
                    break;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            TeldeFen.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (FPService.rootPath.equals(FPService.playingInPath)) {
                scrollToPosition(displayedPaths.indexOf(FPService.activeItemPath), metrics);
            }
            TeldeFen.refreshList();
            Log.d("TeldeFen", "notifyDataSetChanged, onPostExecute");
        }

        // 0 = shuffle, 1 = original order, 2 = last remembered
        void applyOrder(int which) {
            Vector playlist = FPService.getRecursivePlaylist();
            // Remembers whether "last remembered" was chosen, for the next folder.
            TeldeFen.useLastRemembered = which == 2;
            // Shuffle is on for choice 0, and for choice 2 when the remembered order was shuffled.
            TeldeFen.isShuffle = which == 0 || which == 2 && rememberedOrder == 1;
            if (which == 0) {
                Collections.shuffle(playlist);
                FPService.songPosition = 0;
                TeldeFen.log("songpos reset 8");
                FPService.activeItemInFolder = 0;
            }
            // Original order restarts at the first track from 0:00.
            if (which == 1 || which == 2 && rememberedOrder == 0) {
                playlist = new Vector<>(FPService.getPlaylistFiles());
                FPService.songPosition = 0;
                TeldeFen.log("songpos reset 9");
                FPService.activeItemInFolder = 0;
            }
            if (which == 2 && rememberedOrder == 1) {
                // Restore the remembered shuffled order from the stored hash index
                PlaybackHistory remembered = history;
                if (remembered != null) {
                    int[] index = remembered.index;
                    // history.index holds the hashCodes of the remembered order, and each path
                    // goes to the slot holding its hash. Index [h(c), h(a), h(b)] with playlist
                    // [a, b, c] rebuilds [c, a, b]. The stored order is used only when its length
                    // equals the playlist size.
                    if (index != null && index.length == playlist.size()) {
                        Vector ordered = new Vector<>();
                        ordered.setSize(history.index.length);
                        for (int i = 0; i < playlist.size(); i++) {
                            String path = (String) playlist.get(i);
                            int slot = TeldeFen.indexOfInt(history.index, path.hashCode());
                            if (slot >= 0) {
                                ordered.setElementAt(path, slot);
                            }
                        }
                        // Slots that no path filled become "", so the playlist keeps its length.
                        for (int i = 0; i < ordered.size(); i++) {
                            if (ordered.get(i) == null) {
                                ordered.setElementAt("", i);
                            }
                        }
                        playlist = ordered;
                    }
                }
            }
            if (playlist.size() == 0) {
                return;
            }
            FPService.currentItem = new FileItem((String) playlist.elementAt(0), TeldeFen.tagsEnabled);
            // As in LoadTagTask: the remembered song becomes current with its index and stored
            // position.
            if (which == 2 && history != null) {
                for (int i = 0; i < playlist.size(); i++) {
                    if (((String) playlist.elementAt(i)).equals(history.song_path)) {
                        FPService.currentItem = new FileItem((String) playlist.elementAt(i), TeldeFen.tagsEnabled);
                        FPService.activeItemInFolder = i;
                        if (FPService.mediaPlayer != null) {
                            int position = history.position;
                            if (position >= 0) {
                                FPService.songPosition = position;
                            }
                        }
                    }
                }
            }
            // The chosen order becomes the service playlist before playback starts.
            FPService.setRecursivePlaylist(playlist);
            if (FPService.mediaPlayer.isPlaying()) {
                FPService.mediaPlayer.stop(false);
            }
            TeldeFen.service.playSong(FPService.currentItem);
            TeldeFen.getActivity().invalidateOptionsMenu();
        }
    }
}
