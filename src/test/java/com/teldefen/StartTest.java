package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startListsTheHomeFolder() throws Exception {
        File music = temp.newFolder("music");
        new File(music, "Album A").mkdir();
        new File(music, "Album B").mkdir();
        new File(music, "01 one.mp3").createNewFile();
        new File(music, "02 two.mp3").createNewFile();
        new File(music, "notes.txt").createNewFile();
        AndroidHost host = new AndroidHost();
        host.passGate();

        host.startIn(music);

        assertTrue(host.current() instanceof TeldeFenActivity);
        assertEquals(music.getPath(), FPService.rootPath);
        String screen = host.screen();
        for (String row : new String[]{music.getPath(), "01 one", "02 two", "Album A", "Album B"}) {
            assertTrue(screen, screen.contains(row + "\n"));
        }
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

        host.launch(new Intent(Intent.ACTION_VIEW).setClass(host.app, StartActivity.class).setDataAndType(Uri.fromFile(song), "audio/mpeg"));

        assertTrue(host.current() instanceof TeldeFenActivity);
        assertEquals(album.getPath(), FPService.rootPath);
        assertEquals(song.getPath(), FPService.activeItemPath);
        assertTrue(FPService.mediaPlayer.playing);
        assertFalse(TeldeFen.updatePending);
    }
}
