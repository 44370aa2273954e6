/*
 * Exercises the playback controls of the classic list: skip and restart gestures, menu items, the
 * speed and repeat dialogs, shuffle from the menu and from the media session, playlist files and
 * folder shortcuts. Each test starts in a home folder with three songs, a two-song Album and an
 * M3U playlist. It acts through a view, a menu item or a service call, and mostly runs
 * host.settle() before reading the static state of FPService and TeldeFen.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.support.v4.media.session.PlaybackStateCompat;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class ControlsTest extends RunningApp {
    @Before
    public void setUp() throws Exception {
        start("Album/1 a.mp3", "Album/2 b.mp3", "01 song.mp3", "02 song.mp3", "03 song.mp3", "list.m3u");
        // The playlist mixes two paths relative to its folder with one absolute path;
        // aPlaylistFileListsItsSongs expects all three resolved in file order.
        try (FileWriter list = new FileWriter(new File(music, "list.m3u"))) {
            list.write("#EXTM3U\n03 song.mp3\nAlbum/1 a.mp3\n" + song(2) + "\n");
        }
    }

    /**
     * Absolute path of the n-th top-level song; only single digits fit the "0" prefix, so 2 gives
     * "02 song.mp3".
     */
    String song(int i) {
        return new File(music, "0" + i + " song.mp3").getPath();
    }

    void play(String title) {
        // Tapping the icon plays the row; tapping the row itself opens it.
        AndroidHost.row(title).findViewById(R.id.icon).performClick();
        host.settle();
    }

    @Test
    public void skipButtonsSeekOnTapAndChangeTrackOnLongPress() {
        play("01 song");
        AndroidHost.row("01 song").findViewById(R.id.iconFF).performClick();
        // A tap skips 15 s forward at once, so right after the start the position lies between
        // 15000 and 15999 ms without a settle.
        assertTrue(FPService.songPosition >= 15000 && FPService.songPosition < 16000);
        // A long press changes track instead: FF moves to 02, then FB on the now playing row goes
        // back to 01.
        AndroidHost.row("01 song").findViewById(R.id.iconFF).performLongClick();
        host.settle();
        assertEquals(song(2), FPService.activeItemPath);
        AndroidHost.row("02 song").findViewById(R.id.iconFB).performLongClick();
        host.settle();
        assertEquals(song(1), FPService.activeItemPath);
    }

    @Test
    public void longPressOnAFolderRestartsItAtTheFirstSong() {
        // Without shuffle the folder plays in tree order, so one skip lands on 2 b.
        AppPreferences.setString("prefShufflePopup", "NoShuffle");
        play("Album");
        TeldeFen.service.skipTrack();
        host.settle();
        assertEquals(new File(music, "Album/2 b.mp3").getPath(), FPService.currentItem.getPath());
        // A long press on the playing folder's icon goes back to its first song and keeps playing.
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
        // The active order must start with the playing song and hold the same paths as the folder.
        ArrayList<String> order = new ArrayList<>(FPService.activeItems.keySet());
        assertEquals(song(1), order.get(0));
        assertEquals(FPService.folderItems.keySet(), FPService.activeItems.keySet());
        // The second toggle turns shuffle off at once, without a settle.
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
        // The fifth speed entry is stored as 150 in prefSpeed, the dialog closes and playback goes
        // on.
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
        assertEquals(Arrays.asList(song(3), new File(music, "Album/1 a.mp3").getPath(), song(2)), new ArrayList<>(FPService.folderItems.keySet()));
    }

    @Test
    public void folderShortcutIsAddedOnTheHomeViewAndRemoved() {
        // The home folder is set to the file system root before the home button is pressed; the
        // add-shortcut row is then looked up in the list.
        AppPreferences.setString("prefHomeDir", "/");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        TeldeFenActivity.trackList.findViewById(R.id.addFolderShortcut).performClick();
        host.settle();
        // pickFolder chooses Album in the FileDialog; the shortcut becomes the first entry of
        // dirShortcuts and appears among the listed items.
        host.pickFolder(new File(music, "Album"));
        assertEquals(new File(music, "Album").getPath(), ((FileItem) FPService.dirShortcuts.get(0)).getPath());
        assertTrue(FPService.folderItems.containsKey(new File(music, "Album").getPath()));
    }

    String albumSong(String name) {
        return new File(music, "Album/" + name).getPath();
    }

    void playAlbumInOrder() {
        AppPreferences.setString("prefShufflePopup", "NoShuffle");
        play("Album");
    }

    @Test
    public void anotherTrackStartsAtItsOwnPositionAndTheOldOneKeepsItsPosition() {
        play("01 song");
        // 50 s of clock time count as 50 s of playback; switching to 02 stores 01's position, at
        // least 50000 ms, under the hash code of its path, and starts 02 within its first second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        play("02 song");
        assertTrue(FPService.mediaPlayer.getPosition() < 1000);
        assertTrue((Long) TeldeFen.service.positionHistory.get(song(1).hashCode()) >= 50000);
    }

    @Test
    public void longPressOnATrackRestartsItAtTheBeginning() {
        play("01 song");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        // After 40 s, a long press on the playing track's icon restarts it below 1000 ms and keeps
        // it playing.
        AndroidHost.row("01 song").findViewById(R.id.icon).performLongClick();
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
        assertTrue(FPService.mediaPlayer.getPosition() < 1000);
    }

    @Test
    public void stopStartInAFolderResumesThePausedTrack() {
        playAlbumInOrder();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(48));
        // Pausing and starting again in a folder keeps 1 a and its 48 s position.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stopstart));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stopstart));
        host.settle();
        assertEquals(albumSong("1 a.mp3"), FPService.currentItem.getPath());
        assertTrue(FPService.mediaPlayer.getPosition() >= 48000);
    }

    @Test
    public void skippingPastTheLastTrackOfAFolderStopsThePlayer() {
        playAlbumInOrder();
        // One skip reaches 2 b, the last of two; the long press on FF then has nothing further to
        // play.
        TeldeFen.service.skipTrack();
        host.settle();
        AndroidHost.row("Album").findViewById(R.id.iconFF).performLongClick();
        host.settle();
        assertFalse(FPService.mediaPlayer.playing);
        // Both underlying players must be silent, not only the playing flag cleared.
        assertFalse(FPService.mediaPlayer.player1.isPlaying() || FPService.mediaPlayer.player2.isPlaying());
    }

    @Test
    public void stopAfterThisSongEndsFolderPlayback() {
        playAlbumInOrder();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.header_button_repeat));
        // Picks the fourth playback mode in the repeat dialog; at the track end playback must stop
        // and the session must report STATE_PAUSED.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_pbmode4).performClick();
        TeldeFen.service.trackEndListener.handle(FPService.mediaPlayer);
        host.settle();
        assertFalse(FPService.mediaPlayer.playing);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, TeldeFen.service.mediaSession.getController().getPlaybackState().getState());
    }

    /**
     * Plays the last of six songs in Album, in tree order.
     */
    void playTheLastOfSix() throws Exception {
        // Album then holds six songs before play, so five skips from 1 a reach 6 f at index 5.
        for (String name : new String[]{"3 c.mp3", "4 d.mp3", "5 e.mp3", "6 f.mp3"}) {
            new File(music, "Album/" + name).createNewFile();
        }
        playAlbumInOrder();
        for (int i = 0; i < 5; i++) {
            TeldeFen.service.skipTrack();
        }
        host.settle();
    }

    /**
     * The current track first and the counter on it; then tree order with the counter on it.
     */
    void assertShuffledThenInOrder(Runnable toggle) {
        // After the first toggle 6 f heads the playlist and the counter is 0; after the second,
        // the six paths are back in tree order and the counter points to 6 f again at 5.
        toggle.run();
        assertEquals(albumSong("6 f.mp3"), FPService.getRecursivePlaylist().get(0));
        assertEquals(0, FPService.activeItemInFolder);
        toggle.run();
        assertEquals(Arrays.asList(albumSong("1 a.mp3"), albumSong("2 b.mp3"), albumSong("3 c.mp3"), albumSong("4 d.mp3"),
                albumSong("5 e.mp3"), albumSong("6 f.mp3")), FPService.getRecursivePlaylist());
        assertEquals(5, FPService.activeItemInFolder);
    }

    @Test
    public void shuffleInAFolderPutsThePlayingTrackFirstAndOffRestoresTreeOrder() throws Exception {
        playTheLastOfSix();
        assertShuffledThenInOrder(() -> activity.onOptionsItemSelected(new RoboMenuItem(R.id.header_button_shuffle)));
    }

    @Test
    public void theSessionsShuffleActionReordersThePlayingFolder() throws Exception {
        playTheLastOfSix();
        // The session's custom action must do what the menu item does and leave 6 f as the current
        // track.
        assertShuffledThenInOrder(() -> FPService.mediaSessionCallback.onCustomAction("com.teldefen.shuffle", null));
        assertEquals(albumSong("6 f.mp3"), FPService.currentItem.getPath());
    }

    @Test
    public void aPlayerLoadedWithAnotherSongIsNoLongerTakenAsPrepared() {
        // Gapless is on, then off with a 5000 ms cross-fade offset; switching among 01, 03, 01 and
        // 02 leaves a player loaded with another song, and the check is that the active one ends
        // up with 02's data source.
        AppPreferences.setBoolean("prefGaplessEnable", true);
        play("01 song");
        AppPreferences.setBoolean("prefGaplessEnable", false);
        AppPreferences.setInt("prefCrossFadeOffset", 5000);
        play("03 song");
        play("01 song");
        play("02 song");
        assertEquals(DataSource.toDataSource(song(2)), shadowOf(FPService.mediaPlayer.getActivePlayer()).getDataSource());
    }

    @Test
    public void aFolderWhoseTaskStartsAtOncePlaysWithItsCurrentTrack() {
        // The scan runs before the tap's own lines end, as it can on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AndroidHost.row("Album").findViewById(R.id.icon).performClick();
        // Checked right after the tap, with no settle: the folder's first track is already
        // current.
        assertEquals(albumSong("1 a.mp3"), FPService.currentItem.getPath());
    }
}
