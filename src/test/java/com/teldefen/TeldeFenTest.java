/*
 * Exercises TeldeFen's static helpers under Robolectric: folder listing into an ordered map from
 * path to FileItem, the home view at "/", key navigation, shuffling, tree collection with shuffle
 * by folder, and extension checks. setUp resets the shared static state in AppPreferences and
 * FPService and builds a fresh temporary music folder with fixed sizes and modification times.
 * Because of this, every listing starts from the same files. Tests that read TeldeFen.filePaths
 * and TeldeFen.directoryCount clear those static fields first.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class TeldeFenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Application app;
    File music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static preferences and FPService lists outlive a single test, so each test resets them
        // here; sort 0 is the by-name order.
        AppPreferences.setInt("prefDefFileSort", 0);
        AppPreferences.setBoolean("prefIgnoreNomedia", false);
        FPService.deletedDirs = null;
        FPService.dirShortcuts = null;
        music = temp.newFolder("music");
        // Sizes and times give a distinct order for each sort: by size 300 > 200 > 100, by time
        // 3000 > 2000 > 1000.
        file("10 ten.mp3", 300, 3000);
        file("2 two.mp3", 100, 1000);
        file("Abc.flac", 200, 2000);
        // The newest of all files at 4000, so its absence from the newest-first listing shows
        // non-media files are dropped rather than merely sorted late.
        file("notes.txt", 10, 4000);
        // Album is a plain folder, Hidden is left out through its .nomedia marker unless that is
        // ignored, and Gone is left out only when a test lists it in deletedDirs.
        new File(music, "Album").mkdir();
        new File(music, "Hidden").mkdir();
        new File(music, "Hidden/.nomedia").createNewFile();
        new File(music, "Gone").mkdir();
    }

    /**
     * Writes size zero bytes and sets the modification time from seconds, hence the factor of 1000
     * to milliseconds.
     */
    File file(String name, int size, long modified) throws Exception {
        File f = new File(music, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(modified * 1000);
        return f;
    }

    /**
     * Reduces each path key to its last name while keeping the map's iteration order, so asserts
     * compare display order.
     */
    List<String> names(LinkedHashMap<String, FileItem> items) {
        List<String> names = new ArrayList<>();
        for (String path : items.keySet()) {
            names.add(new File(path).getName());
        }
        return names;
    }

    List<String> list() {
        // Every call passes the same arguments, so only the preferences set by a test change the
        // result.
        return names(TeldeFen.getFilesInDirectory(app, music.getPath(), false, 15));
    }

    @Test
    public void folderListingLeavesOutOtherFilesNomediaAndDeletedFoldersAndSortsByThePreference() {
        // With Gone in deletedDirs, Hidden carrying .nomedia and notes.txt not media, four entries
        // remain.
        FPService.deletedDirs = new Vector<>(Arrays.asList(new File(music, "Gone").getPath()));
        // by name: files first, leading numbers in numeric order, then folders
        assertEquals(Arrays.asList("2 two.mp3", "10 ten.mp3", "Abc.flac", "Album"), list());
        AppPreferences.setInt("prefDefFileSort", 1); // newest first
        assertEquals(Arrays.asList("10 ten.mp3", "Abc.flac", "2 two.mp3", "Album"), list());
        AppPreferences.setInt("prefDefFileSort", 2); // largest first
        // Only the three files are checked; where Album lands under size sorting is not asserted.
        assertEquals(Arrays.asList("10 ten.mp3", "Abc.flac", "2 two.mp3"), list().subList(0, 3));
        AppPreferences.setInt("prefDefFileSort", 0);
        AppPreferences.setBoolean("prefIgnoreNomedia", true);
        assertTrue(list().contains("Hidden"));
    }

    @Test
    public void aPathThatIsNoFolderGivesAnEmptyMapThatTakesItems() {
        // "#3" is no folder on disk, and the put below throws if the returned empty map is
        // immutable.
        LinkedHashMap<String, FileItem> items = TeldeFen.getFilesInDirectory(app, "#3", true, 0);
        assertTrue(items.isEmpty());
        items.put("x", new FileItem(false));
    }

    @Test
    public void homeViewListsShortcutsTheAddRowStorageAndTags() {
        FileItem shortcut = new FileItem(music.getPath(), false);
        shortcut.isSelected = true;
        // The shortcut's isSelected flag is set so the test can check that it carries into the
        // home map.
        FPService.dirShortcuts = new Vector<>(Arrays.asList(shortcut));
        new TagRepository(app).addTag("Road");
        LinkedHashMap<String, FileItem> home = TeldeFen.getFilesInDirectory(app, "/", false, 15);
        List<String> keys = new ArrayList<>(home.keySet());
        assertEquals(music.getPath(), keys.get(0));
        assertTrue(home.get(keys.get(0)).isSelected);
        // Home order is shortcuts, then a separator row, then the external storage root, with tags
        // at the end.
        assertTrue(home.get(keys.get(1)).isSeparator());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), keys.get(2));
        FileItem tag = home.get(keys.get(keys.size() - 1));
        assertTrue(tag.isVirtual());
        assertEquals("Road", tag.getArtist());
        // A tag's path is "#" followed by its index, the same form as the "#3" key used for a
        // non-folder path.
        assertEquals("#" + tag.getIndex(), tag.getPath());
    }

    @Test
    public void keyNavigationStopsAtBothEnds() {
        LinkedHashMap<String, FileItem> items = TeldeFen.getFilesInDirectory(app, music.getPath(), false, 15);
        List<String> keys = new ArrayList<>(items.keySet());
        assertEquals(keys.get(0), TeldeFen.getFirstKey(items));
        assertEquals(keys.get(1), TeldeFen.getNextKey(keys.get(0), items));
        // An empty string stands for "no such key": past either end, for a key not in the map, and
        // for an empty map.
        assertEquals("", TeldeFen.getNextKey(keys.get(keys.size() - 1), items));
        assertEquals(keys.get(0), TeldeFen.getPreviousKey(keys.get(1), items));
        assertEquals("", TeldeFen.getPreviousKey(keys.get(0), items));
        assertEquals("", TeldeFen.getNextKey("/absent", items));
        assertEquals("", TeldeFen.getFirstKey(new LinkedHashMap<>()));
    }

    @Test
    public void shuffleKeepsTheChosenItemFirstAndLeavesTheSourceAlone() {
        LinkedHashMap<String, FileItem> items = new LinkedHashMap<>();
        // With 30 items, the chance that the other 29 keep their order is 1 in 29!, so the last
        // assert can fail only by a negligible accident.
        for (int i = 0; i < 30; i++) {
            items.put("/m/" + i + ".mp3", new FileItem(false));
        }
        List<String> before = new ArrayList<>(items.keySet());
        LinkedHashMap<String, FileItem> shuffled = TeldeFen.shuffleKeepingFirst(items, "/m/17.mp3");
        assertEquals("/m/17.mp3", TeldeFen.getFirstKey(shuffled));
        assertEquals(before, new ArrayList<>(items.keySet()));
        assertEquals(items.keySet(), shuffled.keySet());
        assertNotEquals(before.subList(1, 30), new ArrayList<>(shuffled.keySet()).subList(1, 30));
    }

    @Test
    public void treeCollectionGivesPlayOrderOnceReversedAndShuffleByFolderAlternatesFolders() throws Exception {
        new File(music, "Album/1 a.mp3").createNewFile();
        new File(music, "Album/2 b.mp3").createNewFile();
        // Both are static and filled by collectFilesInTree, so they are cleared before the walk.
        TeldeFen.filePaths = null;
        TeldeFen.directoryCount = 0;
        TeldeFen.collectFilesInTree(music.getPath());
        // The walk's list is reversed to give play order: files sorted with leading numbers
        // compared numerically, followed by the files of subfolders.
        java.util.Collections.reverse(TeldeFen.filePaths);
        List<String> order = new ArrayList<>();
        for (String path : TeldeFen.filePaths) {
            // Drops the music path and its separator to leave paths relative to the music folder.
            order.add(path.substring(music.getPath().length() + 1));
        }
        assertEquals(Arrays.asList("2 two.mp3", "10 ten.mp3", "Abc.flac", "Album/1 a.mp3", "Album/2 b.mp3"), order);
        assertEquals(3, TeldeFen.directoryCount);

        Vector<String> dealt = TeldeFen.shuffleByFolder(new Vector<>(Arrays.asList("/a/1", "/a/2", "/a/3", "/b/1", "/b/2")));
        // Deals one path per folder in turn: a1, b1, a2, b2, then a3 alone once /b has run out.
        assertEquals(Arrays.asList("/a/1", "/b/1", "/a/2", "/b/2", "/a/3"), dealt);
    }

    @Test
    public void mediaFilesAreKnownByExtensionInAnyCase() {
        // Extensions match regardless of case, and playlists such as m3u count as media.
        assertTrue(TeldeFen.isMediaFile("x.MP3"));
        assertTrue(TeldeFen.isMediaFile("list.m3u"));
        assertFalse(TeldeFen.isMediaFile("x.wma"));
        // A bare "mp3" without a dot is no extension.
        assertFalse(TeldeFen.isMediaFile("mp3"));
        // Only the final extension of the last name is removed, so the dot in folder "a.b" is not
        // taken for one.
        assertEquals("song", TeldeFen.stripExtension("/m/a.b/song.mp3"));
    }
}
