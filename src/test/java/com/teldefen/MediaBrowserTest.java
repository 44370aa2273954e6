/*
 * Acts as a media browser client against the service: onGetRoot chooses the root by the caller's
 * package, onLoadChildren fills a BrowseResult whose sent list holds the items, and playing goes
 * through FPService.mediaSessionCallback. Starting from an "Album" folder and one song, the tests
 * check what is listed, that connecting keeps playback going and that playing posts a
 * notification.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.BrowseResult;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaBrowserTest extends RunningApp {
    @Before
    public void setUp() throws Exception {
        start("Album/", "01 one.mp3");
    }

    @Test
    public void aCarBrowsesTheHomeFolderAndPlaysASongFromIt() {
        // The system UI caller gets the empty root id, while another package gets a root it can
        // browse.
        assertEquals("__EMPTY_ROOT__", TeldeFen.service.onGetRoot("com.android.systemui", 1, null).getRootId());
        String root = TeldeFen.service.onGetRoot("com.example.car", 1, null).getRootId();
        BrowseResult<List<MediaBrowserCompat.MediaItem>> children = new BrowseResult<>();
        TeldeFen.service.onLoadChildren(root, children);
        // Two children: the playable song first, then the browsable "Album" folder.
        assertEquals(2, children.sent.size());
        MediaBrowserCompat.MediaItem song = children.sent.get(0);
        assertTrue(song.isPlayable());
        assertEquals(new File(music, "01 one.mp3").getPath(), song.getMediaId());
        assertTrue(children.sent.get(1).isBrowsable());

        // The song's media id is its file path, so it can be played straight from the list.
        FPService.mediaSessionCallback.onPlayFromMediaId(song.getMediaId(), new Bundle());
        host.settle();
        assertTrue(FPService.mediaPlayer.playing);
        assertEquals(song.getMediaId(), FPService.activeItemPath);
    }

    @Test
    public void aCarConnectingWhileMusicPlaysLeavesItPlaying() {
        FPService.mediaSessionCallback.onPlayFromMediaId(new File(music, "01 one.mp3").getPath(), new Bundle());
        host.settle();
        // A projection host connecting while a song plays must not stop it.
        TeldeFen.service.onGetRoot("com.google.android.projection.gearhead", 1, null);
        // Either of the two players may hold the track, so both are checked.
        assertTrue(FPService.mediaPlayer.player1.isPlaying() || FPService.mediaPlayer.player2.isPlaying());
    }

    @Test
    public void theCarsRootListsTheMainStorageWithTheRootAsHome() {
        AppPreferences.setString("prefHomeDir", "/");
        BrowseResult<List<MediaBrowserCompat.MediaItem>> children = new BrowseResult<>();
        TeldeFen.service.onLoadChildren(TeldeFen.service.onGetRoot("com.example.car", 1, null).getRootId(), children);
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : children.sent) {
            ids.add(item.getMediaId());
        }
        // With "/" as home, the root's children include the main external storage directory; the
        // list is the failure message.
        assertTrue(ids.toString(), ids.contains(Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    @Test
    public void playingPostsTheMediaNotification() {
        FPService.mediaSessionCallback.onPlayFromMediaId(new File(music, "01 one.mp3").getPath(), new Bundle());
        host.settle();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is posted, on the music channel, with at least three action
        // buttons.
        assertEquals(1, posted.size());
        assertEquals("com.teldefen.MUSIC_CHANNEL_ID", posted.get(0).getChannelId());
        assertTrue(posted.get(0).actions.length >= 3);
    }
}
