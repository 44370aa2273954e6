/*
 * Drives the per-row quick actions (copy, move, share, queue, delete) through the running app and
 * checks the results on disk and in FPService's static state. Each test starts from a music folder
 * holding two songs and an "Old" folder with one song, plus an empty "target" folder; the first
 * song gets three bytes so a copy's length shows its content arrived. Deleting is refused until
 * "prefAllowDeleting" is "on", and the move tests set the same preference before choosing the
 * action.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class FileActionsTest extends RunningApp {
    File target;

    @Before
    public void setUp() throws Exception {
        // A path with a slash puts the song in a subfolder of music, so "Old" lists as a folder
        // row.
        start("01 one.mp3", "02 two.mp3", "Old/x.mp3");
        target = temp.newFolder("target");
        try (FileOutputStream out = new FileOutputStream(new File(music, "01 one.mp3"))) {
            // Three bytes give the copy test a length of 3 to check, which an empty file of the
            // right name would not pass.
            out.write(new byte[]{1, 2, 3});
        }
    }

    @Test
    public void copyPutsTheFileInTheChosenFolder() {
        host.quickAction("01 one", "Copy file");
        host.pickFolder(target);
        assertEquals(3, new File(target, "01 one.mp3").length());
        // A copy leaves the source in place, unlike the move tests below.
        assertTrue(new File(music, "01 one.mp3").exists());
    }

    @Test
    public void moveTakesTheFileOutOfTheList() {
        AppPreferences.setString("prefAllowDeleting", "on");
        // Tapping the row icon starts "01 one" playing, and pausing it makes the song that moves
        // the paused active item, the case the last assertion covers.
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        FPService.mediaPlayer.pause(true);
        host.quickAction("01 one", "Move file");
        host.pickFolder(target);
        assertTrue(new File(target, "01 one.mp3").exists());
        assertTrue(!new File(music, "01 one.mp3").exists());
        // Folder items are keyed by path, so a moved song must leave that map too.
        assertTrue(!FPService.folderItems.containsKey(new File(music, "01 one.mp3").getPath()));
        // The paused song that moved away is no longer the active one.
        assertEquals(new File(music, "02 two.mp3").getPath(), FPService.activeItemPath);
    }

    @Test
    public void moveWorksInsideThePlayingFolder() {
        AppPreferences.setString("prefAllowDeleting", "on");
        AppPreferences.setString("prefShufflePopup", "NoShuffle");
        // The icon plays "Old" and the row click then opens it, so the move happens inside the
        // folder that is also playing.
        AndroidHost.row("Old").findViewById(R.id.icon).performClick();
        host.settle();
        AndroidHost.row("Old").performClick();
        host.settle();
        host.quickAction("x", "Move file");
        host.pickFolder(target);
        assertTrue(new File(target, "x.mp3").exists());
    }

    @Test
    public void shareHandsTheFileToTheShareSheet() {
        host.quickAction("01 one", "Share");
        // The share action's chooser is the last intent the host recorded going out of the app.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The song is handed over as a URI of the app's content provider, not as a plain file
        // path.
        assertEquals("com.folderplayerpro.direct.contentprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/01 one.mp3"));
    }

    @Test
    public void addToQueueQueuesTheSong() {
        host.quickAction("02 two", "Add to queue");
        assertEquals(new File(music, "02 two.mp3").getPath(), FPService.queueItems.get(0).getPath());
    }

    @Test
    public void deletingAFileNeedsTheSettingThenRemovesItFromDiskAndList() {
        File song = new File(music, "02 two.mp3");
        host.quickAction("02 two", "Delete file");
        // The first attempt, with the preference unset, only shows the refusal dialog and leaves
        // the file on disk.
        AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.popup_deletedisabled), shadowOf(refusal).getMessage().toString());
        refusal.dismiss();
        assertTrue(song.exists());

        AppPreferences.setString("prefAllowDeleting", "on");
        host.quickAction("02 two", "Delete file");
        assertFalse(song.exists());
        assertFalse(FPService.folderItems.containsKey(song.getPath()));
    }

    @Test
    public void deletingAFolderRemovesItWithItsSongsFromDiskOnceConfirmed() {
        AppPreferences.setString("prefAllowDeleting", "on");
        host.quickAction("Old", "Delete folder");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(new File(music, "Old").exists());
    }
}
