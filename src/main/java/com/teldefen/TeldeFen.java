/*
 * Holds the static state shared by the service, the activity and the widgets, filled from saved
 * preferences when the application starts. getFilesInDirectory builds ordered path-to-FileItem
 * maps, and the key helpers walk and shuffle them. serializeToBase64 turns objects into Base64
 * text, which deserialize, restorePlaylist and loadPreferences turn back into objects. The effect
 * arrays hold one equalizer, bass boost and virtualizer for each of the player's two sessions. The
 * setup methods create each effect once and then only reconfigure it, while resetEqualizer
 * releases them so that the next setup builds them again.
 */
package com.teldefen;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.documentfile.provider.DocumentFile;

import app.util.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The application: shared state of the player, the folder lister, the key navigation over item
 * maps, the serialization of saved state, and the audio effects of the player's sessions.
 */
public class TeldeFen extends Application {
    private static final String TAG = "TeldeFen";
    /**
     * Application context stored in onCreate; getContext returns null before that runs.
     */
    private static Context context;

    public static FPService service;
    public static TeldeFenActivity activity;
    public static PackageInfo packageInfo;

    public static boolean tagsEnabled = true;
    public static boolean isShuffle;
    public static boolean animEnabled;
    public static boolean isSeeking;
    public static boolean isHuaweiLollipop;
    public static boolean startedOnBoot;
    public static boolean isOnTop;
    public static boolean updatePending;
    public static boolean useLastRemembered;
    public static boolean sanctionedMode;

    public static String orientation = "Auto";
    public static String lastPlayState = "pause";
    public static String tempPath;
    public static String selectedPath;
    public static String ackVersionName = "";
    public static int ackVersion;
    /**
     * Headset plug state: 0 unplugged, 1 or 2 plugged.
     */
    public static int headsetState;
    public static int headsetStateBeforeCall;
    /**
     * Folders collectFilesInTree went through.
     */
    public static int directoryCount;
    /**
     * List row height, in px.
     */
    public static int dimensionRow;
    /**
     * List row height, in dp: the active row grows from one to two of it.
     */
    public static int rowHeightDp = 65;

    public static long lastSaveTime, lastRedrawTime, lastSeekTime, lastTrackTime, lastTouchTime, lastPauseStateTime, lastVolumeDownTime, lastVolumeUpTime;

