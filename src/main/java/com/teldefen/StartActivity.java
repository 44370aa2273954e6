/*
 * Splash activity that starts and binds the playback service and, once the binding connects, runs
 * a background task that restores saved player state and then opens the next screen. onStart
 * starts the service, binds it and records the launch Uri. onServiceConnected starts
 * StartupLoadTask and the service notification. The task's background step fills static fields on
 * FPService and TeldeFen (queue, history, deleted dirs, equalizer tables, track positions, folder
 * listing) and reports each stage as a progress message shown in the splash text. Its post-execute
 * step resolves the launched file, copying content into cacheDir when needed, may start autoplay,
 * and finishes this activity.
 */
package com.teldefen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.util.StorageUtils;

import com.folderplayerpro.direct.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class StartActivity extends Activity {

    /**
     * Set from getCacheDir in onCreate, which runs before the load task, so copyUriToCache has a
     * target directory when openNextScreen calls it.
     */
    static File cacheDir;
    /**
     * Path of the file the app was launched with. onStart takes it from the intent data,
     * openNextScreen replaces it for content Uris, and a non-null value sends the path to the next
     * screen instead of running autoplay.
     */
    public static String clickedFilePath;
    /**
     * Read from the "folderItemPath" preference during loading; openNextScreen uses it as the
     * autoplay target when the active path is a directory.
     */
    String folderItemPath;
    /**
     * Set to 0 when saved state is loaded.
     */
    public int folderItemIndex = 40;
    /**
     * Tracks the binding state as reported by the two connection callbacks.
     */
    boolean serviceBound = false;
    @Override
    protected void onDestroy() {
        // The service is bound through the application context, so it is unbound through the same
        // context; unbindService throws when the connection is not bound, hence the catch.
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * State loading waits for this callback, so the startup task runs only after the binding to
     * FPService succeeds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder result) {
            TeldeFen.log("Service Connected (SA)");
            serviceBound = true;

            TeldeFen.log("Executing ShowDialogTask ...");
            // The activity is passed as the task's single parameter and kept as its context for
            // building intents.
            new StartupLoadTask().execute(StartActivity.this);

            TeldeFen.log("createNotification - SA");
            FPService.startNotification();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
          TeldeFen.log("FPSA: inServiceDisconnected");
        }
    };

    /**
     * Overwrites destinationFile. A null stream returns without creating the file, and after an I/O
     * error the partial file is deleted, so a file left behind is complete.
     */
    public static void copyUriToFile(Context context, Uri sourceUri, File destinationFile) {

                try (InputStream inputStream = context.getContentResolver().openInputStream(sourceUri)) {

                    if (inputStream == null) {
                        return;
                    }
                    try (OutputStream outputStream = new FileOutputStream(destinationFile)) {
                        streams.StreamUtils.copy(inputStream, outputStream);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // a partial copy is not left behind as if it were whole
                    destinationFile.delete();
                }
    }

    /**
     * Takes the text after the last '/' of the Uri path: "/docs/song.mp3" gives "song.mp3", a path
     * ending in '/' gives "", and a path without '/' gives null.
     */
    public static String getFileNameFromUri(Uri uri) {
        if (uri == null) return null;
        String fileName = null;
        String path = uri.getPath();
        int cut = path.lastIndexOf('/');
        if (cut != -1) {
            fileName = path.substring(cut + 1);
        }
        return fileName;
    }
    /**
     * Data Uri of the launching intent, set in onStart and read by openNextScreen to decide
     * whether a content Uri must be resolved or copied.
     */
    static Uri launchUri;





    /**
     * Returns null when the Uri yields no name or the name would land outside cacheDir. Otherwise
     * the absolute path is returned whether or not the copy left a file; openNextScreen checks
     * that the file exists before using it.
     */
    public static String copyUriToCache(Context context, Uri sourceUri) {
        String fileName = getFileNameFromUri(sourceUri);
        if (fileName == null || fileName.length() <= 0) return null;
        File appOutputDir = new File(cacheDir,fileName);
        // A name such as ".." resolves to the parent of cacheDir, whose parent is not cacheDir, so
        // the copy is refused.
        if (!isDirectChild(cacheDir, appOutputDir)) return null;
        copyUriToFile(context,sourceUri,appOutputDir);
        return appOutputDir.getAbsolutePath();
    }

    /**
     * Compares canonical forms, so "." and ".." segments and symbolic links are resolved before
     * the check; a null dir is treated as the current directory, and any IOException counts as not
     * a child.
     */
    private static boolean isDirectChild(File dir, File file) {
        try {
            File base = (dir != null ? dir : new File("")).getCanonicalFile();
            return base.equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Starts FPService through ContextCompat, which uses startForegroundService on API 26 and
     * above and startService below, and then binds it with BIND_AUTO_CREATE through the
     * application context. The intent carries the MediaBrowserService action.
     */
    void startAndBindService() {
        Intent intent = new Intent(this, FPService.class);
        intent.setAction(MediaBrowserService.SERVICE_INTERFACE);
        TeldeFen.log("SA: Starting service...");
        // Start the service
        ContextCompat.startForegroundService(this, intent);

        Log.d("TeldeFen","FPSA: Binding service...");

        getApplicationContext().bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
        Log.d("TeldeFen","FPSA: OnStart finished");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        TeldeFenActivity.terminateApp = false;
        // On API 30 and above, without all-files storage access, the permission activity is opened
        // and this activity is finished.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                startActivityForResult(
                        new Intent(getApplicationContext(), RequestDirectPermissionsActivity.class), 0);
                finish();
            }
        }
        // An "EXIT" extra set to true closes the splash.
        if(this.getIntent().getBooleanExtra("EXIT",false))
        {
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        cacheDir = getCacheDir();
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Russian and Ukrainian locales turn isSeeking on; nothing here turns it off, so it keeps
        // any earlier value in the process.
        if(getResources().getConfiguration().locale.getLanguage().equals("ru") || getResources().getConfiguration().locale.getLanguage().equals("uk")){
            TeldeFen.isSeeking = true;
        }

        // isHuaweiLollipop is true only on Huawei devices running Android 5.0 or 5.1 (API 21 or 22). It
        // is reset to false on every other start.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) &&
        Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei"))
        {
            TeldeFen.isHuaweiLollipop = true;
        }
        else
            TeldeFen.isHuaweiLollipop = false;

        // Each onStart starts and binds the service again; the load task begins from
        // onServiceConnected, not from here.
        startAndBindService ();

        // get extra uri from intent
        Intent intent = getIntent();
        if (intent != null) {
            TeldeFen.log("> Got intent : " + intent);
            TeldeFen.log("> Getdatastring : " + intent.getDataString());
            // For a content Uri, getPath is not a file system path; openNextScreen replaces it
            // with a resolved path or a cached copy.
            launchUri = intent.getData();
            if ( launchUri != null) {
                clickedFilePath = launchUri.getPath();
                Toast.makeText(this, clickedFilePath, Toast.LENGTH_LONG).show();
            }
            else clickedFilePath = null;
        }

        // Both paths are cleared on every start.
        TeldeFen.selectedPath = null;
        TeldeFen.tempPath = null;
    }

    /**
     * Loads state off the main thread. Progress strings go to showStatus and completion to
     * openNextScreen, both on the main thread; there is no result value.
     */
    class StartupLoadTask extends  AsyncTask<Context,String,Void> {

        Context context;;

        @Override
        protected Void doInBackground(Context... params) {
            context = params[0];

            publishProgress("Starting ...");
            LinkedHashMap<Integer, Integer> oldPositionHistory;
            boolean isApplicationInitialized = false;
            final TeldeFen teldeFen = (TeldeFen)StartActivity.this.getApplication();

            // The app counts as initialized when the service exists, the recursive playlist is
            // non-empty and a folder listing exists. Then loading is skipped, but onPostExecute
            // still opens the next screen.
            if(TeldeFen.service != null && FPService.getRecursivePlaylist()!= null && FPService.getRecursivePlaylist().size() > 0 && FPService.folderItems != null) {
                isApplicationInitialized = true;
            }else
                isApplicationInitialized = false;

            if (isApplicationInitialized) {
                publishProgress("Already initialized!");
                return null;
            }

            TeldeFen.log("SA: Getting preferences");
            // State is loaded from preferences only when no TeldeFenActivity exists. Otherwise
            // the in-memory state is kept.
            if(TeldeFen.getActivity() == null) {

                TeldeFen.log("SA: No FPA exists. Loading state");

                // Load user preferences
                SharedPreferences pref = getSharedPreferences("app", Context.MODE_PRIVATE);
                TeldeFen.loadPreferences(pref);
                try {
                    // Each key defaults to "", so a key that was never saved skips its section
                    // below.
                    String StrHistory = pref.getString("history", "");
                    String StrDeletedDirs = pref.getString("deletedDirs", "");
                    String StrQueue = pref.getString("queue","");
                    String StrFolderQueue = pref.getString("folderqueue","");
                    String StrPositionHistory = pref.getString("trackPositionHistory", "");
                    String StrPositionHistoryLong = pref.getString("trackPositionHistoryLong", "");
                    String StrEqSettings = pref.getString("EqSettings","");
                    String StrEqSettingsCustom = pref.getString("EqSettingsCustom","");

                    // The queue is reset before reading, so a missing key or a failed
                    // deserialization leaves an empty queue. folderQueue is not reset and is
                    // replaced only when its key has a value.
                    FPService.queueItems = new Vector<>();

                    if(!StrQueue.equals("")) {
                        try {
                            TeldeFen.log("Loading Queue");
                            FPService.queueItems = (Vector<FileItem>) TeldeFen.deserialize(StrQueue);
                            if (!StrFolderQueue.isEmpty())
                                 FPService.folderQueue = (HashMap <String,Boolean>) TeldeFen.deserialize(StrFolderQueue);
                            TeldeFen.log("Loaded " + FPService.queueItems.size());
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    publishProgress("Loading History");
                    // Same reset-first rule as the queue: a failure leaves an empty history.
                    FPService.playbackHistory = new Vector<>();
                    if(!StrHistory.equals("")) {
                        try {
                            FPService.playbackHistory = (Vector<String>) TeldeFen.deserialize(StrHistory);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    TeldeFen.log("Loaded history size: " + FPService.playbackHistory.size());

                    FPService.deletedDirs = new Vector<>();
                    if(!StrDeletedDirs.equals("")) {
                        try {
                            FPService.deletedDirs = (Vector<String>) TeldeFen.deserialize(StrDeletedDirs);

                            // Go through deleted dir list and check each directory to see if it exists. If it does not, remove from list.
                            for (Iterator<String> dirs = FPService.deletedDirs.iterator(); dirs.hasNext(); ) {
                                if(!new File(dirs.next()).exists()){
                                    // file does not exist
                                    dirs.remove();
                                }
                            }

                            // truncate deleted dir list if it is over 100
                            int amount = FPService.deletedDirs.size()-100;
                            if(amount>0) {
                                // The view covers the first entries of the Vector, and clearing it
                                // removes them from the Vector: 130 dirs give amount 30, and the
                                // first 30 are dropped, leaving 100.
                                List<String> sublist = FPService.deletedDirs.subList(0, amount);
                                sublist.clear(); // remove them from the vector
                            }

                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                    publishProgress("Setting Equalizer");
                    // Both tables are reset before reading, so any table whose preference is
                    // missing or unreadable ends up empty.
                    TeldeFen.bandLevels = new Hashtable<>();
                    // customBandLevels is filled from the EqSettingsCustom preference. Both tables
                    // start empty.
                    TeldeFen.customBandLevels = new Hashtable<>();
                    if(!StrEqSettings.equals("")) {
                        try {
                            TeldeFen.bandLevels = (Hashtable<String, Integer>) TeldeFen.deserialize(StrEqSettings);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                    if(!StrEqSettingsCustom.equals("")) {
                        try {
                            TeldeFen.customBandLevels = (Hashtable<String, Integer>) TeldeFen.deserialize(StrEqSettingsCustom);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    //Load track positions for resuming from where you left off
                    publishProgress("Building track positions");
                    // Positions were saved in two formats. The Integer-valued
                    // "trackPositionHistory" is preferred when present and converted to Long
                    // values; otherwise the Long map is read directly.
                    if(!StrPositionHistory.equals("")) {
                        try {
                            oldPositionHistory = (LinkedHashMap<Integer, Integer>) TeldeFen.deserialize(StrPositionHistory);

                            TeldeFen.service.positionHistory = new LinkedHashMap<>();

                            for (Map.Entry<Integer, Integer> entry : oldPositionHistory.entrySet()) {
                                TeldeFen.service.positionHistory.put(entry.getKey(), (long) entry.getValue());
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    } else if(!StrPositionHistoryLong.equals("")) {
                        try {
                            TeldeFen.service.positionHistory = (LinkedHashMap<Integer, Long>) TeldeFen.deserialize(StrPositionHistoryLong);
                            // To prevent bloating do a quick cleanup
                            if (TeldeFen.service.positionHistory != null)
                                if (TeldeFen.service.positionHistory.size() > 250) {
                                    // Removes entries from the start of the map's iteration order
                                    // until 200 remain, and only when there were more than 250:
                                    // 260 entries lose their first 60.
                                    for (Iterator<Integer> it = TeldeFen.service.positionHistory.keySet().iterator(); it.hasNext() && TeldeFen.service.positionHistory.size() > 200; ) {
                                        it.next();
                                        it.remove();
                                    }

                                }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                } catch (Exception err) {
                    err.printStackTrace();
                }

                publishProgress("Loading playlist ...");
                TeldeFen.log("SA: Loading playlist ...");
                try {
                    // Reads playlist.dat from the app's private files. A missing file is logged
                    // and loading continues.
                    TeldeFen.restorePlaylist(pref, StartActivity.this.openFileInput("playlist.dat"));
                } catch (FileNotFoundException e) {
                    TeldeFen.log("Failed to load playlist - file not found (SA)");
                    e.printStackTrace();
                }
                folderItemIndex = 0;
                folderItemPath = pref.getString("folderItemPath", "");
                // An empty folderItemPath leaves activeItemInFolder and currentItem unchanged.
                if (!folderItemPath.equals(""))
                {
                    FPService.activeItemInFolder = pref.getInt("activeItemInFolder",0);
                    FPService.currentItem = new FileItem(folderItemPath,TeldeFen.tagsEnabled);
                }
                TeldeFen.log("Configuring Media Player ...");
                publishProgress("Configuring Media Player ...");
                // The player and the equalizer are set up only once per process. A player created
                // by an earlier run is kept as is.
                if (FPService.mediaPlayer == null) {
                    FPService.mediaPlayer = new CrossfadePlayer(StartActivity.this);

                    // Except on devices below API 26 from the manufacturer named in the check, the
                    // new player is marked playing and then paused, so it starts out in the paused
                    // state.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || !Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei")) {

                        FPService.mediaPlayer.playing = true;
                        FPService.mediaPlayer.pause(false);

                    }
                    publishProgress("Configuring Equalizer ...");
                    teldeFen.setupEqualizer();
                }

                TeldeFen.log("Media Player config done");

                // songPos may have been stored as an int; getLong then throws ClassCastException,
                // and the int value is read instead.
                try { FPService.songPosition = pref.getLong("songPos", 0); } catch (Exception e1) { FPService.songPosition = pref.getInt("songPos", 0); }

                TeldeFen.log("Loading SongPos: " + FPService.songPosition);
                publishProgress("Loading song position ...");

                // The order matters: default "/", then the home-dir preference overrides it, and
                // the result is checked last, so a home dir that is missing or not a directory
                // falls back to "/".
                if(FPService.rootPath == null || FPService.rootPath.equals(""))
                    FPService.rootPath = "/";
                if(AppPreferences.getString("prefStartInHomeDir").equals("on"))
                    FPService.rootPath = AppPreferences.getString( "prefHomeDir");

                File homeDir = new File(FPService.rootPath);

                if(!(homeDir.exists() && homeDir.isDirectory()))
                    FPService.rootPath = "/";

                publishProgress("Loading track list ("+(TeldeFen.tagsEnabled?"with":"no")+" tags) ...");

                try {
                    // A failure here is logged and leaves folderItems and displayedPaths with
                    // their earlier values.
                    FPService.folderItems = TeldeFen.getFilesInDirectory(teldeFen, FPService.rootPath, TeldeFen.tagsEnabled, 15);
                    TeldeFenActivity.displayedPaths = new ArrayList<>(FPService.folderItems.keySet());
                    TeldeFen.log("SA: loaded filelist size:"+FPService.folderItems.size());
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Without shuffle, the play order is a shallow copy of the folder listing in the
                // same order.
                if(!TeldeFen.isShuffle){
                    FPService.activeItems = (LinkedHashMap<String, FileItem>) FPService.folderItems.clone();
                }

                try {
                    // When the saved active path names a plain file in the listing,
                    // activeItemInFolder becomes -1. With shuffle and no saved position, the order
                    // is also reshuffled with that file first.
                    if (FPService.activeItemPath.length() > 0) {

                        FileItem item = FPService.folderItems.get(FPService.activeItemPath);
                        if (item != null) {
                            if (!item.isDirectory() && !item.isVirtual()) {

                                // Shuffle keeping the active item first when no song position was saved
                                if (TeldeFen.isShuffle && FPService.songPosition == 0) {
                                    FPService.activeItems = TeldeFen.shuffleKeepingFirst(FPService.folderItems, FPService.activeItemPath);
                                }

                                FPService.activeItemInFolder = -1;
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                publishProgress("Initializing playlist completed");
            }
            else {
                TeldeFen.log("SA: FPA exists, skipping restoring state");
            }

            return null;
        }

        /**
         * Shows the first progress string in the splash's loadingStatus view; it is called from
         * onProgressUpdate, so it runs on the main thread.
         */
        protected void showStatus(String... values) {
            TextView progressTextView = (TextView) findViewById(R.id.loadingStatus);
            progressTextView.setText(values[0]);
        }

        /**
         * The target is TeldeFenActivity, or UISelector when prefUILayout is 0. It then resolves
         * the launched file or runs autoplay, opens the target and finishes the splash.
         */
        protected void openNextScreen(Void result) {

            Intent intent = new Intent(context, TeldeFenActivity.class);

            // Show UI selector
            Intent uiSelectorIntent = new Intent(context, UISelector.class);
            if (AppPreferences.getInt("prefUILayout") == 0)
                intent = uiSelectorIntent;

            TeldeFen.log("UI selector?: " + (AppPreferences.getInt("prefUILayout") == 0));

            try {
                TeldeFen.log("Preparing clickedFilePath: ");

                // Only content Uris are resolved: first to a real path through StorageUtils, and
                // if that yields nothing, to a copy in cacheDir. Other schemes keep the path set
                // in onStart. An exception is logged and leaves clickedFilePath as it was.
                if (launchUri != null) {
                    final String scheme = launchUri.getScheme();
                    final TeldeFen teldeFen = (TeldeFen) StartActivity.this.getApplication();
                    // Check if incoming file is content
                    if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                        TeldeFen.log("is content?: " + ContentResolver.SCHEME_CONTENT.equals(launchUri.getScheme()));
                        // Get actual filename
                        clickedFilePath = StorageUtils.getFilePathFromUri(launchUri,teldeFen);
                        // unknown filename
                        if (clickedFilePath == null || clickedFilePath.equals("")) {
                            clickedFilePath = copyUriToCache(teldeFen, launchUri);  // Copy to cache dir

                        }

                        TeldeFen.log("clickedFilePath: " + clickedFilePath);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            // For an existing file, "/sdcard/Music/a.mp3" passes updatePath "/sdcard/Music" and
            // the full path, and also sets rootPath to that folder with updatePending. A path that
            // does not exist does nothing, and autoplay is skipped too, because that branch is the
            // else.
            if (clickedFilePath != null) {
                File clickedFile = new File(clickedFilePath);
                Log.d("TeldeFen","clickedFilePath found: " + clickedFilePath);
                if (clickedFile.exists()) {
                    intent.putExtra("updatePath", clickedFile.getParent());
                    // FullPath has the file name
                    intent.putExtra("updateFullPath", clickedFilePath);

                    FPService.rootPath = clickedFile.getParent();

                    TeldeFen.updatePending = true;
                }

            } else if ((TeldeFen.startedOnBoot && TeldeFen.lastPlayState.equals("play")) || AppPreferences.getBoolean("prefPlayOnStartEnable")) {
				
				// The autoplay target is the saved folderItemPath for a directory, or the file
				// itself otherwise. Playback starts only when the service exists and nothing is
				// playing. startedOnBoot is cleared either way.
				FileItem intentItem=null;
				File file = new File(FPService.activeItemPath);
                if (file.exists()) {

                    if(file.isDirectory() && folderItemPath != null && !folderItemPath.equals("")){
                        intentItem = new FileItem(folderItemPath,true);

                    }
                    else if(!file.isDirectory()) {
                        intentItem = new FileItem(file,true);

                    }
				}

                // Trigger music to start on boot if play state is set, or preference is set "Autoplay on startup"
                if(intentItem != null && TeldeFen.service != null) {
                    TeldeFen.log("Trying to start on boot: " + intentItem.getPath());
                    // A player that is already playing is left alone.
                    if (!FPService.mediaPlayer.playing)
                        TeldeFen.service.playSong(intentItem);
                }
                TeldeFen.startedOnBoot = false;
			}

            // The splash finishes right after opening the next screen, so Back does not return to
            // it.
            startActivityForResult(intent, 0);

            finish();

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread after doInBackground returns, including when loading was
            // skipped.
            openNextScreen(result);

        }

        @Override
        protected void onProgressUpdate(String... values) {

            showStatus(values);

        }

    }

}
