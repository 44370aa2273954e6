/*
 * Drives browsing and playback through the classic list. Tapping a folder row opens it and back
 * returns to the parent, both checked through FPService.rootPath and the screen texts. Tapping a
 * song's icon plays it, and a track end moves on to the next song.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class BrowseAndPlayTest extends RunningApp {
    @Before
    public void setUp() throws Exception {
        start("Album/1 a.mp3", "Album/2 b.mp3", "01 one.mp3", "02 two.mp3");
    }

    @Test
    public void openingAFolderListsItsSongsAndBackReturnsToTheParent() {
        AndroidHost.row("Album").performClick();
        host.settle();
        assertEquals(new File(music, "Album").getPath(), FPService.rootPath);
        String screen = host.screen();
        // Titles show without their extension, one text per line, so "1 a\n" matches a whole row
        // title.
        assertTrue(screen, screen.contains("1 a\n") && screen.contains("2 b\n"));
        assertFalse(screen, screen.contains("01 one\n"));

        host.current().onBackPressed();
        host.settle();
        assertEquals(music.getPath(), FPService.rootPath);
        screen = host.screen();
        assertTrue(screen, screen.startsWith(music.getPath() + "\n") && screen.contains("01 one\n"));
    }

    @Test
    public void tappingASongsIconPlaysItThenTheNextAtItsEnd() {
        // The icon, not the row, starts playback.
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
        assertEquals(new File(music, "01 one.mp3").getPath(), FPService.activeItemPath);

        // Calls the end-of-track listener directly, as the player would when the song finishes.
        TeldeFen.service.trackEndListener.handle(FPService.mediaPlayer);
        host.settle();
        assertEquals(new File(music, "02 two.mp3").getPath(), FPService.activeItemPath);
        assertTrue(FPService.mediaPlayer.playing);
    }
}