    /**
     * The progress bar bitmap.
     */
    public static Bitmap progressBitmap;
    public static View currentView;
    /**
     * The file or folder of the last quick action.
     */
    public static File actionFile;
    /**
     * Filled by collectFilesInTree, in reverse play order.
     */
    public static Vector<String> filePaths;
    public static Vector recursiveFiles;
    /**
     * Equalizer band levels in effect, and the custom levels, both by band number.
     */
    public static Hashtable<String, Integer> bandLevels = new Hashtable<>();
    public static Hashtable<String, Integer> customBandLevels = new Hashtable<>();
    /**
     * Storage volume roots, where findNextFolder stops climbing.
     */
    public static String[] storageRoots = new String[]{"/storage", "/"};
    /**
     * Includes m3u so that playlists are listed as media; collectFilesInTree leaves them out.
     * isMediaFile checks only this array, not the one with wma.
     */
    public static String[] supportedExtensions = {"mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "mid", "midi", "amr", "3gp", "mp4", "m4b", "mka", "m3u"};
    public static String[] extensionsWithWma = {"mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "mid", "midi", "amr", "3gp", "mp4", "m4b", "mka", "m3u", "wma"};

    public static Comparator dateComparator = new FileLastModifiedDescComparator();
    /**
     * Files before folders, as the other comparators, then the largest first.
     */
    public static Comparator sizeComparator = (a, b) -> ((File) a).isDirectory() != ((File) b).isDirectory()
            ? (((File) a).isDirectory() ? 1 : -1) : Long.compare(((File) b).length(), ((File) a).length());
    public static Comparator nameComparator = new FileNameNumberAscComparator();

    public Map<String, Parcelable> listStateByPath = new HashMap<>();
    /**
     * Width of the track list, in px; the progress bar is 36 dp narrower.
     */
    public int listWidth;
    public boolean trackEnded;

    /**
     * Index 0 serves player 1's session and index 1 player 2's, in the order setup reads the
     * session ids.
     */
    private final Equalizer[] equalizers = new Equalizer[2];
    private final BassBoost[] bassBoosts = new BassBoost[2];
    private final Virtualizer[] virtualizers = new Virtualizer[2];

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        // Runs first, so the statics and AppPreferences hold saved values before any later step
        // reads them.
        loadPreferences(getSharedPreferences("app", MODE_PRIVATE));
        List<String> roots = new ArrayList<>(Arrays.asList(getStorageRoots(this, true)));
        roots.add("/storage");
        roots.add("/");
        // The volume roots come first, then "/storage" and "/" as fixed stops.
        storageRoots = roots.toArray(new String[0]);
        // Truncates to whole pixels; e.g. 65 dp at density 2.625 gives 170.6, stored as 170.
        dimensionRow = dimensionToPx(this, rowHeightDp);
        listWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public static void log(String message) {
        // String.valueOf logs "null" for a null message instead of passing null on.
        Log.d(TAG, String.valueOf(message));
    }

    public static TeldeFenActivity getActivity() {
        return activity;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The folders and media files of a folder by path, in the order of prefDefFileSort. Folders
     * in FPService.deletedDirs and, unless prefIgnoreNomedia, folders holding .nomedia are left
     * out. At "/" the list starts with the folder shortcuts and the add-shortcut row, then the
     * storage roots and the tags. A path that is no folder gives an empty map.
     */
    public static LinkedHashMap<String, FileItem> getFilesInDirectory(Context ctx, String path, boolean readTags, int depth) {
        // The insertion order of this map is the listing order that getNextKey and getPreviousKey
        // walk.
        LinkedHashMap<String, FileItem> items = new LinkedHashMap<>();
        if ("/".equals(path)) {
            if (FPService.dirShortcuts != null) {
                for (Object shortcut : FPService.dirShortcuts) {
                    items.put(((FileItem) shortcut).getPath(), (FileItem) shortcut);
                }
            }
            FileItem addShortcut = new FileItem(true);
            items.put(addShortcut.getPath(), addShortcut);
            for (String root : getStorageRoots(ctx, true)) {
                // A root that is already a shortcut keeps its shortcut item.
                if (!items.containsKey(root)) {
                    items.put(root, new FileItem(root, false));
                }
            }
            SparseArray tags = new TagRepository(ctx).getTags();
            for (int i = 0; i < tags.size(); i++) {
                FileItem tag = new FileItem((String) tags.valueAt(i), tags.keyAt(i), false, false);
                items.put(tag.getPath(), tag);
            }
            return items;
        }
        // Only the all-lowercase or all-uppercase suffix takes this branch.
        if (path != null && (path.endsWith(".m3u") || path.endsWith(".M3U"))) {
            // A playlist keeps its entries in their order.
            for (Object entry : new M3uPlaylist(new File(path)).entries) {
                // A repeated entry collapses into one key and keeps its first position, because
                // put on an existing key keeps the key's place.
                items.put((String) entry, new FileItem((String) entry, readTags));
            }
            return items;
        }
        List<File> list = new ArrayList<>();
        if (path != null && path.startsWith("#")) {
            // "#name" is a tag: its files, sorted as a folder's.
            TagRepository tagDb = new TagRepository(ctx);
            SparseArray tags = tagDb.getTags();
            for (int i = 0; i < tags.size(); i++) {
                // The tag name follows the '#'; every tag with that name adds its files.
                if (path.substring(1).equals(tags.valueAt(i))) {
                    list.addAll(tagDb.getFilesForTag((long) tags.keyAt(i)));
                }
            }
        }
        // Tag paths and null skip the listing; listFiles gives null for a path that is not a
        // readable folder, which yields no items.
        File[] files = path == null || path.startsWith("#") ? null : new File(path).listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Folders must pass checkNoMedia, and files must have a media extension.
            if (file.isDirectory() ? checkNoMedia(file.getPath(), depth, false) : isMediaFile(file.getName())) {
                list.add(file);
            }
        }
        int sort = AppPreferences.getInt("prefDefFileSort");
        if (sort != 3) {
            // 1 sorts by date, 2 by size, 3 keeps the listFiles order, and any other value, 0
            // included, sorts by name.
            Collections.sort(list, sort == 1 ? dateComparator : sort == 2 ? sizeComparator : nameComparator);
        }
        for (File file : list) {
            // Keyed by absolute path, so the same file reached through two tags appears once.
            items.put(file.getAbsolutePath(), new FileItem(file, readTags));
        }
        return items;
    }

    public static String serializeToBase64(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes its buffer before toByteArray, so the
        // bytes are complete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        // DEFAULT adds line breaks; deserialize decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    public static Object deserialize(String text) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
            return in.readObject();
        }
    }

    /**
     * The key after the given one, or "" when it is the last, absent, or the map is empty.
     */
    public static String getNextKey(String key, LinkedHashMap<String, FileItem> map) {
        // Copies the keys on every call, so each lookup takes time linear in the map size.
        List<String> keys = new ArrayList<>(map.keySet());
        int index = keys.indexOf(key);
        // E.g. keys [a, b, c] and key c give index 2, and 3 is not below 3, so the result is "".
        return index >= 0 && index + 1 < keys.size() ? keys.get(index + 1) : "";
    }

    /**
     * The key before the given one, or "" when it is the first or absent.
     */
    public static String getPreviousKey(String key, LinkedHashMap<String, FileItem> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        int index = keys.indexOf(key);
        // Index 0 (the first key) and -1 (an absent key) both give "".
        return index > 0 ? keys.get(index - 1) : "";
    }

    public static String getFirstKey(LinkedHashMap<String, FileItem> map) {
        return map.isEmpty() ? "" : map.keySet().iterator().next();
    }

    /**
     * A new map: the entry of firstKey first, the others in random order. The source keeps its
     * order.
     */
    public static LinkedHashMap<String, FileItem> shuffleKeepingFirst(LinkedHashMap<String, FileItem> source, String firstKey) {
        List<String> keys = new ArrayList<>(source.keySet());
        Collections.shuffle(keys);
        // When firstKey is absent the result is a plain shuffle.
        if (keys.remove(firstKey)) {
            keys.add(0, firstKey);
        }
        LinkedHashMap<String, FileItem> shuffled = new LinkedHashMap<>();
        for (String key : keys) {
            // The new map holds the same FileItem objects as the source.
            shuffled.put(key, source.get(key));
        }
        return shuffled;
    }

    /**
     * Deals the shuffled paths out one folder at a time, so that neighbours come from different
     * folders where the folders allow it.
     */
    public static Vector<String> shuffleByFolder(Vector<String> paths) {
        LinkedHashMap<String, LinkedList<String>> byFolder = new LinkedHashMap<>();
        for (String path : paths) {
            // Groups by parent folder in order of first appearance; a bare name has a null parent,
            // which the LinkedHashMap takes as a key.
            byFolder.computeIfAbsent(new File(path).getParent(), k -> new LinkedList<>()).add(path);
        }
        Vector<String> result = new Vector<>();
        // Each pass takes the head of every non-empty folder, so the loop ends once all paths are
        // used; e.g. A1, A2, A3, B1 gives A1, B1, A2, A3.
        while (result.size() < paths.size()) {
            for (LinkedList<String> folder : byFolder.values()) {
                if (!folder.isEmpty()) {
                    result.add(folder.removeFirst());
                }
            }
        }
        return result;
    }

    /**
     * Reads back the recursive playlist that FPService.saveState writes, and the active items.
     */
    public static void restorePlaylist(SharedPreferences pref, InputStream in) {
        // Closing the object stream also closes the given stream.
        try (ObjectInputStream objects = new ObjectInputStream(in)) {
            FPService.setRecursivePlaylist((Vector) objects.readObject());
            if (service != null) {
                // Records the hash of the list just loaded in the service.
                service.playlistHash = FPService.getRecursivePlaylist().hashCode();
            }
        } catch (Exception e) {
            log("Failed to load playlist: " + e);
        }
        String activeItems = pref.getString("afPlaylist", "");
        // An empty value keeps the current activeItems.
        if (!activeItems.isEmpty()) {
            try {
                FPService.activeItems = (LinkedHashMap<String, FileItem>) deserialize(activeItems);
            } catch (Exception e) {
                log("Failed to load active items: " + e);
            }
        }
    }

    /**
     * Reads back what FPService.savePreferences, saveCoreState and saveDirShortcuts write.
     */
    public static void loadPreferences(SharedPreferences pref) {
        // Each registered preference reads its own value under its key; this must come before the
        // AppPreferences getters below.
        for (Object entry : AppPreferences.getAllPreferences().entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            ((StringPreference) e.getValue()).load(pref, (String) e.getKey());
        }
        tagsEnabled = AppPreferences.getString("prefTagsEnable").equals("on");
        orientation = pref.getString("orientation", "Auto");
        isOnTop = pref.getBoolean("isOnTop", false);
        isShuffle = pref.getBoolean("isShuffle", false);
        lastPlayState = pref.getString("lastPlayState", "pause");
        ackVersion = pref.getInt("ackVersion", 0);
        ackVersionName = pref.getString("ackVersionName", "");
        FPService.rootPath = pref.getString("path", "/");
        FPService.playSequence = pref.getInt("playSequence", 0);
        FPService.activeItemPath = pref.getString("activeItemPath", "");
        FPService.playingInPath = pref.getString("playingInPath", "");
        FPService.lastMovedFileDir = pref.getString("lastMovedFileDir", "/");
        // The current value is the default, so a missing key leaves it unchanged.
        FPService.activeItemInFolder = pref.getInt("activeItemInFolder", FPService.activeItemInFolder);
        String shortcuts = pref.getString("dirShortcuts", "");
        if (!shortcuts.isEmpty()) {
            try {
                FPService.dirShortcuts = (Vector) deserialize(shortcuts);
            } catch (Exception e) {
                log("Failed to load shortcuts: " + e);
            }
        }
    }

    public static boolean isMediaFile(String name) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so "SONG.MP3"
        // always matches.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : supportedExtensions) {
            // The dot is part of the test, so a name such as "mp3" without one is not media.
            if (lower.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for a folder that holds .nomedia (unless prefIgnoreNomedia) or that was deleted.
     */
    public static boolean checkNoMedia(String path, int depth, boolean deep) {
        // A deleted folder is rejected even when prefIgnoreNomedia is set.
        if (FPService.deletedDirs != null && FPService.deletedDirs.contains(path)) {
            return false;
        }
        return AppPreferences.getBoolean("prefIgnoreNomedia") || !new File(path, ".nomedia").exists();
    }

    /**
     * Adds the media files of the tree to filePaths (made when null), deepest first, so that the
     * caller reverses it into play order. Counts the folders in directoryCount.
     */
    public static void collectFilesInTree(String root) throws InterruptedException {
        if (filePaths == null) {
            filePaths = new Vector<>();
        }
        // interrupted() clears the flag; the check runs once per folder, and the exception ends
        // the whole recursion.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        File[] files = new File(root).listFiles();
        // An unlistable path or a rejected folder returns before directoryCount is counted.
        if (files == null || !checkNoMedia(root, 0, true)) {
            return;
        }
        directoryCount++;
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, nameComparator);
        // Walking children in reversed order and appending makes the caller's single reverse give
        // the tree in nameComparator order: e.g. root with a.mp3 and sub/b.mp3, sorted [a.mp3,
        // sub], adds b then a, and reversing gives a, b.
        Collections.reverse(list);
        for (File file : list) {
            if (file.isDirectory()) {
                collectFilesInTree(file.getPath());
            } else if (isMediaFile(file.getName()) && !file.getName().toLowerCase(Locale.ROOT).endsWith(".m3u")) {
                filePaths.add(file.getPath());
            }
        }
    }

    public static DocumentFile getDocumentFile(Context ctx, File file, boolean isDirectory) {
        return StorageUtils.findDocumentFile(file, isDirectory, false, ctx);
    }

    /**
     * The roots of the removable volumes, with the primary storage first when withPrimary.
     */
    public static String[] getStorageRoots(Context ctx, boolean withPrimary) {
        List<String> roots = new ArrayList<>();
        if (withPrimary) {
            // Puts the primary storage root ahead of the removable ones.
            roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        roots.addAll(Arrays.asList(StorageUtils.getExternalStorageRoots(ctx)));
        return roots.toArray(new String[0]);
    }

    public static int dimensionToPx(Context ctx, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    public static int indexOfInt(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        // -1 means the value is not in the array.
        return -1;
    }

    public static boolean isTelevision(Context ctx) {
        UiModeManager uiMode = (UiModeManager) ctx.getSystemService(UI_MODE_SERVICE);
        return uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator") || Build.PRODUCT.contains("sdk");
    }

    public static void setAnimationEnabled(boolean enabled) {
        // True only when the caller asks for it and prefAnimEnable is "on".
        TeldeFenActivity.animateCurrentTrack = enabled && AppPreferences.getString("prefAnimEnable").equals("on");
    }

    public static void updateWarningOnUi() {
        if (activity != null) {
            // Posts to the UI thread, unlike refreshList below, which runs on the calling thread.
            activity.runOnUiThread(activity::refreshList);
        }
    }

    public static void refreshList() {
        if (activity != null) {
            activity.refreshList();
        }
    }

    public static void resetProgressBar(boolean redraw) {
        if (progressBitmap != null) {
            // Clears the pixels but keeps the bitmap for reuse.
            progressBitmap.eraseColor(Color.TRANSPARENT);
        }
        if (redraw && currentView != null) {
            currentView.invalidate();
        }
    }

    /**
     * Keeps the screen on while playing, always with "any" and on a charger with "on".
     */
    public static void updateKeepScreenOn(Context ctx, boolean charging) {
        if (activity == null) {
            return;
        }
        String rule = AppPreferences.getString("prefKeepScreenUnlocked");
        // Worked out on the calling thread and applied on the UI thread; e.g. rule "on" without a
        // charger keeps the screen on only if the rule were "any".
        boolean keepOn = (rule.equals("any") || (charging && rule.equals("on"))) && FPService.mediaPlayer != null && FPService.mediaPlayer.playing;
        activity.runOnUiThread(() -> {
            if (keepOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void restartApp(Activity caller) {
        Intent intent = new Intent(caller, StartActivity.class);
        // Clearing the task closes the old activities before StartActivity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        caller.startActivity(intent);
        caller.finish();
    }

    /**
     * The file name without its folder and extension.
     */
    public static String stripExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names such as ".nomedia" whole; "a.b.mp3" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Puts an equalizer on both sessions of the player: the preset of prefEqPreset, or the
     * custom levels when it is -1. The levels in effect go to bandLevels.
     */
    public void setupEqualizer() {
        if (FPService.mediaPlayer == null) {
            return;
        }
        int[] sessions = {FPService.mediaPlayer.getPlayer1SessionId(), FPService.mediaPlayer.getPlayer2SessionId()};
        // prefUseExternalEq switches this equalizer off even when prefEqEnable is "on", although
        // its levels are still set.
        boolean enabled = AppPreferences.getString("prefEqEnable").equals("on") && !AppPreferences.getBoolean("prefUseExternalEq");
        for (int i = 0; i < 2; i++) {
            try {
                // Made once per slot and reused until resetEqualizer clears it.
                if (equalizers[i] == null) {
                    equalizers[i] = new Equalizer(0, sessions[i]);
                }
                Equalizer equalizer = equalizers[i];
                int preset = AppPreferences.getInt("prefEqPreset");
                // An out-of-range preset, -1 included, falls to the custom levels; a band with no
                // stored level gets 0 mB.
                if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
                    equalizer.usePreset((short) preset);
                } else {
                    for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                        Integer level = customBandLevels.get(String.valueOf(band));
                        equalizer.setBandLevel(band, (short) (level == null ? 0 : level));
                    }
                }
                // Read back from the equalizer, so bandLevels also holds a preset's levels for the
                // equalizer screen.
                for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                    bandLevels.put(String.valueOf(band), (int) equalizer.getBandLevel(band));
                }
                equalizer.setEnabled(enabled);
            } catch (Exception | UnsatisfiedLinkError e) {
                log("Equalizer unavailable: " + e);
            }
        }
    }

    public void setupBassAndVirtualizer() {
        if (FPService.mediaPlayer == null) {
            return;
        }
        int[] sessions = {FPService.mediaPlayer.getPlayer1SessionId(), FPService.mediaPlayer.getPlayer2SessionId()};
        for (int i = 0; i < 2; i++) {
            try {
                if (bassBoosts[i] == null) {
                    bassBoosts[i] = new BassBoost(0, sessions[i]);
                }
                // Unboxes the stored Integer, then narrows it; the equalizer screen keeps it from
                // 0 to 1000.
                bassBoosts[i].setStrength((short) (int) AppPreferences.getInt("prefEqBass"));
                bassBoosts[i].setEnabled(AppPreferences.getString("prefEqBassEnable").equals("on"));
                if (virtualizers[i] == null) {
                    virtualizers[i] = new Virtualizer(0, sessions[i]);
                }
                virtualizers[i].setStrength((short) (int) AppPreferences.getInt("prefEqVirt"));
                virtualizers[i].setEnabled(AppPreferences.getString("prefEqVirtEnable").equals("on"));
            } catch (Exception | UnsatisfiedLinkError e) {
                log("Bass boost or virtualizer unavailable: " + e);
            }
        }
    }

    /**
     * Releases the effects, so that the next setup builds them anew.
     */
    public void resetEqualizer() {
        for (int i = 0; i < 2; i++) {
            if (equalizers[i] != null) {
                equalizers[i].release();
                // Nulling the slot makes the next setup create a new effect.
                equalizers[i] = null;
            }
            if (bassBoosts[i] != null) {
                bassBoosts[i].release();
                bassBoosts[i] = null;
            }
            if (virtualizers[i] != null) {
                virtualizers[i].release();
                virtualizers[i] = null;
            }
        }
    }

    public void applyEqualizer() {
        // Sets the equalizer first, then the bass boost and virtualizer, on both sessions.
        setupEqualizer();
        setupBassAndVirtualizer();
    }

    public void setTrackEnded(boolean ended) {
        trackEnded = ended;
    }

    public void attachPlayerListeners() {
        if (service != null) {
            FPService.mediaPlayer.setPlaybackListener(service.trackEndListener);
        }
    }

    public void setPlayingIndex(int index) {
        TeldeFenActivity.lastIndex = index;
    }

    public void refreshNotification(boolean post) {
        if (service != null && post) {
            FPService.startNotification();
        }
    }
}
