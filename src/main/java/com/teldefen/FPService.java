/*
 * Runs the app's media browser service. It keeps the shared playback state in static fields, picks
 * the next track, and reports what is playing to the media session, the home-screen widgets,
 * broadcasts and saved preferences. Control arrives from the session callback, the widget and
 * Bluetooth receivers, the call-state listeners, browse clients and the player's track-end
 * listener; most of these paths end in playSong, which loads the CrossfadePlayer and then pushes
 * metadata and widget updates. A track comes from queueItems first, then from recursivePlaylist
 * indexed by activeItemInFolder when the active entry is a directory or virtual item, and
 * otherwise from the ordered activeItems map keyed by path. playSequence decides what happens when
 * a track ends, and saveState writes this state so restoreSavedState can rebuild it in a new
 * process.
 */
package com.teldefen;

import static com.teldefen.TeldeFen.log;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.media.MediaBrowserServiceCompat;

import app.util.GearheadCheck;
import app.util.WearableCheck;
import com.folderplayerpro.direct.R;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FPService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Value of activeItemInFolder when no recursive-playlist index is in use. The folder branches
     * of prepareNextSong, processCurrentSong and processNextSong skip the playlist while the index
     * is negative.
     */
    private static final int INDEX_NONE = -1;
    /**
     * Root id given to system UI and Bluetooth clients. onLoadChildren answers it with a null
     * result, so those clients can connect but get no items to browse.
     */
    private static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    /**
     * Root id for all other clients. Under it onLoadChildren lists shortcuts, storage roots and
     * tags, or the home folder when prefHomeDir is not "/".
     */
    private static final String MEDIA_ID_ROOT = "__ROOT__";
    public static AudioManager audioManager;
    public static CrossfadePlayer mediaPlayer;
    /**
     * Position in milliseconds used for resuming and seeking. It is reset to 0 before each new
     * track and copied from the player on save, on transient focus loss and on an off-hook call.
     * saveCoreState writes it as songPos.
     */
    public static long songPosition;
    public static Vector dirShortcuts = null;
    public static String lastFolderPath = "";
    public static String lastMovedFileDir = "/";
    /**
     * Index of the playing entry in recursivePlaylist, or INDEX_NONE. It only has meaning while
     * activeItemPath names a directory or virtual item. updateMediaSession shows it 1-based.
     */
    public static int activeItemInFolder = INDEX_NONE;
    /**
     * Set by playSong for each track: the item's own gain when prefReplayGain is on, otherwise
     * 1.0.
     */
    public static float replayGain = 1.0f;
    /**
     * Content URIs reported by the media scan that deleteCurrentFile starts on API 30 and above
     * when a file could not be deleted. The list is created there on first need.
     */
    public static ArrayList mediaScanUris;
    /**
     * True while the volume is lowered for a transient focus loss. It is cleared when focus comes
     * back and the player volume is reapplied.
     */
    protected static boolean duckedForFocus;
    public static Bitmap playButtonBitmap, pauseButtonBitmap, defaultAlbumArt;
    public static RemoteViews widget41Views, widget51Views, widget51BckViews, widget31BckViews;
    public static ComponentName widget41Component, widget51Component, widget51BckComponent, widget31BckComponent;
    public static AppWidgetManager appWidgetManager;
    public static Vector deletedDirs = null;
    /**
     * Track taken from recursivePlaylist for the current folder or virtual item. Sequence 0 clears
     * it when a folder ends, and saveCoreState stores its path as folderItemPath, or "" when it is
     * null.
     */
    public static FileItem currentItem = null;
    /**
     * Maps each queued directory path to a Vector of the file paths still to play from it.
     * playQueueItem takes one path from the front on each call.
     */
    public static HashMap folderQueue = null;
    /**
     * Ordered map of the list being played, keyed by path. TeldeFen.getNextKey, getPreviousKey and
     * getFirstKey walk it in insertion order.
     */
    public static LinkedHashMap<String, FileItem> activeItems;
    /**
     * The list that is shown or browsed. Each time it is replaced, TeldeFenActivity.displayedPaths
     * is rebuilt from its keys so the view and the list stay in step.
     */
    public static LinkedHashMap<String, FileItem> folderItems;
    /**
     * The user's play queue. Its head is taken before anything in activeItems or
     * recursivePlaylist.
     */
    public static Vector<FileItem> queueItems;
    public static String rootPath;
    /**
     * Parent folder of the playing item. It is saved with the core state and listed again by
     * restoreSavedState.
     */
    public static String playingInPath;
    /**
     * Key into activeItems for the current entry; an empty string means nothing is left to play.
     * The navigation methods call length() on it directly, so it must be loaded or assigned before
     * they run.
     */
    public static String activeItemPath;
    /**
     * One-shot timer that updateMediaSession cancels and replaces on each call.
     */
    public static Timer progressTimer;

    /**
     * Set while a call is ringing or off-hook, or focus is lost for a short time. Cleared when the
     * call goes idle or focus returns.
     */
    protected static boolean phoneCallInProgress = false;
    /**
     * Set only when a call paused playback. The idle call state resumes playback only while it is
     * set.
     */
    protected static boolean resumeAfterCall = false;
    public static MediaNotificationManager notificationManager;
    /**
     * Vector of file paths for the directory or virtual item being played. getRecursivePlaylist
     * creates it on demand, and saveState writes it to playlist.dat.
     */
    private static Vector recursivePlaylist = null;
    /**
     * Second path list kept next to recursivePlaylist. In the next-folder path of trackEndListener
     * it receives the unshuffled order. deleteCurrentFile removes the deleted path from both
     * lists.
     */
    private static Vector playlistFiles = null;
    /**
     * Time in milliseconds when the last call ended with nothing waiting to resume.
     */
    public static long lastCallEndTime;
    public static String artist = "";
    public static String trackTitle = "";
    public static String albumTitle = "";
    /**
     * The previous* fields hold the value that was there before the last change. playSong moves a
     * value here only when the new tag differs from it.
     */
    public static String previousArtist = "";
    public static String previousTrackTitle = "";
    public static String previousAlbumTitle = "";
    public static TeldeFenSessionCallback mediaSessionCallback;
    /**
     * Play mode read by processNextSong, skipTrack and trackEndListener, and saved with the core
     * state.
     */
    public static int playSequence;
    /**
     * PlaybackHistory entries. saveState keeps at most one entry per folder path and trims the
     * oldest entries.
     */
    public static Vector playbackHistory = null;
    public static boolean serviceStarted = false;
    public MediaSessionCompat mediaSession;
    public PlaybackStateCompat.Builder playbackStateBuilder;
    public VolumeKeyObserver settingsObserver;
    SleepTimerHandler sleepTimerHandler;
    /**
     * List position saved while the queue plays. trackEndListener restores it once the queue is
     * empty.
     */
    String nextItemPath;
    TelephonyManager telephonyManager;
    /**
     * Per-track positions, saved under trackPositionHistoryLong. processPreviousSong removes an
     * entry when it restarts a track.
     */
    public LinkedHashMap positionHistory;
    IntentFilter mediaButtonFilter;
    HeadPhonesReceiver headsetReceiver;
    WidgetReceiver widgetReceiver;
    private BroadcastReceiver btReceiver;
    /**
     * Counts items in a row that playSong could not play, so its skip-and-retry recursion stops
     * after 999 tries.
     */
    private static int playRetryCount = 0;
    /**
     * Rate reported in the playback state. onCreate sets it from the prefSpeed percentage: 100
     * gives 1.0 and 150 gives 1.5.
     */
    float playbackSpeed;
    /**
     * Hash of recursivePlaylist at the last write of playlist.dat. saveState rewrites the file
     * only when the hash has changed.
     */
    public int playlistHash;
    public String widgetCommand;
    /**
     * Length of the current track in whole seconds, as sent to the music-status broadcast and the
     * session metadata.
     */
    public int durationSeconds = 0;
    /**
     * Partial wake lock, created once by ensureWakeLock. It is held from a successful load until a
     * completion, stop or destroy path releases it.
     */
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Threshold in milliseconds for processPreviousSong. Beyond 6000 ms into a track, "previous"
     * restarts that track instead of moving back.
     */
    int seekZeroThreshold = 6000;
    public int selectedIndex = -1;

    /**
     * Stores the given Vector itself, so later changes made through the caller's reference show up
     * in the playlist.
     */
    public static void setRecursivePlaylist(Vector pRecursivePlaylist) {
        recursivePlaylist = pRecursivePlaylist;
    }

    /**
     * Creates the notification manager on first use with TeldeFen.service as its context, so that
     * field must already be set. A RemoteException is turned into an IllegalStateException.
     */
    public static void startNotification() {
        try {
            if (FPService.notificationManager == null) {
                log("MediaNotificationManager is null, starting 2");
                FPService.notificationManager = new MediaNotificationManager(TeldeFen.service);
            }

            log("startNotification - FPService");
            FPService.notificationManager.startNotification();
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }
    }

    /**
     * Called after every prepare of the player, whether it worked or not.
     */
    void onPrepareFinished() {
        // Clearing the flag lets onGetRoot prepare the current item again, because it checks
        // preparing before it resets the player.
        if (mediaPlayer != null) {
            mediaPlayer.preparing = false;
        }
    }

    /**
     * Saves the toolbar button choices and rebuilds the activity's menu with them.
     */
    void refreshMenu() {
        savePreferences(this);
        // With no activity attached only the save happens; invalidateOptionsMenu just schedules
        // the menu rebuild.
        if (TeldeFen.activity != null) {
            TeldeFen.activity.invalidateOptionsMenu();
        }
    }

    /**
     * Never returns null. An empty Vector is created and kept on the first call, so callers can
     * read its size or add to it right away.
     */
    public static Vector<String> getRecursivePlaylist() {
        if (recursivePlaylist == null) {
            recursivePlaylist = new Vector();
        }

        return recursivePlaylist;
    }

    /**
     * Unlike getRecursivePlaylist this can return null, so deleteCurrentFile checks it before use.
     */
    public static Vector getPlaylistFiles() {
        return playlistFiles;
    }

    /**
     * Callback of the media scan started in deleteCurrentFile. mediaScanUris is created before
     * that scan starts, so it exists here.
     */
    private static void onMediaScanned(String s, Uri uri) {
        mediaScanUris.add(uri);
    }

    /**
     * Preloads the following track into the player's inactive slot for gapless or crossfade
     * playback, and returns whether a next item exists. The choice goes in order: the queue head,
     * then the next recursive-playlist entry for a folder or virtual item, then the next key in
     * activeItems.
     */
    static boolean prepareNextSong() {
        if (queueItems != null && queueItems.size() > 0) {
            try {
                log("Preparing for queue");
                // The queue head is only prepared here, not removed. playQueueItem removes it when
                // it actually plays.
                mediaPlayer.setInactiveSource(queueItems.elementAt(0).getPath());
                mediaPlayer.prepareInactive(queueItems.elementAt(0).getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true even if preparing threw, because the queue head is still the next item.
            return true;
        }

        // With no active path there is nothing to look ahead from.
        if (activeItemPath.length() == 0) {
            return false;
        }

        log("prepareNextSong /" + activeItems.get(activeItemPath).isDirectory()+"/"+activeItemInFolder);

        // A folder whose index is negative falls through to the activeItems lookup below.
        if (activeItems.get(activeItemPath).isDirectory() || activeItems.get(activeItemPath).isVirtual()) {
            if (activeItemInFolder >= 0) {

                // The last entry has nothing to preload: with 5 entries and index 4, 4 + 1 < 5
                // fails and false is returned.
                if (activeItemInFolder + 1 < getRecursivePlaylist().size() && currentItem.path != null) {
                    try {
                        mediaPlayer.setInactiveSource(getRecursivePlaylist().elementAt(activeItemInFolder+1));
                        mediaPlayer.prepareInactive(getRecursivePlaylist().elementAt(activeItemInFolder+1));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                return false;
            }
        }

        FileItem nextItem = activeItems.get(TeldeFen.getNextKey(activeItemPath, activeItems));

        // At the end of the list there is no next item.
        if (nextItem != null && nextItem.getPath() != null) {
            try {
                if (!nextItem.isDirectory()) {
                    mediaPlayer.setInactiveSource(nextItem.getPath());
                    mediaPlayer.prepareInactive(nextItem.getPath());
                    return true;
                } else {
                    // Moves activeItemPath itself past a directory key, so preloading also shifts
                    // the navigation position before the recursive call looks further on.
                    activeItemPath = TeldeFen.getNextKey(activeItemPath, activeItems);
                    return prepareNextSong();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Plays the next queue entry. A plain file is removed from the queue and played. A directory
     * stays at the head while its path list in folderQueue still has entries, and each call takes
     * one path from that list.
     */
    private void playQueueItem() {
        if (mediaPlayer != null && mediaPlayer.playing) {
            songPosition = 0;
            log("songpos reset 20");

            // With a crossfade offset the old track keeps playing so it can fade into the new one;
            // without an offset it is stopped first.
            if (mediaPlayer.getCrossFadeOffset() == 0) {
                mediaPlayer.stop(false);
            }
        }
        FileItem nextItem;
        if (folderQueue == null) {
            folderQueue = new HashMap();
        }

        if (!queueItems.get(0).isDirectory()) {
            nextItem = queueItems.remove(0);
        } else {
            /* folder */
            if (!folderQueue.containsKey(queueItems.get(0).getPath()) || ((Vector) folderQueue.get(queueItems.get(0).getPath())).size() == 0) {
                folderQueue.remove(queueItems.get(0).getPath());
                queueItems.remove(0);
                trackEndListener.handle(mediaPlayer);
                return;
            } else {
                Vector pathsQueue = (Vector) folderQueue.get(queueItems.get(0).getPath());
                nextItem = new FileItem(((String) pathsQueue.remove(0)), true);
                folderQueue.put(queueItems.get(0).getPath(), pathsQueue);
            }
        }

        playSong(nextItem);
        // activeItemPath becomes the queued file, which may not be a key of activeItems.
        // trackEndListener brings back the list position through nextItemPath once the queue is
        // empty.
        activeItemPath = nextItem.getPath();
        log("FPService.activeItemPath set to " + activeItemPath);
        playingInPath = nextItem.getFile().getParent();
        announceCompletedSong();
    }

    public static void saveDirShortcuts(Context context) {
        // Shortcuts are stored as one Base64 string under dirShortcuts. A serialization error is
        // logged and apply still runs.
        SharedPreferences mPrefs = context.getSharedPreferences("app", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        try {
            if (dirShortcuts != null && dirShortcuts.size() >= 0) {
                prefsEditor.putString("dirShortcuts", TeldeFen.serializeToBase64(dirShortcuts));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefsEditor.apply();
    }

    /**
     * Writes every AppPreferences entry by its type tag: 0 string, 1 int, 2 boolean.
     */
    public static void savePreferences(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("app", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        log("Preparing saving hashmap:");

        for (Map.Entry e : (Set<Map.Entry>) AppPreferences.getAllPreferences().entrySet()) {
            // The tag of every entry is read through a cast to StringPreference, so each stored
            // value must be a StringPreference or a subclass of it. A tag other than 0, 1 or 2
            // writes nothing.
            short valueType = ((StringPreference) e.getValue()).type;

            switch (valueType) {
            case 0:
                prefsEditor.putString((String) e.getKey(), ((StringPreference) e.getValue()).getValue());
                break;

            case 1:
                prefsEditor.putInt((String) e.getKey(), ((IntPreference) e.getValue()).getInt());
                break;

            case 2:
                prefsEditor.putBoolean((String) e.getKey(), ((BooleanPreference) e.getValue()).getBoolean());
                break;

            }
        }

        prefsEditor.apply();
    }

    /**
     * Marks playback as finished without stopping the player. It clears playing, broadcasts
     * completedallsongs, releases the wake lock, turns off the animation, and reports PAUSED at
     * songPosition.
     */
    private void announceCompletedAllSongs() {
        if (mediaPlayer != null) {
            mediaPlayer.playing = false;
        }

        Intent i = new Intent(TeldeFen.packageInfo.packageName + ".service.action.completedallsongs");
        sendBroadcast(i);

        // wakeLock is created in onCreate through ensureWakeLock, so it exists here.
        if (wakeLock.isHeld()) {
            wakeLock.release();
            log("Releasing WL (annCompletedAll)");
        }

        log("announceCompletedAllSongs");
        TeldeFen.setAnimationEnabled(false);

        // TeldeFen.service is set to this instance in onCreate, so the session read here is this
        // service's own.
        FPService service = TeldeFen.service;

        if (service.mediaSession != null) {
            service.mediaSession.setPlaybackState(service.playbackStateBuilder
                    .setState(PlaybackStateCompat.STATE_PAUSED, songPosition,
                            playbackSpeed).build());        // playback state
        }
    }

    /**
     * Broadcast sent after each finished track is handled, and after a queue item starts.
     */
    private void announceCompletedSong() {
        Intent i = new Intent(TeldeFen.packageInfo.packageName + ".service.action.completedsong");
        sendBroadcast(i);
    }

    /**
     * Deletes the current recursive-playlist track only when the batch-delete view is visible,
     * batchDeleteVisible is set and deleteCommand is true. It tries File.delete, then a
     * DocumentFile through SAF; on API 30 and above, if both fail, it starts a media scan whose
     * URI is collected in mediaScanUris.
     */
    void deleteCurrentFile(boolean deleteCommand) {

        if (currentItem == null) {
            return;
        }

        try {

            if (TeldeFen.getActivity().batchDeleteView.getVisibility() == View.VISIBLE && deleteCommand && TeldeFenActivity.batchDeleteVisible) {
                boolean isDeleted = currentItem.getFile().delete();
                boolean isSAFdeleted = false;
                DocumentFile documentFile;

                log("Deleting " + FPService.currentItem.getTitle());

                if (!isDeleted) {
                    documentFile = TeldeFen.getDocumentFile(getApplicationContext(), currentItem.getFile(), false);
                    log("Trying SAF to delete file ...");

                    if (documentFile != null && documentFile.delete()) {
                        isSAFdeleted = true;
                    }
                }

                if (!isDeleted && !isSAFdeleted) {
                    log("Error deleting regular way");

                    if (Build.VERSION.SDK_INT >= 30) {
                        if (mediaScanUris == null) {
                            mediaScanUris = new ArrayList();
                        }

                        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{currentItem.getFile().getAbsolutePath()}, null, (path, uri) -> onMediaScanned(path, uri));
                    }
                }

                // The entry leaves the playlist and the index steps back even if the file is still
                // on disk. With index 3, entry 3 is removed and the index becomes 2, so the next
                // advance reaches the old entry 4, which now sits at index 3.
                if (activeItemInFolder >= 0) {
                    Vector r = getRecursivePlaylist();
                    Vector pls = getPlaylistFiles();
                    // Removal from playlistFiles is by value, since its order may differ from the
                    // shuffled recursive list.
                    if (pls != null)
                        pls.removeElement(r.elementAt(activeItemInFolder));
                    r.remove(activeItemInFolder);
                    setRecursivePlaylist(r);
                    setPlaylistFiles(pls);
                    --activeItemInFolder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void ensureWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // Without reference counting, one release undoes any number of acquires. The isHeld
            // checks before acquire and release elsewhere keep them paired.
            wakeLock.setReferenceCounted(false);
        }
    }

    void removeFromPlaylist(File fn) {
        // Stops early when the path is not in the shown list, leaving activeItems untouched.
        if (folderItems.remove(fn.getPath()) == null) {
            return;
        }

        TeldeFenActivity.displayedPaths = new ArrayList<String>(folderItems.keySet());

        // The next key is looked up while the path is still in activeItems, before the removal
        // below.
        if (fn.getPath().equals(activeItemPath)) {
            activeItemPath = TeldeFen.getNextKey(fn.getPath(), activeItems);
        }

        activeItems.remove(fn.getPath());
    }

    /**
     * Finds the next folder that holds media after fn, climbing toward the storage root. Returns
     * null at a storage root or when the parent is missing. For example, with fn /music/A and a
     * parent holding A and B, where B contains a track, A switches isCurrent on and /music/B is
     * returned.
     */
    String findNextFolder(File fn, boolean isCurrent) {

        if (fn == null) {
            return null;
        }

        for (int i = 0; i < TeldeFen.storageRoots.length; i++) {

            // Reaching a storage root ends the search with null, so it never climbs above the
            // roots in TeldeFen.storageRoots.
            if (fn.getPath().equalsIgnoreCase(TeldeFen.storageRoots[i])) {
                return null;
            }
        }

        File parentDir = fn.getParentFile();

        if (parentDir == null || !parentDir.exists()) {
            return null;
        }

        // go through all files in the parent directory
        File[] subFiles = parentDir.listFiles();
        // alphanumerical sort
        Arrays.sort(subFiles);

        for (File fileHandle : subFiles) {

            if (isCurrent) {
                // if it's a media file just play from the parent

                if (!fileHandle.isDirectory() && TeldeFen.isMediaFile(fileHandle.getName())) {
                    // A media file among the later siblings means the parent folder itself is the
                    // answer.
                    return parentDir.getPath();
                }

                // go through its subdirectories
                if (TeldeFen.checkNoMedia(fileHandle.getPath(), 0, true)) {
                    File[] subFiles2 = fileHandle.listFiles();

                    if (subFiles2 == null) {
                        subFiles2 = new File[] {};
                    }

                    Arrays.sort(subFiles2);

                    for (File fileHandle2 : subFiles2) {

                        if (!fileHandle2.isDirectory() && TeldeFen.isMediaFile(fileHandle2.getName())) {
                            return fileHandle.getPath();
                        }

                        if (TeldeFen.checkNoMedia(fileHandle2.getPath(), 0, true)) {
                            return findNextFolder(fileHandle2, true);
                        }
                    }
                }
            } else if (fileHandle.getPath().equalsIgnoreCase(fn.getPath())) {
                // Siblings up to and including fn are passed over; only entries after it are
                // considered.
                isCurrent = true;
            }
        }

        // No later sibling had media, so the search moves up one level and starts after parentDir
        // among its own siblings.
        return findNextFolder(parentDir, false);
    }

    /**
     * Sends the music-status broadcast with the current tags. playSong sets durationSeconds just
     * before it calls this, so secs matches the new track.
     */
    public void notifyScrobblerPlaying() {
        log("notifyScrobbler, starts playing");
        Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        i.putExtra("playing", true);
        i.putExtra("artist", artist);
        i.putExtra("album", albumTitle);
        i.putExtra("track", trackTitle);
        i.putExtra("secs", durationSeconds);
        i.putExtra("source", "P");

        sendBroadcast(i);
    }

    public void notifyStopped(boolean forceRelease) {
        log("notifyStopped");

        // The wake lock is released only when forceRelease is set and the player is not playing.
        // The call-state pauses pass false, so the lock is kept across a call.
        if (mediaPlayer != null && forceRelease && wakeLock != null && wakeLock.isHeld() &&
                !mediaPlayer.playing) {
            wakeLock.release();
            log("Releasing WL (notifyStopped)");
        }

        Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        i.putExtra("playing", false);
        sendBroadcast(i);
    }

    public void playSong(FileItem fileItem) {
        log("activeitemPath is ... " + activeItemPath);

        if (fileItem == null) {
            return;
        }

        if (activeItems == null) {
            activeItems = new LinkedHashMap<>();
        }

        // Directories and missing files are not played; processNextSong moves on instead. After
        // 999 such skips in a row the count is reset and the search stops, so a list with only
        // missing files ends.
        if (fileItem.isDirectory() || fileItem.getFile() == null || fileItem.getFile().exists() == false) {

            if (++playRetryCount < 1000) {
                processNextSong(false);
            } else {
                playRetryCount = 0;
            }

            return;
        } else {
            playRetryCount = 0;
        }

        // With the preference off, the gain is 1.0.
        FPService.replayGain = AppPreferences.getBoolean("prefReplayGain") ? fileItem.getReplayGain() : 1.0f;

        TeldeFen app = (TeldeFen) this.getApplicationContext();

        if (mediaPlayer == null) {
            log("mMediaPlayer is null, creating ...");
            mediaPlayer = new CrossfadePlayer(this);
        }

        // Picks which of the player's two internal players is active. With gapless or a crossfade
        // offset the id alternates, so 2 becomes 1 and 1 becomes 2; otherwise 1 is used every
        // time.
        mediaPlayer.activePlayerId = (short) (AppPreferences.getBoolean("prefGaplessEnable") || (AppPreferences.getInt("prefCrossFadeOffset") != 0) ? (((mediaPlayer.activePlayerId == 2) ? 1 : 2)) : 1);

        String newArtist = fileItem.getDisplayArtist();

        // Only a changed tag moves into the previous* fields, so replaying the same track keeps
        // the older values there.
        if (!artist.equals(newArtist)) {
            previousArtist = artist;
            artist = newArtist;
        }

        String newTrackTitle = fileItem.getTitle();

        if (!trackTitle.equals(newTrackTitle)) {
            previousTrackTitle = trackTitle;
            trackTitle = newTrackTitle;
        }

        String newAlbumTitle = fileItem.getFolder();

        if (!albumTitle.equals(newAlbumTitle)) {
            previousAlbumTitle = albumTitle;
            albumTitle = newAlbumTitle;
        }

        try {
            log("Should prepare?: " + CrossfadePlayer.preparedPlayerId + "=" + mediaPlayer.activePlayerId + ", " + CrossfadePlayer.pendingSource + "=" + fileItem.getPath());

            // If the slot that prepareNextSong preloaded is now active and its pending source is
            // unset or matches this file, that slot is used instead of a reset and reload. When
            // prepare returns false here, the player is started directly and moved to songPosition
            // if that is nonzero.
            if (CrossfadePlayer.preparedPlayerId == mediaPlayer.activePlayerId && (CrossfadePlayer.pendingSource == null || CrossfadePlayer.pendingSource.equals(fileItem.getPath()))) {

                // do we have a "prepared" inactive MediaPlayer? If so, start it
                log("Starting Prepared (gapless)");

                if (!mediaPlayer.prepare(false, fileItem.getPath())) {
                    mediaPlayer.start();

                    if (songPosition > 0) {
                        mediaPlayer.seekTo(songPosition, true);
                    }
                }

                log("Started (gapless)");
            } else {
                log("Executing prepare ...");

                // Otherwise the active player is reset and loaded from the file's absolute path.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(fileItem.getFile().getAbsolutePath());
                mediaPlayer.prepare(false, fileItem.getPath());

                log("Prepared");
            }

            // The wake lock is taken on each successful load and kept until a completion, stop or
            // destroy path releases it.
            ensureWakeLock();

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                log("Acquiring WL");
            }

            defaultAlbumArt = fileItem.getAlbumArt(this);
            mediaButtonFilter.setPriority(999);

            if (TeldeFen.progressBitmap != null) {
                TeldeFen.progressBitmap.eraseColor(Color.TRANSPARENT);
            }

            // Equalizer and bass or virtualizer settings are applied again for the newly loaded
            // player, and the end-of-track listener is attached.
            app.setupEqualizer();
            app.setupBassAndVirtualizer();

            FPService.mediaPlayer.setPlaybackListener(trackEndListener);

            log("playing: " + fileItem.getFile().getAbsolutePath() + " at activeItemPath " + activeItemPath);
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // On failure the player is reset, missing lists are rebuilt from rootPath, this file
            // becomes the active item, and the load is tried once more. A second failure is only
            // logged.
            e.printStackTrace();

            mediaPlayer.reset();

            if (folderItems == null) {
                folderItems = TeldeFen.getFilesInDirectory(app, rootPath, TeldeFen.tagsEnabled, 15);
                TeldeFenActivity.displayedPaths = new ArrayList<String>(folderItems.keySet());
            }

            if (activeItems == null) {
                activeItems = (LinkedHashMap) folderItems.clone();
            }

            // An empty active list gets this file as its only entry, so code that reads
            // activeItems.get(activeItemPath) finds it.
            if (activeItems.isEmpty()) {
                activeItems.put(fileItem.getPath(), fileItem);
            }

            activeItemPath = fileItem.getPath();

            log("FPService.activeItemPath set to (FPS) " + activeItemPath);

            log("Retrying setDataSource ...");

            try {
                mediaPlayer.setDataSource(fileItem.getFile().getAbsolutePath());
                log("Retrying prepare ...");
                mediaPlayer.prepare(false, fileItem.getPath());
            } catch (IllegalArgumentException | IOException | IllegalStateException e2) {
                e2.printStackTrace();
            }
        }

        if (activeItems.isEmpty()) {
            activeItems.put(fileItem.getPath(), fileItem);
        }

        try {
            if (notificationManager == null) {
                log("MediaNotificationManager is null, starting 1");
                notificationManager = new MediaNotificationManager(this);
            }
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        // getDuration is in milliseconds, and integer division drops the rest: 245300 ms gives 245
        // s.
        durationSeconds = (mediaPlayer != null) ? mediaPlayer.getDuration() / 1000 : 0;
        notifyScrobblerPlaying();

        // Artist A with title T gives "A:\nT". With no artist the file name takes its place, and
        // with no title only that first part is used.
        String songInfo = (fileItem.getArtist().length() > 0 ? fileItem.getArtist() : fileItem.getFile().getName()) + (fileItem.getTitle().length() > 0 ? ":\n" + fileItem.getTitle() : "");

        log("Announce we start from playsong with " + songInfo);

        // for widgets
        FPService.widget41Views.setTextViewText(R.id.song_info, songInfo);
        FPService.widget51Views.setTextViewText(R.id.song_info, songInfo);
        FPService.widget51BckViews.setTextViewText(R.id.song_info, songInfo);

        try {
            // Each widget is updated in its own try, so a widget that fails does not stop the
            // updates of the others.
            appWidgetManager.updateAppWidget(FPService.widget41Component, FPService.widget41Views);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            appWidgetManager.updateAppWidget(FPService.widget51Component, FPService.widget51Views);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            appWidgetManager.updateAppWidget(FPService.widget51BckComponent, FPService.widget51BckViews);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            appWidgetManager.updateAppWidget(FPService.widget31BckComponent, FPService.widget31BckViews);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (FPService.defaultAlbumArt != null) {

            // Art narrower than 300 px goes to the 5x1 widget as it is; wider art, such as a
            // 600x600 cover, is first scaled to 200x200. These views are sent with the next update
            // of that widget.
            if (FPService.defaultAlbumArt.getWidth() < 300) {
                FPService.widget51Views.setImageViewBitmap(R.id.album_art, FPService.defaultAlbumArt);
            } else {
                FPService.widget51Views.setImageViewBitmap(R.id.album_art, Bitmap.createScaledBitmap(FPService.defaultAlbumArt, 200, 200, true));
            }
        }

        sendStartSongBroadcast();

        // A playError of "cantplay" is cleared and playback moves to the next item, after all the
        // reporting above has run.
        if (mediaPlayer.playError.equals("cantplay")) {
            mediaPlayer.playError = "";
            log("Can't play");
            processNextSong(false);
        }
    }

    /**
     * Starts the item at the current position: the recursive-playlist entry at activeItemInFolder
     * when the active item is a directory and the index is set, or else the active item itself
     * when it is a track. An unreadable entry, or a directory without an index, moves on through
     * processNextSong(true).
     */
    void processCurrentSong() {
        log("process Current Song");

        // check here if we have a proper active directory or track
        if (activeItems.get(activeItemPath).isDirectory()) {

            if (activeItemInFolder >= 0) {
                // An index past the end of the playlist plays nothing.
                if (activeItemInFolder < getRecursivePlaylist().size()) {
                    currentItem = new FileItem(getRecursivePlaylist().elementAt(activeItemInFolder), TeldeFen.tagsEnabled);

                    if (currentItem.path != null) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop(false);
                            }
                        }

                        log("play: in processCurrentSong");
                        playSong(currentItem);
                    } else {
                        this.processNextSong(true);
                    }
                }

                // Once a folder index is set, the track branch below is never reached, even when
                // nothing was played.
                return;
            }
        }

        try {
            // check if this is a track, play it
            if (!activeItems.get(activeItemPath).isDirectory()) {

                // Force stop to start new
                if (mediaPlayer != null) {
                    if (mediaPlayer.playing) {
                        mediaPlayer.stop(false);
                    }
                }

                playSong(activeItems.get(activeItemPath));
            } else {
                this.processNextSong(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances to the next item and plays it. The queue comes first. Then, for a directory or
     * virtual active item with an index, the next recursive entry is played, wrapping to 0 under
     * sequence 1 or seeking to the end of the track otherwise. Last comes the next key of
     * activeItems, or the first key under sequence 1. fastNext stops the current playback before
     * the next item starts.
     */
    void processNextSong(boolean fastNext) {
        log("STARTING PROCESS NEXT, QUEUE: ");

        if (queueItems != null && queueItems.size() > 0) {
            playQueueItem();
            return;
        }

        log("activeitem set - vAI - processNextSong");

        // With no active path or an empty list nothing is played and nothing changes.
        if (activeItemPath.length() == 0 || activeItems.isEmpty()) {
            log("Nothing to play next");
            return;
        }

        if (activeItems.get(activeItemPath) != null && (activeItems.get(activeItemPath).isDirectory() || activeItems.get(activeItemPath).isVirtual()) && activeItemInFolder >= 0) {
            // The finished track is deleted before the index moves on; the removal steps the
            // index back, so the advance below lands on the track after it.
            deleteCurrentFile(fastNext);
            // Keeps the finished track so that the seek to its end below can use its length after
            // currentItem is replaced.
            FileItem prevItem = currentItem;

            if (activeItemInFolder + 1 < getRecursivePlaylist().size()) {
                activeItemInFolder++;
                currentItem = new FileItem(getRecursivePlaylist().elementAt(activeItemInFolder), TeldeFen.tagsEnabled);

                if (currentItem.path != null) {

                    if (fastNext) {

                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop(false);
                            }
                        }
                    }

                    songPosition = 0;
                    log("songpos reset 23");
                    playSong(currentItem);
                } else {
                    // An unreadable entry is skipped by recursing, which advances the index once
                    // more.
                    this.processNextSong(fastNext);
                }
            } else if (playSequence == 1 && getRecursivePlaylist().size() > 0) {
                activeItemInFolder = 0;
                currentItem = new FileItem(getRecursivePlaylist().elementAt(activeItemInFolder), TeldeFen.tagsEnabled);
                songPosition = 0;
                log("songpos reset 24");

                if (currentItem.path != null) {
                    playSong(currentItem);
                }
            } else {
                // seek to the end of the song
                if (mediaPlayer != null) {
                    if (mediaPlayer.playing) {
                        // getSeconds() is in seconds and seekTo takes milliseconds: a 245 s track
                        // seeks to 245000.
                        mediaPlayer.seekTo((prevItem != null ? prevItem.getSeconds() : 0) * 1000, true);
                    }
                }
            }

            return;
        }

        if (playSequence != 1) {

            // Sequences other than 1 step to the next key, and a directory key is passed over by
            // recursing. At the end of the list the key is empty; the check after the try then
            // announces that all songs are done and seeks to the end of the current track.
            activeItemPath = TeldeFen.getNextKey(activeItemPath, activeItems);

            try {
                if (!activeItems.get(activeItemPath).isDirectory()) {

                    if (fastNext) {

                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop(false);
                            }
                        }
                    }

                    songPosition = 0;
                    log("songpos reset 25");
                    playSong(activeItems.get(activeItemPath));
                } else {
                    this.processNextSong(fastNext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // no songs left
            if (activeItemPath.length() == 0) {
                announceCompletedAllSongs();
                int p = mediaPlayer.getDuration();
                mediaPlayer.seekTo(p, true);
            }
        } else if (playSequence == 1) {
            // Sequence 1 restarts from the first key of activeItems; an empty list leaves the path
            // empty and plays nothing.
            activeItemPath = TeldeFen.getFirstKey(activeItems);
            songPosition = 0;
            log("songpos reset 26");

            if (activeItemPath.length() > 0) {
                playSong(activeItems.get(activeItemPath));
            }
        }
    }

    /**
     * Goes back one item, or restarts the current one. Beyond seekZeroThreshold the track restarts
     * from 0 and its saved position is dropped: at 12000 ms "previous" restarts the track, while
     * at 4000 ms it moves to the previous item.
     */
    void processPreviousSong(boolean fastNext) {
        songPosition = 0;

        if (TeldeFen.service != null && mediaPlayer != null && TeldeFen.service.seekZeroThreshold < mediaPlayer.getPosition()) {
            log("SeekTo Zero");

            mediaPlayer.seekTo(0, false);

            if (positionHistory != null) {
                positionHistory.remove(activeItemPath.hashCode());
            }

            return;
        }

        if (activeItemPath.length() == 0) {
            return;
        }

        // A plain track, or a path with no entry, steps back through activeItems. getPreviousKey's
        // empty result at the start keeps the current path, so the first track plays again.
        if (activeItems == null || activeItems.get(activeItemPath) == null || (!activeItems.get(activeItemPath).isDirectory() && !activeItems.get(activeItemPath).isVirtual())) {

            // in this case we play a track in a folder
            if (fastNext) {

                if (mediaPlayer != null) {
                    if (mediaPlayer.playing) {
                        mediaPlayer.stop(false);
                    }
                }
            }

            String path = TeldeFen.getPreviousKey(activeItemPath, activeItems);

            if (path.length() > 0) {
                activeItemPath = path;
            }

            songPosition = 0;
            log("songpos reset 28");
            playSong(activeItems.get(activeItemPath));
        } else {

            // In a folder the index moves back one, and at index 0 nothing happens. An unreadable
            // entry is passed over by recursing further back.
            if (activeItemInFolder > 0) {

                if (activeItemInFolder - 1 < getRecursivePlaylist().size()) {
                    activeItemInFolder--;
                    currentItem = new FileItem(getRecursivePlaylist().elementAt(activeItemInFolder),
                            TeldeFen.tagsEnabled);

                    if (currentItem.path != null) {

                        if (fastNext) {

                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop(false);
                                }
                            }
                        }

                        songPosition = 0;
                        log("songpos reset 27");
                        playSong(currentItem);
                    } else {
                        this.processPreviousSong(fastNext);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Undoes what onCreate set up: the wake lock, the headset, Bluetooth and widget receivers,
     * audio focus, the media session, the call listener and the settings observer. Each step has
     * its own try, so one failure does not skip the steps after it.
     */
    public void releaseResources() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            log("Releasing WL (on releaseResources)");
        }

        try {
            if (headsetReceiver != null) {
                // headsetReceiver was registered on the application context in onCreate, so it is
                // unregistered there; the Bluetooth and widget receivers use the service context.
                getApplicationContext().unregisterReceiver(headsetReceiver);
            }

            headsetReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (btReceiver != null) {
                unregisterReceiver(btReceiver);
            }

            btReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (widgetReceiver != null) {
                unregisterReceiver(widgetReceiver);
            }

            widgetReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaSession != null) {
            mediaSession.release();
            log("MediaSession release");
            mediaSession = null;
        }

        try {
            // The call listener of onCreate would otherwise outlive this service.
            if (telephonyCallback != null) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallback);
            } else if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // With the service gone, the widgets' play button is pointed at START_FP_AND_PLAY on
            // FPWidgetProvider41reg instead of STATUS_CHANGED, which only this service's receiver
            // handles.
            Intent intent = new Intent(getBaseContext(), FPWidgetProvider41reg.class);
            intent.setAction("com.teldefen.widget.START_FP_AND_PLAY");

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;

            // FLAG_IMMUTABLE exists from API 23; Android 12 and later require every PendingIntent
            // to state whether it is mutable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent openFPWidget_PendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, intent, flags);
            FPService.widget41Views.setOnClickPendingIntent(R.id.play_button, openFPWidget_PendingIntent);
            FPService.widget51Views.setOnClickPendingIntent(R.id.play_button, openFPWidget_PendingIntent);
            FPService.widget51BckViews.setOnClickPendingIntent(R.id.play_button, openFPWidget_PendingIntent);
            FPService.widget31BckViews.setOnClickPendingIntent(R.id.play_button, openFPWidget_PendingIntent);
            appWidgetManager.updateAppWidget(FPService.widget41Component, FPService.widget41Views);
            appWidgetManager.updateAppWidget(FPService.widget51Component, FPService.widget51Views);
            appWidgetManager.updateAppWidget(FPService.widget51BckComponent, FPService.widget51BckViews);
            appWidgetManager.updateAppWidget(FPService.widget31BckComponent, FPService.widget31BckViews);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (wakeLock != null) {

            if (wakeLock.isHeld()) {
                wakeLock.release();
                log("Releasing WL (on Destroy)");
            }
        }
    }

    /**
     * Writes core state to the "app" preferences, which onStartCommand and the browse root read
     * back through TeldeFen.loadPreferences. apply() writes in the background.
     */
    public void saveCoreState() {
        SharedPreferences mPrefs = this.getSharedPreferences("app", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        prefsEditor.putInt("StartCounter", 1);
        prefsEditor.putString("orientation", TeldeFen.orientation);
        prefsEditor.putBoolean("isOnTop", TeldeFen.isOnTop);
        prefsEditor.putBoolean("isShuffle", TeldeFen.isShuffle);
        prefsEditor.putBoolean("isFromLastTimeOptionUsed", TeldeFen.isShuffle);

        if (mediaPlayer != null) {
            prefsEditor.putLong("songPos", songPosition);
            log("Saved SongPos: " + songPosition);
        }

        prefsEditor.putString("path", rootPath);
        prefsEditor.putInt("playSequence", playSequence);
        prefsEditor.putString("activeItemPath", activeItemPath);
        prefsEditor.putString("playingInPath", playingInPath);
        prefsEditor.putString("lastMovedFileDir", lastMovedFileDir);
        // Stored as "play" or "pause", taken from the player's playing flag at the moment of the
        // save.
        prefsEditor.putString("lastPlayState", ((mediaPlayer != null) && (mediaPlayer.playing)) ? "play" : "pause");
        prefsEditor.putInt("activeItemInFolder", activeItemInFolder);
        prefsEditor.putString("folderItemPath", currentItem == null ? "" : currentItem.getPath());
        prefsEditor.putLong("songPos", songPosition);
        prefsEditor.putInt("prefEqPreset", AppPreferences.getInt("prefEqPreset"));
        prefsEditor.putInt("ackVersion", TeldeFen.ackVersion);
        prefsEditor.putString("ackVersionName", TeldeFen.ackVersionName);
        prefsEditor.apply();
        log("saveCoreState() finished");
    }

    /**
     * Full save: the core state first, then the playback history, playlist.dat when the playlist
     * changed, and the lists serialized as Base64 strings into the same preferences.
     */
    public void saveState() {

        log("Saving full state ...");

        // Calls within 9000 ms of the last save return at once. For example, a save at t=0 makes a
        // call at t=5 s a no-op. The timestamp is shared through TeldeFen.lastSaveTime.
        if ((System.currentTimeMillis() - TeldeFen.lastSaveTime) < 9000) {
            log("Excessive save, exiting ...");
            return;
        }

        TeldeFen.lastSaveTime = System.currentTimeMillis();
        // A playing song is saved at the spot it has reached.
        if (mediaPlayer != null && mediaPlayer.playing) songPosition = mediaPlayer.getPosition();

        saveCoreState();

        if (currentItem != null) {
            // Each history entry records the folder path, the track, the player's position,
            // shuffle as 1 or 0, and the playlist.
            PlaybackHistory ph = new PlaybackHistory(activeItemPath, currentItem.getPath(), mediaPlayer != null ? mediaPlayer.getPosition() : 0, TeldeFen.isShuffle ? 1 : 0, getRecursivePlaylist());

            if (playbackHistory == null) {
                playbackHistory = new Vector();
            }

            // Trims from the oldest end. With 23 entries it removes two, at i=20 against 23 and at
            // i=21 against 22, leaving 21 before the entry below is added.
            for (int i = 20; i < playbackHistory.size(); i++) {
                playbackHistory.remove(playbackHistory.firstElement());
            }

            // Drops an older entry for the same folder, so each folder appears once and the newest
            // entry sits at the end.
            for (int i = 0; i < playbackHistory.size(); i++) {

                if (((PlaybackHistory) playbackHistory.elementAt(i)).folder_path.equals(activeItemPath)) {
                    playbackHistory.remove(i);
                    break;
                }
            }

            playbackHistory.add(ph);
        }

        SharedPreferences mPrefs = this.getSharedPreferences("app", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        if (recursivePlaylist == null) {
            recursivePlaylist = new Vector();
            log("playlist_recursive is NULL");
        }

        // Vector.hashCode is built from the elements, so the same paths in the same order give the
        // same hash and the file write is skipped.
        if (recursivePlaylist.hashCode() != playlistHash) {
            log("saving subtree playlist ...");
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;

            try {
                // Writes the app's private playlist.dat, which restoreSavedState reads back
                // through TeldeFen.restorePlaylist.
                fos = openFileOutput("playlist.dat", Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(recursivePlaylist);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                try {
                    if (oos != null) {
                        oos.close();
                    }

                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            playlistHash = recursivePlaylist.hashCode();
        }

        // Empty collections are not written, so the value saved earlier under that key stays in
        // the preferences.
        try {
            if (activeItems != null && activeItems.size() > 0) {
                prefsEditor.putString("afPlaylist", TeldeFen.serializeToBase64(activeItems));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (playbackHistory != null && (!playbackHistory.isEmpty())) {
                prefsEditor.putString("history", TeldeFen.serializeToBase64(playbackHistory));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (deletedDirs != null && (!deletedDirs.isEmpty())) {
                prefsEditor.putString("deletedDirs", TeldeFen.serializeToBase64(deletedDirs));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The queue is written even when it is empty, so an emptied queue replaces a saved
            // one. folderqueue is written only when it exists.
            if (queueItems != null) {
                prefsEditor.putString("queue", TeldeFen.serializeToBase64(queueItems));

                if (folderQueue != null) {
                    prefsEditor.putString("folderqueue", TeldeFen.serializeToBase64(folderQueue));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The trackPositionHistory key is set to empty on every save. Positions go under
            // trackPositionHistoryLong, and only when there are some.
            prefsEditor.putString("trackPositionHistory", "");

            if (positionHistory != null && positionHistory.size() > 0) {
                prefsEditor.putString("trackPositionHistoryLong", TeldeFen.serializeToBase64(positionHistory));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (TeldeFen.bandLevels != null && TeldeFen.bandLevels.size() > 0) {
                prefsEditor.putString("EqSettings", TeldeFen.serializeToBase64(TeldeFen.bandLevels));
            }

            if (TeldeFen.customBandLevels != null && TeldeFen.customBandLevels.size() > 0) {
                prefsEditor.putString("EqSettingsCustom", TeldeFen.serializeToBase64(TeldeFen.customBandLevels));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefsEditor.apply();

        log("saveState() finished");
    }

    /**
     * Each call replaces any pending timer, and 0 only cancels. The delay is minutes times 60000
     * ms, so 30 gives 1800000, after which message 0 reaches SleepTimerHandler.
     */
    public void setSleepTimer(Integer minutes) {

        if (sleepTimerHandler == null) {
            sleepTimerHandler = new SleepTimerHandler(this);
        } else {
            sleepTimerHandler.removeMessages(0);
        }

        if (minutes != 0) {
            sleepTimerHandler.sendEmptyMessageDelayed(0, minutes * 60000);
        }
    }

    public void setPlaylistFiles(Vector vPlaylistFiles) {
        playlistFiles = vPlaylistFiles;
    }

    /**
     * Jumps ahead by prefSkipSeconds, stored in seconds and turned into milliseconds. At 60000 ms
     * with 10 s the target is 70000. Past the duration the position becomes the duration minus the
     * skip length. Returns true in every case, also when no player exists.
     */
    public boolean skipForward() {

        if (mediaPlayer == null || activeItems == null) {
            return true;
        }

        {
            int seekMax = mediaPlayer.getPosition();
            int d = mediaPlayer.getDuration();
            int seekTargetSeconds = AppPreferences.getInt("prefSkipSeconds") * 1000;
            int extraNewPosition = seekMax + seekTargetSeconds;

            if (extraNewPosition > d) {
                songPosition = (long) (d - seekTargetSeconds);
            } else {
                songPosition = extraNewPosition;
            }

            log("SeekTo on Skip Sec");
            mediaPlayer.seekTo(songPosition, false);
        }

        return true;
    }

    /**
     * Jumps back by prefSkipSeconds and never below 0. At 4000 ms with 10 s the result of -6000
     * becomes 0, and at 25000 ms it becomes 15000.
     */
    public boolean skipBack() {

        if (mediaPlayer == null || activeItems == null) {
            return true;
        }

        {
            int seekMax = mediaPlayer.getPosition();
            int seekTargetSeconds = AppPreferences.getInt("prefSkipSeconds") * 1000;
            int extraNewPosition = seekMax - seekTargetSeconds;

            if (extraNewPosition < 0) {
                songPosition = 0;
                log("songpos reset 4");
            } else {
                songPosition = seekMax - seekTargetSeconds;
            }

            log("SeekTo on Skip Back");
            mediaPlayer.seekTo(songPosition, false);
        }

        return true;
    }

    public boolean skipTrack() {

        log("FPS: skip track");

        if (activeItems == null) {
            return true;
        }

        // processNextSong deletes the finished track itself, so sequence 3 leaves it to that call.
        deleteCurrentFile(playSequence != 3);

        if (playSequence == 3) {
            processNextSong(true);
        } else {
            // Other sequences run the end handler as if the track had ended, so its repeat, wrap
            // and stop rules also apply to a manual skip.
            trackEndListener.handle(mediaPlayer);
        }

        // The UI hints are reset only when the new active item is a plain track, not a folder or
        // virtual item.
        if (!activeItems.isEmpty() && activeItemPath.length() > 0 && activeItems.get(activeItemPath) != null && (!activeItems.get(activeItemPath).isDirectory() && !activeItems.get(activeItemPath).isVirtual())) {
            TeldeFenActivity.lastIndex = -1;
            TeldeFen.setAnimationEnabled(true);
            TeldeFenActivity.showModeToast = true;
        }

        TeldeFen.updateWarningOnUi();
        return true;
    }

    public boolean skipFolder() {
        // Steps back through processPreviousSong(true) on the shared service instance, then
        // refreshes the same UI hints as skipTrack when the active item is a plain track.
        TeldeFen.service.processPreviousSong(true);

        if (activeItemPath.length() == 0) {
            return true;
        }

        if (activeItems != null && activeItems.get(activeItemPath) != null && !activeItems.get(activeItemPath).isDirectory() && !activeItems.get(activeItemPath).isVirtual()) {
            TeldeFenActivity.lastIndex = -1;
            TeldeFen.setAnimationEnabled(true);
            TeldeFenActivity.showModeToast = true;
        }

        TeldeFen.updateWarningOnUi();
        return true;
    }

    /**
     * Restores the saved preferences and playlist, and lists the playing folder when a list is
     * missing: for a car, and for a widget's play in a new process.
     */
    void restoreSavedState() {
        SharedPreferences mPrefs = this.getSharedPreferences("app", MODE_PRIVATE);
        TeldeFen.loadPreferences(mPrefs);

        try {
            // A missing playlist.dat is logged, and the list rebuild below still runs.
            FileInputStream fis = openFileInput("playlist.dat");
            TeldeFen.restorePlaylist(mPrefs, fis);
        } catch (FileNotFoundException e) {
            log("Failed to load playlist - file not found");
            e.printStackTrace();
        }

        try {
            // playingInPath comes from the preferences just loaded. activeItems starts as a
            // shallow clone of the listing: both maps share the FileItem objects, but removing a
            // key from one does not touch the other.
            if (activeItems == null || folderItems == null) {
                folderItems = TeldeFen.getFilesInDirectory(this.getApplicationContext(), playingInPath, TeldeFen.tagsEnabled, 15);
                TeldeFenActivity.displayedPaths = new ArrayList<String>(folderItems.keySet());
                activeItems = (LinkedHashMap<String, FileItem>) folderItems.clone();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Browse root. For clients accepted by GearheadCheck.isGearheadPackage, unless music plays, it
     * reloads prefs and the saved playlist, rebuilds missing lists and prepares the current item.
     * System UI and Bluetooth get the empty root; all others get the full root.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        log("OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + " ; rootHints=");

        // A car that connects while music plays leaves it untouched.
        if (GearheadCheck.isGearheadPackage(clientPackageName) && (mediaPlayer == null || !mediaPlayer.playing)) {
            restoreSavedState();

            if (mediaPlayer == null) {
                log("mMediaPlayer is null, creating ...");
                mediaPlayer = new CrossfadePlayer(this);
            }

            // The current item is preferred over activeItemPath. The player is reset and prepared
            // with true as the first prepare argument, where playSong passes false.
            if ((!mediaPlayer.preparing && currentItem != null) || activeItemPath != null) {
                String path = currentItem != null ? currentItem.getPath() : activeItemPath;
                mediaPlayer.reset();

                try {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare(true, path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        WearableCheck.isWearableApp(clientPackageName);

        if (clientPackageName.equals("com.android.systemui") || clientPackageName.equals("com.android.bluetooth")) {
            return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        } else {
            new Intent(this, FPService.class).setAction(MediaBrowserServiceCompat.SERVICE_INTERFACE);

            log("FPS-oGR: Starting foreground for Android Auto...");

            return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_ROOT, null);
        }
    }

    /**
     * Answers browse requests. The empty root gets a null result. The main root, when prefHomeDir
     * is "/", lists directory shortcuts, storage roots and tags as browsable items. Any other id
     * is treated as a folder path or a "#" tag id, and that folder or tag is listed as browsable
     * and playable items.
     */
    @Override
    public void onLoadChildren(String parentMediaId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        log("onLoadChildren: " + parentMediaId);

        if (parentMediaId.equals(MEDIA_ID_EMPTY_ROOT)) {
            log("AAuto: Root, leaving");
            result.sendResult(null);
            return;
        }

        Context context = getApplicationContext();
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();

        // The play icon is decoded once per request and shared by all track items in the answer.
        Bitmap playBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.control_play));

        if (MEDIA_ID_ROOT.equals(parentMediaId) && AppPreferences.getString("prefHomeDir").equals("/")) {
            // The root folder
            String[] extRoots = TeldeFen.getStorageRoots(context, true);

            if (dirShortcuts == null) {
                dirShortcuts = new Vector();
            }

            for (FileItem f : (Vector<FileItem>) FPService.dirShortcuts) {
                descriptionBuilder.setDescription("Dir Shortcut");
                descriptionBuilder.setTitle(f.getPath());
                descriptionBuilder.setMediaId(f.getPath());
                MediaDescriptionCompat description = descriptionBuilder.build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            for (String er : extRoots) {
                descriptionBuilder.setDescription("Root Folder");
                // A root that contains "-" is titled "External <root>", and any other root
                // "Internal <root>"; the format puts "Ex" or "In" in front of "ternal".
                descriptionBuilder.setTitle(String.format("%sternal %s", er.contains("-") ? "Ex" : "In", er));
                descriptionBuilder.setMediaId(er);
                MediaDescriptionCompat description = descriptionBuilder.build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            TagRepository tagDB = new TagRepository(context);
            SparseArray tags = tagDB.getTags();

            for (int i = 0; i < tags.size(); i++) {
                String tag = (String) tags.valueAt(i);
                descriptionBuilder.setDescription("Favorite Tag");
                descriptionBuilder.setTitle(tag);
                // A tag's media id is "#" followed by its key, such as "#7". The child branch
                // below reads that id back with Integer.parseInt on the part after "#".
                descriptionBuilder.setMediaId("#" + tags.keyAt(i));
                MediaDescriptionCompat description = descriptionBuilder.build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
        } else {
            // This is a child node of a folder.
            String sdPath = (MEDIA_ID_ROOT.equals(parentMediaId) && !AppPreferences.getString("prefHomeDir").equals("/")) ? AppPreferences.getString("prefHomeDir") : parentMediaId;
            folderItems = TeldeFen.getFilesInDirectory(context, sdPath, true, 0);
            TeldeFenActivity.displayedPaths = new ArrayList<String>(folderItems.keySet());

            if (parentMediaId.startsWith("#")) {
                long tagId = Integer.parseInt(parentMediaId.substring(1));
                TagRepository tagDB = new TagRepository(context);
                ArrayList c = tagDB.getFilesForTag(tagId);

                // prefDefFileSort: 1 sorts by date, 2 by size, 3 keeps the order from the tag
                // repository, and any other value sorts by name.
                switch (AppPreferences.getInt("prefDefFileSort")) {
                case 1:
                    Collections.sort(c, TeldeFen.dateComparator);
                    break;

                case 2:
                    Collections.sort(c, TeldeFen.sizeComparator);
                    break;

                case 3:
                    break;

                default:
                    Collections.sort(c, TeldeFen.nameComparator);
                    break;
                }

                for (File file : (ArrayList<File>) c) {
                    // Tagged files are added after the folder listing, keyed by path, so a file
                    // already in that listing keeps its position.
                    folderItems.put(file.getPath(), new FileItem(file, TeldeFen.tagsEnabled));
                }

                TeldeFenActivity.displayedPaths = new ArrayList<String>(folderItems.keySet());
            }

            Bitmap folderBm = BitmapFactory.decodeResource(context.getResources(), DrawableLayoutMapper.mapDrawableForLayout(R.drawable.folder_player_folderbutton));
            int i = 0;

            for (FileItem fileItem : folderItems.values()) {

                if (!fileItem.isPlaylist() && !fileItem.isVirtual() && !fileItem.isSeparator()) {
                    descriptionBuilder.setDescription("Media Item");

                    if (!fileItem.isDirectory() && !fileItem.isPlaylist()) {
                        descriptionBuilder.setIconBitmap(playBitmap);
                        descriptionBuilder.setTitle(fileItem.getTitle());
                        // Minutes and seconds come from getSeconds: 245 s gives 04:05.
                        descriptionBuilder.setSubtitle(String.format(Locale.US, "%s %02d:%02d %s kbps ", fileItem.getArtist(), (int) Math.floor((double) fileItem.getSeconds() / 60), (int) (fileItem.getSeconds() - (Math.floor((double) fileItem.getSeconds() / 60) * 60)), fileItem.getDurationText()));
                    } else {
                        descriptionBuilder.setTitle(fileItem.getArtist());
                        descriptionBuilder.setIconBitmap(folderBm);
                    }

                    descriptionBuilder.setMediaId(fileItem.getPath());
                    Bundle extras = new Bundle();
                    // position counts only the items that pass the filter, from 0.
                    extras.putLong("position", i++);
                    descriptionBuilder.setExtras(extras);

                    MediaDescriptionCompat description = descriptionBuilder.build();
                    mediaItems.add(new MediaBrowserCompat.MediaItem(description, fileItem.isDirectory() || fileItem.isPlaylist() || fileItem.isVirtual() ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
            }
        }

        result.sendResult(mediaItems);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // prefDuckNavVoice is stored as a string and parsed on each change. A value of 1 means no
        // ducking.
        float duckVolume = Float.parseFloat(AppPreferences.getString("prefDuckNavVoice"));

        log("on AFChange");

        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:

            // restore the volume if we've been ducked
            if (mediaPlayer != null) {

                // On regaining focus, the call flag is cleared if a player exists, and applyVolume
                // undoes any ducking.
                if (phoneCallInProgress == true) {
                    phoneCallInProgress = false;
                    log("PhoneCallInProgress - false - 3");
                }
            }

            try {
                if (mediaPlayer != null) {
                    mediaPlayer.applyVolume();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            duckedForFocus = false;
            break;

        case AudioManager.AUDIOFOCUS_LOSS:

            // A permanent loss pauses playback only on a television or with prefPauseOnAFLoss;
            // otherwise the music keeps playing.
            if (TeldeFen.isTelevision(this.getApplicationContext()) || AppPreferences.getBoolean("prefPauseOnAFLoss")) {

                if (mediaPlayer != null) {
                    if (mediaPlayer.playing == true) {
                        mediaPlayer.pause(true);
                        this.notifyStopped(true);
                        log("Stopping on AudioFocus Loss");
                    }
                }
            }

            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

            // A transient loss records the position and sets the call flag, but it lowers the
            // volume to the duck level instead of pausing.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    songPosition = mediaPlayer.getPosition();
                    phoneCallInProgress = true;
                    log("PhoneCallInProgress - true");

                    if (duckVolume != 1) {
                        try {
                            mediaPlayer.setVolume(duckVolume);
                            duckedForFocus = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (duckVolume != 1) {
                try {
                    mediaPlayer.setVolume(duckVolume);
                    duckedForFocus = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    @Override
    public IBinder onBind(Intent arg) {
        log("FPService: onBind");
        return super.onBind(arg);
    }

    /**
     * TeldeFen.service is set before super.onCreate, so code run during setup finds this
     * instance.
     */
    @Override
    public void onCreate() {
        log("FPService: OnCreate started");
        TeldeFen.service = this;
        // prefSpeed is a percentage: 100 gives 1.0 and 150 gives 1.5.
        playbackSpeed = AppPreferences.getInt("prefSpeed") * 0.01f;
        super.onCreate();
        FPService.notificationManager = null;

        // Below API 30, WMA is added to the extensions treated as media.
        if (android.os.Build.VERSION.SDK_INT < 30) {
            TeldeFen.supportedExtensions = TeldeFen.extensionsWithWma;
        }

        if (TeldeFen.service == null) {
            TeldeFen.service = this;
        }

        settingsObserver = new VolumeKeyObserver(this, new Handler());
        // Watches all of Settings.System, including nested URIs; changes there are handled by
        // VolumeKeyObserver.
        this.getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsObserver);
        btReceiver = new BTConnectReceiver();
        // Two headset action strings and the A2DP connection-state action all go to btReceiver,
        // which acts only on the A2DP action.
        registerReceiver(btReceiver, new IntentFilter("android.bluetooth.headset.action.STATE_CHANGED"));
        registerReceiver(btReceiver, new IntentFilter("android.bluetooth.headset.action.AUDIO_STATE_CHANGED"));
        registerReceiver(btReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        widgetReceiver = new WidgetReceiver();
        // The widget play, forward, back and close broadcasts all go to WidgetReceiver.
        registerReceiver(widgetReceiver, new IntentFilter("com.teldefen.widget.STATUS_CHANGED"));
        registerReceiver(widgetReceiver, new IntentFilter("com.teldefen.widget.FF_PRESSED"));
        registerReceiver(widgetReceiver, new IntentFilter("com.teldefen.widget.FB_PRESSED"));
        registerReceiver(widgetReceiver, new IntentFilter("com.teldefen.widget.NOTIFICATION_CLOSE"));
        playButtonBitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.control_play);
        pauseButtonBitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.control_pause_glow);

        FPService.widget41Views = new RemoteViews(getBaseContext().getPackageName(), R.layout.fpwidget41reg);
        FPService.widget51Views = new RemoteViews(getBaseContext().getPackageName(), R.layout.fpwidget51reg);
        FPService.widget51BckViews = new RemoteViews(getBaseContext().getPackageName(), R.layout.fpwidget51bck);
        FPService.widget31BckViews = new RemoteViews(getBaseContext().getPackageName(), R.layout.fpwidget31bck);

        FPService.widget41Component = new ComponentName(getBaseContext(), FPWidgetProvider41reg.class);
        FPService.widget51Component = new ComponentName(getBaseContext(), FPWidgetProvider51reg.class);
        FPService.widget51BckComponent = new ComponentName(getBaseContext(), FPWidgetProvider51bck.class);
        FPService.widget31BckComponent = new ComponentName(getBaseContext(), FPWidgetProvider31bck.class);
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // Focus is asked for once at creation, and later losses and gains arrive in
            // onAudioFocusChange.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            try {
                // API 31 and later use a TelephonyCallback on the main executor, and older
                // versions the PhoneStateListener; both handle call states the same way. A
                // failure, such as a missing phone-state permission, is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    telephonyCallback = new TelephonyCallStateListener();
                    telephonyManager.registerTelephonyCallback(
                            getApplicationContext().getMainExecutor(),
                            telephonyCallback
                    );
                } else {
                    // TelephonyManager.CALL_STATE_OFFHOOK = 2
                    // TelephonyManager.CALL_STATE_RINGING = 1
                    // TelephonyManager.CALL_STATE_IDLE = 0
                    telephonyManager.listen(phoneStateListener,
                            PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mediaButtonFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonFilter.setPriority(11000);

        headsetReceiver = new HeadPhonesReceiver();
        getApplicationContext().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        ensureWakeLock();
        Intent intent = null;
        int flags = 0;

        try {
            // On start the widgets' play button sends STATUS_CHANGED, which WidgetReceiver turns
            // into a play or pause.
            intent = new Intent("com.teldefen.widget.STATUS_CHANGED");
            flags = PendingIntent.FLAG_UPDATE_CURRENT;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent openFPWidget_PendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, intent, flags);
            FPService.widget41Views.setOnClickPendingIntent(R.id.play_button, openFPWidget_PendingIntent);
            FPService.widget51Views.setOnClickPendingIntent(R.id.play_button, openFPWidget_PendingIntent);
            FPService.widget51BckViews.setOnClickPendingIntent(R.id.play_button, openFPWidget_PendingIntent);
            FPService.widget31BckViews.setOnClickPendingIntent(R.id.play_button, openFPWidget_PendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A wired headset already plugged in at creation sets headsetState to 1, which the resume
        // check after a call compares.
        if (audioManager != null && audioManager.isWiredHeadsetOn()) {
            TeldeFen.headsetState = 1;
        }

        log("Creating MediaSession");

        mediaSession = new MediaSessionCompat(this, "TeldeFenMediaSession");
        FPService.mediaSessionCallback = new TeldeFenSessionCallback();
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(FPService.mediaSessionCallback);
        // The session takes media buttons and transport controls, so they reach
        // TeldeFenSessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        playbackStateBuilder = new PlaybackStateCompat.Builder();
        // Advertised actions include play from media id and from search, and seeking, besides the
        // basic transport controls.
        playbackStateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SEEK_TO
        );
        // The shuffle icon shows the shuffle state at creation; the second custom action is the
        // exit command.
        playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.teldefen.shuffle", getResources().getString(R.string.actionbar_shuffle_title), TeldeFen.isShuffle ? R.drawable.ic_shuffle_black : R.drawable.ic_shuffle_white).build());
        playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.folderplayerpro.shutdown", TeldeFen.service.getApplicationContext().getResources().getString(R.string.menu_exit), R.drawable.ic_shutdown).build());

        mediaSession.setActive(true);
        defaultAlbumArt = BitmapFactory.decodeResource(this.getResources(), R.drawable.musicfolder_appicon_blue);

        try {
            TeldeFen.packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            log("createNotification: FPService = oC()");
            startNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        log("Destroying service");
        // The foreground notification is removed before the resources are released.
        stopForeground(true);
        releaseResources();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (FPService.notificationManager == null) {
            try {
                FPService.notificationManager = new MediaNotificationManager(this);
                FPService.notificationManager.started = false;
                FPService.notificationManager.startNotification();
            } catch (RemoteException e) {
                // Failing to build the manager here is rethrown and ends the start command.
                throw new RuntimeException(e);
            }
        }

        log("FPS-oSC: Starting foreground ...");

        ensureWakeLock();
        log("FPService: started service");
        FPService.serviceStarted = true;

        // This is a "recreate" command: a sticky restart comes without an intent
        if ((flags & START_FLAG_REDELIVERY) != 0 || intent == null) {
            log("SERVICE RESTARTED ...");
            SharedPreferences mPrefs = this.getSharedPreferences("app", MODE_PRIVATE);
            TeldeFen.loadPreferences(mPrefs);
        }

        try {
            SharedPreferences fpWidgetPrefs = getSharedPreferences("fpWidget", MODE_PRIVATE);
            // A widget's play in a new process finds nothing loaded: the saved state comes first.
            if (activeItems == null && fpWidgetPrefs.getString("widgetCommand", "").equals("play")) {
                // restoreSavedState fills activeItems, so the check below can act on the widget's
                // command in the same call.
                restoreSavedState();
            }
            if (activeItems != null && (!activeItems.isEmpty())) {

                // The command is read and then cleared in the fpWidget preferences, so one widget
                // press acts only once.
                widgetCommand = fpWidgetPrefs.getString("widgetCommand", "");
                SharedPreferences.Editor prefsEditor = fpWidgetPrefs.edit();
                prefsEditor.putString("widgetCommand", "");
                prefsEditor.apply();
                log("Checking Widget preferences. widgetCommand=" + widgetCommand);

                if (widgetCommand.equals("play")) {

                    if (!activeItemPath.equals("")) {
                        processCurrentSong();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            log("createNotification: FPService - oSC()");
            startNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY makes the system restart the service after it is killed, with a null
        // intent, which the reload above handles.
        return START_STICKY;
    }

    public void sendStartSongBroadcast() {
        // The session is updated even before packageInfo exists; only the broadcast needs
        // packageInfo, which onCreate sets.
        updateMediaSession();

        if (TeldeFen.packageInfo == null) {
            return;
        }

        Intent i = new Intent(TeldeFen.packageInfo.packageName + ".service.action.startsong");
        // Listeners get the active path and folder index. The end handler sends an empty path with
        // INDEX_NONE to mark that everything is done.
        i.putExtra("ActiveItemPath", activeItemPath);
        i.putExtra("ActiveItemInFolder", activeItemInFolder);
        sendBroadcast(i);
    }

    /**
     * Set only on API 31 and above; releaseResources uses it to pick which listener to remove.
     */
    private TelephonyCallback telephonyCallback;

    /**
     * Pauses on ringing or off-hook and resumes on idle, but only when this listener paused the
     * music. Nothing happens while TeldeFen.lastSeekTime is 0.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TeldeFen.lastSeekTime == 0) {
                return;
            }

            switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                // A call is dialing, active or on hold
                phoneCallInProgress = true;
                log("PhoneCallInProgress - true - offhook");

                if (mediaPlayer != null) {
                    if (mediaPlayer.playing) {
                        TeldeFen.headsetStateBeforeCall = TeldeFen.headsetState;
                        songPosition = mediaPlayer.getPosition();
                        mediaPlayer.pause(true);
                        resumeAfterCall = true;
                        notifyStopped(false);
                        log("Stopping per call_state_offhook");
                    }
                }
            }

            break;

            case TelephonyManager.CALL_STATE_RINGING: {
                log("PhoneCallInProgress - true - ringing");
                phoneCallInProgress = true;

                if (mediaPlayer != null) {
                    if (mediaPlayer.playing) {
                        TeldeFen.headsetStateBeforeCall = TeldeFen.headsetState;
                        mediaPlayer.pause(true);
                        resumeAfterCall = true;
                        log("Stopping per call_state_ringing");
                    }
                }
            }

            break;

            case TelephonyManager.CALL_STATE_IDLE: {
                log("Resuming after end of phone call (call_state_idle): prev phone_call_in_progress " + phoneCallInProgress);

                if (mediaPlayer != null && mediaPlayer.playing == false
                        && resumeAfterCall == true) {

                    // Resumes when a headset is plugged in now, or when the state matches the one
                    // before the call. For a state of 1 before and 0 after, 0 > 0 and 0 == 1 both
                    // fail, so playback stays paused.
                    if (TeldeFen.headsetState > 0 || TeldeFen.headsetState == TeldeFen.headsetStateBeforeCall) {
                        mediaPlayer.start();
                        resumeAfterCall = false;
                        log("Starting per call_state_idle");
                        sendStartSongBroadcast();
                    }

                    log("PhoneCallInProgress - false - 1");
                } else {
                    log("CALL_STATE_IDLE - no action");
                }

                phoneCallInProgress = false;

                // The end time is recorded only when nothing is left waiting to resume.
                if (resumeAfterCall == false) {
                    lastCallEndTime = System.currentTimeMillis();
                }
            }

            break;
            }
        }
    };

    /**
     * Handles A2DP connection changes. A connect starts playback when
     * prefPlayOnBTHeadphonesConnect is on and the list is not empty; a disconnect pauses.
     * Exceptions inside are logged.
     */
    public class BTConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int extraData;
            log("BTAction: " + action);

            if (action == null) {
                return;
            }

            try {

                if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                    // BluetoothProfile.STATE_DISCONNECTED is 0, so an intent without the extra is
                    // handled like a disconnect.
                    extraData = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    log("extraData - " + extraData);

                    if (extraData == BluetoothProfile.STATE_CONNECTED) {
                        log("Headset State: Connected");

                        if (AppPreferences.getBoolean("prefPlayOnBTHeadphonesConnect") && !mediaPlayer.playing && !activeItems.isEmpty()) {
                            mediaPlayer.start();
                            sendStartSongBroadcast();
                        }
                    } else if (extraData == BluetoothProfile.STATE_DISCONNECTED) {
                        log("OnReceive: Action: " + action);

                        if (mediaPlayer.playing) {
                            mediaPlayer.pause(true);
                            notifyStopped(true);
                            log("Stopping on disconnection");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the widget broadcasts into actions: play or pause on STATUS_CHANGED, and next or
     * previous through the session's transport controls.
     */
    public class WidgetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mediaPlayer == null) {
                return;
            }

            if (intent.getAction().equals("com.teldefen.widget.STATUS_CHANGED")) {
                if (mediaPlayer.playing) {
                    FPService.widget41Views.setBitmap(R.id.play_button, "setImageBitmap", FPService.playButtonBitmap);
                    FPService.widget51Views.setBitmap(R.id.play_button, "setImageBitmap", FPService.playButtonBitmap);
                    FPService.widget51BckViews.setBitmap(R.id.play_button, "setImageBitmap", FPService.playButtonBitmap);
                    FPService.widget31BckViews.setBitmap(R.id.play_button, "setImageBitmap", FPService.playButtonBitmap);
                    mediaPlayer.pause(true);
                    notifyStopped(true);
                    log("Stopping per widget command");
                } else {

                    log("Starting per widget command, for activeItemPath " + activeItemPath);

                    // Play resumes currentItem when one is set; otherwise it builds a FileItem for
                    // activeItemPath.
                    if (currentItem != null) {
                        playSong(currentItem);
                    } else {
                        playSong(new FileItem(new File(activeItemPath), TeldeFen.tagsEnabled));
                    }
                }
            }

            if (intent.getAction().equals("com.teldefen.widget.FF_PRESSED")) {
                // Going through the transport controls sends the widget buttons to the same
                // session callback as other media controls.
                mediaSession.getController().getTransportControls().skipToNext();
            }

            if (intent.getAction().equals("com.teldefen.widget.FB_PRESSED")) {
                mediaSession.getController().getTransportControls().skipToPrevious();
            }
        }
    }

    /**
     * Publishes the metadata and a PLAYING state with the player position, then runs itself again
     * 6 s later while playing, so the reported position stays current. Each call cancels the
     * earlier timer, so only one chain of updates runs.
     */
    public void updateMediaSession() {
        String positionPrefix = "";

        if (activeItemInFolder >= 0) {
            // Index 2 in a 10-entry playlist gives the prefix "3/10 in ", placed before the album
            // title.
            positionPrefix = (activeItemInFolder + 1) + "/" + getRecursivePlaylist().size() + " in ";
        }

        if (mediaSession != null) {

            try {
                mediaSession.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackTitle).putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist).putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist).putString(MediaMetadataCompat.METADATA_KEY_ALBUM, positionPrefix + albumTitle).putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationSeconds * (long) 1000).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, defaultAlbumArt).build());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a player, the reported position falls back to the duration in milliseconds.
            int p = durationSeconds * 1000;

            try {
                if (mediaPlayer != null) {
                    p = mediaPlayer.getPosition();
                }

                mediaSession.setPlaybackState(playbackStateBuilder
                        .setState(PlaybackStateCompat.STATE_PLAYING, p,
                                playbackSpeed).build());        // playback state
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (progressTimer != null) {
                progressTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressTimer = new Timer();

        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
                    updateMediaSession();
                }
            }
        }, 6000);
    }

    class TelephonyCallStateListener extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {

        @Override
        public void onCallStateChanged(int i) {
            if (TeldeFen.lastSeekTime == 0) {
                return;
            }

            switch (i) {
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                // A call is dialing, active or on hold
                phoneCallInProgress = true;
                log("PhoneCallInProgress - true - offhook");

                if (mediaPlayer != null) {
                    if (mediaPlayer.playing) {
                        TeldeFen.headsetStateBeforeCall = TeldeFen.headsetState;
                        songPosition = mediaPlayer.getPosition();
                        mediaPlayer.pause(true);
                        resumeAfterCall = true;
                        notifyStopped(false);
                        log("Stopping per call_state_offhook");
                    }
                }
            }
            break;

            case TelephonyManager.CALL_STATE_RINGING: {
                log("PhoneCallInProgress - true - ringing");
                phoneCallInProgress = true;

                if (mediaPlayer != null) {
                    if (mediaPlayer.playing) {
                        TeldeFen.headsetStateBeforeCall = TeldeFen.headsetState;
                        mediaPlayer.pause(true);
                        resumeAfterCall = true;
                        log("Stopping per call_state_ringing");
                    }
                }
            }
            break;

            case TelephonyManager.CALL_STATE_IDLE: {
                log("Resuming after end of phone call (call_state_idle): prev phone_call_in_progress " + phoneCallInProgress);

                if (mediaPlayer != null && mediaPlayer.playing == false
                        && resumeAfterCall == true) {

                    if (TeldeFen.headsetState > 0 || TeldeFen.headsetState == TeldeFen.headsetStateBeforeCall) {
                        mediaPlayer.start();
                        resumeAfterCall = false;
                        log("Starting per call_state_idle");
                        sendStartSongBroadcast();
                    }

                    log("PhoneCallInProgress - false - 1");
                } else {
                    log("CALL_STATE_IDLE - no action");
                }

                phoneCallInProgress = false;

                if (resumeAfterCall == false) {
                    lastCallEndTime = System.currentTimeMillis();
                }
            }

            break;
            }
        }
    }

    /**
     * Completion handler, also called directly by skipTrack, by playQueueItem and by itself to
     * step over entries that cannot be resolved. Those early returns skip the saveState and
     * completedsong broadcast at the bottom. Sequence rules here: 0 stops at the end, 1 wraps to
     * the start, 2 replays the current item, and 3 loads the next item but does not start it.
     */
    public PlayerEventListener trackEndListener = new PlayerEventListener() {
        @Override
        public void handle(CrossfadePlayer player) {
            log("Holder: CurFolder 0: " + rootPath);
            log("FPS: TrackEndListener : OnComplete, playSequence = " + playSequence + "activeItemPath is " + activeItemPath);

            // false keeps the wake lock, since another track may start right away.
            notifyStopped(false);
            songPosition = 0;
            log("songpos reset 21");

            TeldeFen app = (TeldeFen) getApplicationContext();
            app.setTrackEnded(true);

            if (queueItems != null && queueItems.size() > 0) {

                // While the queue plays, nextItemPath keeps the list position from before the
                // queue. Only the first queued track sets it, because later tracks find it already
                // set.
                if (nextItemPath == null) {
                    nextItemPath = activeItemPath;
                }

                processNextSong(false);
                return;
            } else if (nextItemPath != null) {
                // Once the queue is empty, the saved path and its folder come back.
                activeItemPath = nextItemPath;
                nextItemPath = null;
                playingInPath = new File(activeItemPath).getParent();
            }

            log("activeitem set - vAI - oncomplete");

            if (activeItemPath.length() == 0 || activeItems == null) {
                log("Empty path, exiting ...");
            } else {

                // check if the path belongs to a directory
                if (activeItems.get(activeItemPath) != null && (activeItems.get(activeItemPath).isDirectory() || activeItems.get(activeItemPath).isVirtual())) {

                    // With 5 entries and index 2, 2 + 1 < 5 holds, so under sequence 0 or 1 the
                    // index becomes 3.
                    if (recursivePlaylist != null && recursivePlaylist.size() > 0 && activeItemInFolder + 1 < recursivePlaylist.size()) {

                        // Sequences 2 and 3 leave the index where it is, so the entry loaded below
                        // is the same one.
                        if (playSequence != 2 && playSequence != 3) {
                            activeItemInFolder++;
                        }

                        currentItem = new FileItem((String) recursivePlaylist.elementAt(activeItemInFolder), TeldeFen.tagsEnabled);

                        // if couldn't set the DataSource, retry next
                        if (currentItem.path == null) {
                            // An unreadable entry of a virtual tag item is also removed from the
                            // tag repository before the handler runs again.
                            if (activeItems.get(activeItemPath).isVirtual()) {
                                TagRepository tagDb = new TagRepository(app);
                                tagDb.removeTaggedFile((String) recursivePlaylist.elementAt(activeItemInFolder));
                            }

                            handle(player);
                            return;
                        }

                        // Sequence 3 stops after each track: the wake lock is released, the end
                        // is announced and nothing new starts.
                        if (playSequence == 3) {

                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                                announceCompletedAllSongs();
                                log("WL released, on complete A");
                                songPosition = 0;
                                log("songpos reset 22");
                            }
                        } else {
                            playSong(currentItem);
                        }
                    } else {

                        // Just stop
                        if (playSequence == 0) {
                            currentItem = null;
                            if (mediaPlayer.playing) {
                                mediaPlayer.stop(false);
                            }

                            // Remove the folder from the play history, if there is an entry
                            if (activeItems.get(activeItemPath).isDirectory()) {
                                // The finished folder's history entry is removed, so it is not
                                // offered for resuming.
                                String virtualPath = activeItems.get(activeItemPath).getPath();

                                if (playbackHistory != null) {
                                    for (int i = 0; i < playbackHistory.size(); i++) {

                                        if (((PlaybackHistory) playbackHistory.elementAt(i)).folder_path.equals(virtualPath)) {
                                            playbackHistory.remove(i);
                                            break;
                                        }
                                    }
                                }
                            }

                            announceCompletedAllSongs();
                            // Cancels any pending fade and refreshes the widgets to their finished
                            // state.
                            mediaPlayer.fadeCancelled = true;
                            log("NotifyWidget: FPS1");
                            mediaPlayer.updateWidgets(true);

                            if (AppPreferences.getBoolean("prefAutoPlayNextFolder")) {
                                // play the next folder in a playlist
                                String first = "";
                                boolean foundActive = false;

                                // take the first suitable folder after the active one
                                for (Map.Entry<String, FileItem> entry : activeItems.entrySet()) {
                                    FileItem e = entry.getValue();
                                    String key = entry.getKey();

                                    if (key.equals(activeItemPath)) {
                                        foundActive = true;
                                    } else if (foundActive && e.isDirectory() && TeldeFen.checkNoMedia(key, 0, false)) {
                                        first = key;
                                        break;
                                    }
                                }

                                // With no later folder found the path becomes empty and playback
                                // stays stopped.
                                activeItemPath = first;

                                if (activeItemPath.length() > 0) {
                                    TeldeFen.filePaths = new Vector<String>();

                                    try {
                                        TeldeFen.directoryCount = 0;
                                        TeldeFen.collectFilesInTree(activeItemPath);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // playlistFiles receives the unshuffled order, and only the
                                    // list that plays is shuffled.
                                    Collections.reverse(TeldeFen.filePaths);
                                    TeldeFen.service.setPlaylistFiles(new Vector<String>(TeldeFen.filePaths));

                                    if (TeldeFen.isShuffle) {
                                        Collections.shuffle(TeldeFen.filePaths);
                                    }

                                    // recursivePlaylist keeps this same Vector. Setting
                                    // TeldeFen.filePaths to null afterwards does not clear the
                                    // playlist.
                                    FPService.setRecursivePlaylist(TeldeFen.filePaths);

                                    if (TeldeFen.filePaths.size() > 0) {
                                        activeItemInFolder = 0;
                                        currentItem = new FileItem(TeldeFen.filePaths.elementAt(activeItemInFolder), TeldeFen.tagsEnabled);

                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.stop(false);
                                        }

                                        if (currentItem.path != null) {
                                            TeldeFen.service.playSong(currentItem);
                                        }
                                    }

                                    TeldeFen.filePaths = null;
                                }
                            }
                        } else if (playSequence == 2) {
                            playSong(currentItem);
                        } else {
                            // Other sequences (1 and 3) start the folder again at index 0; an
                            // empty playlist returns without saving.
                            activeItemInFolder = 0;

                            if (recursivePlaylist.isEmpty()) {
                                return;
                            }

                            currentItem = new FileItem((String) recursivePlaylist.elementAt(activeItemInFolder), TeldeFen.tagsEnabled);

                            if (currentItem.path == null) {
                                handle(player);

                                // After the retry returns, the wake lock is released if it is
                                // still held.
                                if (wakeLock.isHeld()) {
                                    wakeLock.release();
                                    log("WL released, on complete B");
                                }

                                return;
                            }

                            playSong(currentItem);
                        }
                    }
                } else {
                    // playing tracks
                    String nextItemKey = TeldeFen.getNextKey(activeItemPath, activeItems);

                    // no songs left, stop
                    if (nextItemKey.length() == 0) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.playing) {
                                mediaPlayer.stop(false);
                            }
                        }
                    }

                    // no next track in this folder
                    if (nextItemKey.length() <= 0 && playSequence != 2) {

                        if (AppPreferences.getBoolean("prefAutoPlayNextFolder") && (!activeItems.isEmpty())) {
                            // play the next folder in a playlist
                            String nextFolder = null;

                            try {
                                // The search starts from the playing track's folder with isCurrent
                                // false, so the next folder with media after it is taken.
                                nextFolder = findNextFolder(activeItems.get(activeItemPath).getFile().
                                        getParentFile(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (nextFolder != null) {
                                // The next folder replaces both lists and becomes rootPath and
                                // playingInPath, and its first key plays. The return skips
                                // saveState.
                                folderItems = TeldeFen.getFilesInDirectory(FPService.this.getApplicationContext(), nextFolder, TeldeFen.tagsEnabled, 15);
                                TeldeFenActivity.displayedPaths = new ArrayList<String>(folderItems.keySet());

                                activeItems = (LinkedHashMap) folderItems.clone();
                                activeItemPath = TeldeFen.getFirstKey(activeItems);
                                playingInPath = nextFolder;
                                rootPath = nextFolder;

                                if (activeItemPath.length() > 0) {
                                    playSong(activeItems.get(activeItemPath));
                                }

                                return;
                            }
                        }

                        if (playSequence == 0 || playSequence == 3) {

                            announceCompletedAllSongs();
                            log("NotifyWidget: FPS2");
                            mediaPlayer.updateWidgets(true);
                            mediaPlayer.fadeCancelled = true;
                            // The path and index are cleared before the start-song broadcast, so
                            // listeners receive the empty state.
                            activeItemPath = "";
                            activeItemInFolder = INDEX_NONE;
                            sendStartSongBroadcast();
                        } else if (playSequence == 1 && activeItems != null) {
                            activeItemPath = TeldeFen.getFirstKey(activeItems);

                            if (!activeItems.isEmpty()) {
                                playSong(activeItems.get(activeItemPath));
                            }
                        } else if (wakeLock.isHeld()) {
                            wakeLock.release();
                            log("WL released, on complete D");
                        }
                    } else {

                        // activeItemPath moves forward only for sequences 0 and 1; for 2 and 3 it
                        // stays on the finished track.
                        if (playSequence == 0 || playSequence == 1) {
                            activeItemPath = nextItemKey;
                        }

                        log("activeitem set to " + activeItemPath);

                        try {

                            // An entry without a path is skipped by running the handler again from
                            // the new position.
                            if (activeItems.get(activeItemPath).getPath() == null) {
                                handle(player);
                                return;
                            }

                            if (playSequence == 3) {
                                if (wakeLock.isHeld()) {
                                    wakeLock.release();
                                    announceCompletedAllSongs();
                                    log("WL released, on complete C");
                                }
                            } else {
                                playSong(activeItems.get(activeItemPath));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            log("Error: " + e.getMessage());
                        }
                    }
                }

                // Throttled by saveState itself to at most one save per 9 s.
                saveState();
                announceCompletedSong();
            }
        }
    };
}
