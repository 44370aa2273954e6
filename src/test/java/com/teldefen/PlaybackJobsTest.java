/*
 * Covers the playback flow: playing a folder tree, the queue, transport controls from the media
 * session, headset unplugging, saving and restoring state, and the queue screen. The music folder
 * holds "Album" with two songs plus two top-level songs; tests start playback by tapping a row
 * icon, end a track by calling trackEndListener.handle directly, and read FPService's static
 * current item, active path, queue and recursive playlist.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

public class PlaybackJobsTest extends RunningApp {
    File album;

    @Before
    public void setUp() throws Exception {
        start("Album/1 a.mp3", "Album/2 b.mp3", "01 one.mp3", "02 two.mp3");
        album = new File(music, "Album");
    }

    /**
     * Gives the path string the assertions compare with FPService's paths.
     */
    String path(File folder, String name) {
        return new File(folder, name).getPath();
    }

    void tapIcon(String title) {
        AndroidHost.row(title).findViewById(R.id.icon).performClick();
        host.settle();
    }

    @Test
    public void tappingAFolderPlaysItsTreeInOrder() {
        // With no shuffle the tree plays in name order: "1 a" then "2 b".
        AppPreferences.setString("prefShufflePopup", "NoShuffle");
        tapIcon("Album");
        assertEquals(Arrays.asList(path(album, "1 a.mp3"), path(album, "2 b.mp3")), FPService.getRecursivePlaylist());
        assertEquals(path(album, "1 a.mp3"), FPService.currentItem.getPath());
        assertTrue(FPService.mediaPlayer.playing);

        // Ending the track by hand moves on to the next song of the recursive playlist.
        TeldeFen.service.trackEndListener.handle(FPService.mediaPlayer);
        host.settle();
        assertEquals(path(album, "2 b.mp3"), FPService.currentItem.getPath());
    }

    @Test
    public void aQueuedSongPlaysNext() {
        tapIcon("01 one");
        // A queued song plays before the folder's next song and leaves the queue once it starts.
        FPService.queueItems.add(new FileItem(path(album, "2 b.mp3"), false));
        TeldeFen.service.trackEndListener.handle(FPService.mediaPlayer);
        host.settle();
        assertEquals(path(album, "2 b.mp3"), FPService.activeItemPath);
        assertTrue(FPService.queueItems.isEmpty());
    }

    @Test
    public void transportControlsPauseResumeAndSkip() throws InterruptedException {
        tapIcon("01 one");
        FPService.mediaSessionCallback.onPause();
        assertFalse(FPService.mediaPlayer.playing);
        // The shadow clock alone does not count for the session, hence the real sleep below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // A play 0.1 to 0.5 s after a pause is a double press; the session reads the wall clock.
        Thread.sleep(600);
        FPService.mediaSessionCallback.onPlay();
        assertTrue(FPService.mediaPlayer.playing);
        // Skipping from "01 one" goes to the next song of music, "02 two".
        FPService.mediaSessionCallback.onSkipToNext();
        host.settle();
        assertEquals(path(music, "02 two.mp3"), FPService.activeItemPath);
    }

    @Test
    public void unpluggingTheHeadsetPauses() {
        // State 1 marks a plugged headset, so the unplug broadcast with state 0 is a change that
        // pauses and resets it.
        TeldeFen.headsetState = 1;
        tapIcon("01 one");
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.settle();
        assertFalse(FPService.mediaPlayer.playing);
        assertEquals(0, TeldeFen.headsetState);
    }

    @Test
    public void queueAndHistorySurviveARestart() {
        AppPreferences.setString("prefShufflePopup", "NoShuffle");
        tapIcon("Album");
        FPService.queueItems.add(new FileItem(path(music, "02 two.mp3"), false));
        // saveState writes the history into the "app" preferences file.
        TeldeFen.service.saveState();
        assertTrue(host.app.getSharedPreferences("app", Context.MODE_PRIVATE).contains("history"));

        // A new host started in music restores the queue, the history's folder and the recursive
        // playlist.
        AndroidHost restarted = new AndroidHost();
        restarted.passGate();
        restarted.startIn(music);
        assertEquals(1, FPService.queueItems.size());
        assertEquals(path(music, "02 two.mp3"), FPService.queueItems.get(0).getPath());
        assertEquals(album.getPath(), ((PlaybackHistory) FPService.playbackHistory.get(0)).folder_path);
        assertEquals(new Vector<>(Arrays.asList(path(album, "1 a.mp3"), path(album, "2 b.mp3"))), FPService.getRecursivePlaylist());
    }

    @Test
    public void theQueueScreenListsQueuedSongsAndRemovesOne() {
        FPService.queueItems.add(new FileItem(path(music, "02 two.mp3"), false));
        QueueActivity queue = (QueueActivity) host.launch(new Intent(host.app, QueueActivity.class));
        assertEquals(1, queue.getListAdapter().getCount());
        View row = queue.getListAdapter().getView(0, null, queue.getListView());
        // The row icon removes the song from the queue, and the adapter's count follows.
        row.findViewById(R.id.icon).performClick();
        assertTrue(FPService.queueItems.isEmpty());
        assertEquals(0, queue.getListAdapter().getCount());
        // Leaving the screen stops its refresh timer.
        queue.finish();
        host.settle();
    }
}
