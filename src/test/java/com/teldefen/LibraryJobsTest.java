/*
 * Exercises library features built over folders: tags, listed as virtual rows whose root path is
 * "#" plus the tag name, search and voice search over the media index, sorting, and the floating
 * "Where was I?" button. Each test seeds music with two songs, acts through menu items, row clicks
 * or the media session callback, calls host.settle() after each step, then reads FPService's
 * static root path, folder items and active item. Search tests fill the in-memory
 * MediaStoreProvider first, and setting "prefHomeDir" to "/" before choosing the home item makes
 * tags show as rows.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class LibraryJobsTest extends RunningApp {
    @Before
    public void setUp() throws Exception {
        start("01 one.mp3", "02 two.mp3");
    }

    @Test
    public void aNewTagShowsOnTheHomeViewAndListsTheFilesTaggedWithIt() {
        // With "/" as home the home view lists the tags, which the search for a virtual item below
        // needs.
        AppPreferences.setString("prefHomeDir", "/");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.addtag));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Road");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        FileItem tag = null;
        // The new tag is the one virtual item; its artist holds the name and its index is the id
        // addFileToTag takes.
        for (FileItem item : FPService.folderItems.values()) {
            if (item.isVirtual()) {
                tag = item;
            }
        }
        assertEquals("Road", tag.getArtist());

        // Only "02 two" is tagged, so opening the tag must list exactly that one file.
        new TagRepository(host.app).addFileToTag(new File(music, "02 two.mp3").getPath(), (int) tag.getIndex());
        AndroidHost.row("Road").performClick();
        host.settle();
        assertEquals("#Road", FPService.rootPath);
        assertEquals(1, FPService.folderItems.size());
        assertTrue(FPService.folderItems.containsKey(new File(music, "02 two.mp3").getPath()));
    }

    @Test
    public void searchListsTheMatchingSongsThatExist() {
        // "gone.mp3" is indexed without a file on disk; the query "two" matches only "02 two",
        // giving one result.
        MediaStoreProvider.index(new File(music, "01 one.mp3"), new File(music, "02 two.mp3"), new File(music, "gone.mp3"));
        SearchResultsActivity search = (SearchResultsActivity) host.launch(new Intent(host.app, SearchResultsActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "two"));
        ListView results = search.findViewById(R.id.searchedtracklist);
        assertEquals(1, results.getAdapter().getCount());
        // Each result reads artist, colon, title, then a newline; the index gives every row the
        // artist "Band".
        assertTrue(results.getAdapter().getItem(0).toString().startsWith("Band: 02 two\n"));
        // Turned, the new screen shows the results again.
        search.onConfigurationChanged(search.getResources().getConfiguration());
        host.settle();
        results = search.findViewById(R.id.searchedtracklist);
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void voiceSearchPlaysTheSongItNamesFromItsStart() throws Exception {
        File other = new File(music, "other.mp3");
        // The file is created on disk so it exists, unlike index-only entries.
        other.createNewFile();
        MediaStoreProvider.index(new File(music, "01 one.mp3"), new File(music, "02 two.mp3"), other);
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        // Moving the clock 100 s on while "01 one" plays lets the position check below show the
        // new song started from its beginning, under 1000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        // "the" inside a word stays part of it.
        FPService.mediaSessionCallback.onPlayFromSearch("other", Bundle.EMPTY);
        host.settle();
        assertEquals(other.getPath(), FPService.activeItemPath);
        assertTrue(FPService.mediaPlayer.playing);
        assertTrue(FPService.mediaPlayer.getPosition() < 1000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, TeldeFen.service.mediaSession.getController().getPlaybackState().getState());
    }

    @Test
    public void voiceSearchForAnyMusicPlaysTheFirstSongOfTheIndex() {
        // An empty query plays the first row of the index, which is "02 two" because it was
        // indexed first, not by name order.
        MediaStoreProvider.index(new File(music, "02 two.mp3"), new File(music, "01 one.mp3"));
        FPService.mediaSessionCallback.onPlayFromSearch("", Bundle.EMPTY);
        host.settle();
        assertEquals(new File(music, "02 two.mp3").getPath(), FPService.activeItemPath);
        assertTrue(FPService.mediaPlayer.playing);
    }

    @Test
    public void sortInATagViewListsTheTagsFilesInTheChosenOrder() {
        String one = new File(music, "01 one.mp3").getPath();
        String two = new File(music, "02 two.mp3").getPath();
        // The times make date order the reverse of name order: "02 two" is the newer file.
        new File(one).setLastModified(1000000);
        new File(two).setLastModified(9000000);
        TagRepository tags = new TagRepository(host.app);
        tags.addTag("Road");
        // The tag just added is the last key of the tag map.
        int road = tags.getTags().keyAt(tags.getTags().size() - 1);
        tags.addFileToTag(one, road);
        tags.addFileToTag(two, road);
        AppPreferences.setString("prefHomeDir", "/");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        AndroidHost.row("Road").performClick();
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        host.settle();
        // View id 1 of the sort dialog is the option that sortByDate stores as 1; newest first
        // puts "02 two" ahead of "01 one".
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        host.settle();
        assertEquals(Arrays.asList(two, one), TeldeFenActivity.displayedPaths);
    }

    @Test
    public void whereWasIFromATagTakesTheListToThePlayingFolderAndBackToItsParent() {
        // "01 one" plays from music before the tag view is opened, so the button has a folder to
        // go to.
        AndroidHost.row("01 one").findViewById(R.id.icon).performClick();
        host.settle();
        new TagRepository(host.app).addTag("Road");
        AppPreferences.setString("prefHomeDir", "/");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        AndroidHost.row("Road").performClick();
        host.settle();
        whereWasI();
        assertEquals(music.getPath(), FPService.rootPath);
        assertTrue(FPService.folderItems.containsKey(new File(music, "01 one.mp3").getPath()));
        activity.onBackPressed();
        host.settle();
        // Back from the playing folder reaches its parent, not the tag it came from.
        assertEquals(music.getParent(), FPService.rootPath);
    }

    @Test
    public void whereWasIFromAFolderTakesTheListToThePlayingTagAndBackHome() throws Exception {
        new File(music, "Album").mkdir();
        TagRepository tags = new TagRepository(host.app);
        tags.addTag("Road");
        tags.addFileToTag(new File(music, "02 two.mp3").getPath(), tags.getTags().keyAt(tags.getTags().size() - 1));
        AppPreferences.setString("prefHomeDir", "/");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        AndroidHost.row("Road").performClick();
        host.settle();
        // The song plays from inside the tag, so the tag becomes the playing place.
        AndroidHost.row("02 two").findViewById(R.id.icon).performClick();
        host.settle();
        AppPreferences.setString("prefHomeDir", music.getPath());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        // Opening the empty "Album" folder moves the list away from the playing tag.
        AndroidHost.row("Album").performClick();
        host.settle();
        whereWasI();
        assertEquals("#Road", FPService.rootPath);
        activity.onBackPressed();
        host.settle();
        // Back from the tag lands on music, the home just set.
        assertEquals(music.getPath(), FPService.rootPath);
    }

    @Test
    public void aFolderNamedM3uListsAsAFolderWhenOpenedAndThroughWhereWasI() throws Exception {
        File folder = new File(music, "m3u");
        folder.mkdir();
        // The playlist file next to the song checks that a folder named "m3u" still opens as a
        // folder.
        new File(folder, "a.m3u").createNewFile();
        new File(folder, "s.mp3").createNewFile();
        AppPreferences.setString("prefHomeDir", music.getPath());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        AndroidHost.row("m3u").performClick();
        host.settle();
        assertTrue(FPService.folderItems.containsKey(new File(folder, "s.mp3").getPath()));
        AndroidHost.row("s").findViewById(R.id.icon).performClick();
        host.settle();
        // Going home leaves the playing folder, so the button has to find it again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
        host.settle();
        whereWasI();
        assertTrue(FPService.folderItems.containsKey(new File(folder, "s.mp3").getPath()));
    }

    /**
     * Taps "Where was I?", which floats in a window of its own.
     */
    void whereWasI() {
        WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The button is not in the activity's view tree, so every view the shadow window manager
        // holds is checked and the one with the button's text is clicked.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(activity.getString(R.string.popup_wherewasi))) {
                view.performClick();
            }
        }
        host.settle();
    }

    @Test
    public void sortByDateReordersTheList() throws Exception {
        new File(music, "01 one.mp3").setLastModified(1000000);
        new File(music, "02 two.mp3").setLastModified(9000000);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        host.settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(1).performClick();
        host.settle();
        // The chosen option is stored as the default file sort.
        assertEquals(1, (int) AppPreferences.getInt("prefDefFileSort"));
        assertEquals(new File(music, "02 two.mp3").getPath(), TeldeFenActivity.displayedPaths.get(0));
    }
}
