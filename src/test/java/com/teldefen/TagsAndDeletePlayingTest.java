/*
 * Tests the song tags kept by TagRepository and the app's ways of deleting the song that is
 * playing. setUp makes an Album folder of three empty songs plus one song at the top, adds a
 * "Road" tag before the app starts and keeps its id in road, then opens the main screen and moves
 * the clock 20 s. Deleting is enabled per test through prefAllowDeleting, and with
 * prefShufflePopup set to "NoShuffle" the album plays 1, 2, 3 in the order the assertions expect.
 * Quick actions are chosen by row name and label through host.quickAction.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TagsAndDeletePlayingTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    AndroidHost host;
    File music;
    TeldeFenActivity activity;
    /**
     * Id that TagRepository gave the "Road" tag, used to find its box, its row and its stored
     * entry.
     */
    int road;

    @Before
    public void setUp() throws Exception {
        music = temp.newFolder("music");
        new File(music, "Album").mkdir();
        new File(music, "Album/1 a.mp3").createNewFile();
        new File(music, "Album/2 b.mp3").createNewFile();
        new File(music, "Album/3 c.mp3").createNewFile();
        new File(music, "01 one.mp3").createNewFile();
        host = new AndroidHost();
        host.passGate();
        TagRepository tags = new TagRepository(host.app);
        tags.addTag("Road");
        // The test takes the last key of the tags as the id of the tag just added.
        road = tags.getTags().keyAt(tags.getTags().size() - 1);
        activity = host.startIn(music);
        // Moves the clock past the app's guards, as RunningApp.start does.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
    }

    @Test
    public void aSongIsTaggedAndUntaggedFromItsQuickActions() {
        String song = new File(music, "01 one.mp3").getPath();
        host.quickAction("01 one", "Tag");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The row and its box both take the tag id.
        CheckBox box = (CheckBox) ((ViewGroup) dialog.findViewById(road)).getChildAt(0);
        box.setChecked(true);
        // A new TagRepository for each check reads what the box stored for the song's path.
        assertTrue(new TagRepository(host.app).getTagIdsForFile(song).contains(road));
        box.setChecked(false);
        assertFalse(new TagRepository(host.app).getTagIdsForFile(song).contains(road));
    }

    @Test
    public void aTagIsDeletedFromTheHomeView() {
        AppPreferences.setString("prefAllowDeleting", "on");
        // With deleting on and the home folder set to "/", the home view opened next lists the
        // Road tag as a row with a delete action.
        AppPreferences.setString("prefHomeDir", "/");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        host.quickAction("Road", "Delete tag");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(null, new TagRepository(host.app).getTags().get(road));
        // The deleted tag must be gone from the repository and from FPService.folderItems under
        // the key "#" plus its id.
        assertFalse(FPService.folderItems.containsKey("#" + road));
    }

    @Test
    public void deletingThePlayingSongRemovesItAndPlaysOn() {
        AppPreferences.setString("prefAllowDeleting", "on");
        AppPreferences.setString("prefShufflePopup", "NoShuffle");
        // Tapping the Album icon plays the folder from its first song.
        AndroidHost.row("Album").findViewById(R.id.icon).performClick();
        host.settle();
        File first = new File(music, "Album/1 a.mp3");
        assertEquals(first.getPath(), FPService.currentItem.getPath());
        host.quickAction("Album", "Delete playing file");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirm button is pressed only when a dialog shows, so the test holds whether or not
        // the action asks first.
        if (confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
        }
        assertFalse(first.exists());
        assertEquals(new File(music, "Album/2 b.mp3").getPath(), FPService.currentItem.getPath());
        // The file is gone from disk, playback moved to the next song, and the recursive playlist
        // no longer holds its path.
        assertFalse(FPService.getRecursivePlaylist().contains(first.getPath()));
    }

    @Test
    public void playAndDeleteRemovesEachSongItSkips() {
        AppPreferences.setString("prefAllowDeleting", "on");
        AppPreferences.setString("prefShufflePopup", "NoShuffle");
        AndroidHost.row("Album").findViewById(R.id.icon).performClick();
        host.settle();
        host.quickAction("Album", "Play and delete");
        // Play and delete shows the batch delete bar, whose fast forward icon deletes the current
        // song on a long press.
        assertTrue(TeldeFenActivity.batchDeleteVisible);
        activity.batchDeleteView.findViewById(R.id.iconFF).performLongClick();
        host.settle();
        assertFalse(new File(music, "Album/1 a.mp3").exists());
        assertEquals(new File(music, "Album/2 b.mp3").getPath(), FPService.currentItem.getPath());
        // Stopping after each song, the skip deletes the song it leaves and keeps the next one.
        FPService.playSequence = 3;
        // The second long press must delete "2 b" and leave "3 c", which becomes the current song.
        activity.batchDeleteView.findViewById(R.id.iconFF).performLongClick();
        host.settle();
        assertFalse(new File(music, "Album/2 b.mp3").exists());
        assertTrue(new File(music, "Album/3 c.mp3").exists());
        assertEquals(new File(music, "Album/3 c.mp3").getPath(), FPService.currentItem.getPath());
    }

    @Test
    public void aTagFileThatCannotBeReadToItsEndLeavesTheTagsAsTheyWere() {
        InputStream broken = new InputStream() {
            // The stream gives the first lines of a tag file, then throws an IOException on the
            // next read, so the import fails partway.
            final byte[] start = "Jazz\n/m/b.mp3\n".getBytes();
            int read;

            @Override
            public int read() throws IOException {
                if (read == start.length) {
                    throw new IOException("card removed");
                }
                return start[read++];
            }
        };
        new TagRepository(host.app).importTags(broken);
        // After the failed import, the Road tag must still carry its name.
        assertEquals("Road", new TagRepository(host.app).getTags().get(road));
    }

    @Test
    public void aHeadsetStopKeyPausesPlayback() {
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        // The stop key is delivered as a key-down event through the media session callback.
        FPService.mediaSessionCallback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        assertFalse(FPService.mediaPlayer.playing);
    }

    @Test
    public void aboutShowsTheVersion() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView version = about.findViewById(R.id.fpversion);
        // The About dialog must show the versionName held in TeldeFen.packageInfo.
        assertTrue(version.getText().toString().contains(TeldeFen.packageInfo.versionName));
    }
}
