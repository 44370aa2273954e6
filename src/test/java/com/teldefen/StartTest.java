/*
 * Launches the app the ways the system can start it (from the launcher, on boot, after an update,
 * or with a file from another app) and checks which screen shows, which folder is the root and
 * what plays. Each test builds its own AndroidHost and temporary folders, and every test but the
 * first passes the gate first. Where a test writes prefUILayout 1 before launching, the launch
 * ends on the main screen as the assertions expect. SharedFiles serves a file as content with no
 * file path, so the app has to copy it before playing.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.folderplayerpro.direct.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aFreshInstallShowsOnlyTheGate() {
        AndroidHost host = new AndroidHost();

        // The launch uses ACTION_MAIN on StartActivity, as the launcher does, with no passGate
        // before it.
        host.launch(new Intent(host.app, StartActivity.class).setAction(Intent.ACTION_MAIN));

        assertTrue(host.current() instanceof RequestDirectPermissionsActivity);
        assertNull(host.service);
        // Neither a bound service nor a started service may exist while only the gate is showing.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void playOnBootStartsTheAppAndPlaysTheLastSong() throws Exception {
        File song = new File(temp.newFolder("music"), "01 one.mp3");
        song.createNewFile();
        AndroidHost host = new AndroidHost();
        host.passGate();
        // The last song and the "play" state are stored as a previous run would have left them,
        // for the boot broadcast to read.
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("prefUILayout", 1)
                .putString("activeItemPath", song.getPath()).putString("lastPlayState", "play").commit();
        AppPreferences.setBoolean("prefPlayOnBootEnable", true);

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Settle lets the boot receiver start the service and begin the stored song before the
        // checks.
        host.settle();

        assertTrue(FPService.mediaPlayer.playing);
        assertEquals(song.getPath(), FPService.activeItemPath);
    }

    @Test
    public void anUpdateShowsWhatIsNew() throws Exception {
        AndroidHost host = new AndroidHost();
        host.passGate();
        // Storing version 1 and name "0.9" as the last acknowledged version makes the running
        // version count as an update, so startIn shows the what's-new dialog.
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("ackVersion", 1).putString("ackVersionName", "0.9").commit();

        host.startIn(temp.newFolder("music"));

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // screen() includes the dialog's text, so the what's-new string is found there.
        assertTrue(host.screen().contains(host.app.getString(R.string.whatsnew)));
    }

    @Test
    public void startListsTheHomeFolder() throws Exception {
        File music = temp.newFolder("music");
        new File(music, "Album A").mkdir();
        new File(music, "Album B").mkdir();
        new File(music, "01 one.mp3").createNewFile();
        new File(music, "02 two.mp3").createNewFile();
        // notes.txt is not audio, and the row count below leaves no room for it.
        new File(music, "notes.txt").createNewFile();
        AndroidHost host = new AndroidHost();
        host.passGate();

        host.startIn(music);

        assertTrue(host.current() instanceof TeldeFenActivity);
        assertEquals(music.getPath(), FPService.rootPath);
        String screen = host.screen();
        for (String row : new String[]{music.getPath(), "01 one", "02 two", "Album A", "Album B"}) {
            // screen() ends each row with a newline, so matching the name plus "\n" rejects rows
            // that only begin with it; the first row checked is the folder path itself.
            assertTrue(screen, screen.contains(row + "\n"));
        }
        // The adapter holds 4 items: the two folders and the two songs, with neither the path
        // header nor notes.txt among them.
        assertEquals(4, TeldeFenActivity.trackList.getAdapter().getItemCount());
    }

    @Test
    public void anAudioFileHandedOverByAnotherAppPlaysInItsFolder() throws Exception {
        File album = temp.newFolder("album");
        new File(album, "1 a.mp3").createNewFile();
        File song = new File(album, "2 b.mp3");
        song.createNewFile();
        AndroidHost host = new AndroidHost();
        host.passGate();
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("prefUILayout", 1).commit();

        // A VIEW intent with a file URI and the audio/mpeg type, as another app would send it.
        host.launch(new Intent(Intent.ACTION_VIEW).setClass(host.app, StartActivity.class).setDataAndType(Uri.fromFile(song), "audio/mpeg"));

        assertTrue(host.current() instanceof TeldeFenActivity);
        // The handed-over file's folder becomes the root, the file itself plays, and no update is
        // left pending.
        assertEquals(album.getPath(), FPService.rootPath);
        assertEquals(song.getPath(), FPService.activeItemPath);
        assertTrue(FPService.mediaPlayer.playing);
        assertFalse(TeldeFen.updatePending);
    }

    /**
     * Another app's files, handed over as content without a file path.
     */
    public static class SharedFiles extends ContentProvider {
        /**
         * The provider instance is created by Robolectric, so the test hands it the file through
         * this static before registering it.
         */
        static File file;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens this one file read-only; the path in the URI is not looked at.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void audioContentWithoutAPathIsCopiedAndPlayed() throws Exception {
        SharedFiles.file = temp.newFile("shared.mp3");
        try (FileOutputStream out = new FileOutputStream(SharedFiles.file)) {
            // 20000 zero bytes give the copy a known length to check.
            out.write(new byte[20000]);
        }
        // Registers the provider under the authority used in the content URI below.
        Robolectric.setupContentProvider(SharedFiles.class, "com.example.files");
        AndroidHost host = new AndroidHost();
        host.passGate();
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("prefUILayout", 1).commit();

        host.launch(new Intent(Intent.ACTION_VIEW).setClass(host.app, StartActivity.class)
                .setDataAndType(Uri.parse("content://com.example.files/song.mp3"), "audio/mpeg"));

        // The copy is expected in the cache folder, named after the URI's last path segment.
        File copy = new File(host.app.getCacheDir(), "song.mp3");
        assertEquals(20000, copy.length());
        assertEquals(copy.getPath(), FPService.activeItemPath);
        assertTrue(FPService.mediaPlayer.playing);

        // Back leaves the copy's folder: the cache is cleaned and the screen closes.
        Activity shown = host.current();
        // Back leaves the copy's folder, and the checks require both the deleted copy and a
        // finishing activity.
        shown.onBackPressed();
        assertFalse(copy.exists());
        assertTrue(shown.isFinishing());
    }
}
