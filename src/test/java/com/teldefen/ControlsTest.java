package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class ControlsTest extends RunningApp {
    @Before
    public void setUp() throws Exception {
        start("Album/1 a.mp3", "Album/2 b.mp3", "01 song.mp3", "02 song.mp3", "03 song.mp3", "list.m3u");
        try (FileWriter list = new FileWriter(new File(music, "list.m3u"))) {
            list.write("#EXTM3U\n03 song.mp3\nAlbum/1 a.mp3\n");
        }
    }

    String song(int i) {
        return new File(music, "0" + i + " song.mp3").getPath();
    }

    void play(String title) {
        AndroidHost.row(title).findViewById(R.id.icon).performClick();
        host.settle();
    }

    @Test
    public void skipButtonsSeekOnTapAndChangeTrackOnLongPress() {
        play("01 song");
        AndroidHost.row("01 song").findViewById(R.id.iconFF).performClick();
        assertTrue(FPService.songPosition >= 15000 && FPService.songPosition < 16000);
        AndroidHost.row("01 song").findViewById(R.id.iconFF).performLongClick();
        host.settle();
        assertEquals(song(2), FPService.activeItemPath);
        AndroidHost.row("02 song").findViewById(R.id.iconFB).performLongClick();
        host.settle();
        assertEquals(song(1), FPService.activeItemPath);
    }

    @Test
    public void longPressOnAFolderRestartsItAtTheFirstSong() {
        AppPreferences.setString("prefShufflePopup", "NoShuffle");
        play("Album");
        TeldeFen.service.skipTrack();
        host.settle();
        assertEquals(new File(music, "Album/2 b.mp3").getPath(), FPService.currentItem.getPath());
        AndroidHost.row("Album").findViewById(R.id.icon).performLongClick();
        host.settle();
        assertEquals(new File(music, "Album/1 a.mp3").getPath(), FPService.currentItem.getPath());
        assertTrue(FPService.mediaPlayer.playing);
    }

    @Test
    public void shuffleKeepsThePlayingSongFirst() {
        play("01 song");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.header_button_shuffle));
        host.settle();
        assertTrue(TeldeFen.isShuffle);
        ArrayList<String> order = new ArrayList<>(FPService.activeItems.keySet());
        assertEquals(song(1), order.get(0));
        assertEquals(FPService.folderItems.keySet(), FPService.activeItems.keySet());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.header_button_shuffle));
        assertFalse(TeldeFen.isShuffle);
    }

    @Test
    public void stopStartPausesAndPlaysAgain() {
        play("01 song");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stopstart));
        assertFalse(FPService.mediaPlayer.playing);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stopstart));
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
        assertEquals(song(1), FPService.activeItemPath);
    }

    @Test
    public void speedChoiceIsStored() {
        play("01 song");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.speed));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(4);
        host.settle();
        assertFalse(dialog.isShowing());
        assertEquals(150, (int) AppPreferences.getInt("prefSpeed"));
        assertTrue(FPService.mediaPlayer.playing);
    }

    @Test
    public void homeButtonReturnsToTheHomeFolder() {
        AndroidHost.row("Album").performClick();
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        assertEquals(music.getPath(), FPService.rootPath);
        assertTrue(FPService.folderItems.containsKey(song(1)));
    }

    @Test
    public void aPlaylistFileListsItsSongs() {
        AndroidHost.row("list").performClick();
        host.settle();
        assertEquals(Arrays.asList(song(3), new File(music, "Album/1 a.mp3").getPath()), new ArrayList<>(FPService.folderItems.keySet()));
    }

    @Test
    public void folderShortcutIsAddedOnTheHomeViewAndRemoved() {
        AppPreferences.setString("prefHomeDir", "/");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        TeldeFenActivity.trackList.findViewById(R.id.addFolderShortcut).performClick();
        host.settle();
        host.pickFolder(new File(music, "Album"));
        assertEquals(new File(music, "Album").getPath(), ((FileItem) FPService.dirShortcuts.get(0)).getPath());
        assertTrue(FPService.folderItems.containsKey(new File(music, "Album").getPath()));
    }
}
