package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.folderplayerpro.direct.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class LibraryJobsTest extends RunningApp {
    @Before
    public void setUp() throws Exception {
        start("01 one.mp3", "02 two.mp3");
    }

    @Test
    public void aNewTagShowsOnTheHomeViewAndListsTheFilesTaggedWithIt() {
        AppPreferences.setString("prefHomeDir", "/");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.addtag));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Road");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        FileItem tag = null;
        for (FileItem item : FPService.folderItems.values()) {
            if (item.isVirtual()) {
                tag = item;
            }
        }
        assertEquals("Road", tag.getArtist());

        new TagRepository(host.app).addFileToTag(new File(music, "02 two.mp3").getPath(), (int) tag.getIndex());
        AndroidHost.row("Road").performClick();
        host.settle();
        assertEquals("#Road", FPService.rootPath);
        assertEquals(1, FPService.folderItems.size());
        assertTrue(FPService.folderItems.containsKey(new File(music, "02 two.mp3").getPath()));
    }

    @Test
    public void searchListsTheMatchingSongsThatExist() {
        MediaStoreProvider.index(new File(music, "01 one.mp3"), new File(music, "02 two.mp3"), new File(music, "gone.mp3"));
        SearchResultsActivity search = (SearchResultsActivity) host.launch(new Intent(host.app, SearchResultsActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "two"));
        ListView results = search.findViewById(R.id.searchedtracklist);
        assertEquals(1, results.getAdapter().getCount());
        assertTrue(results.getAdapter().getItem(0).toString().startsWith("Band: 02 two\n"));
    }

    @Test
    public void voiceSearchPlaysTheSongItNames() {
        MediaStoreProvider.index(new File(music, "01 one.mp3"), new File(music, "02 two.mp3"));
        FPService.mediaSessionCallback.onPlayFromSearch("two", Bundle.EMPTY);
        host.settle();
        assertEquals(new File(music, "02 two.mp3").getPath(), FPService.activeItemPath);
        assertTrue(FPService.mediaPlayer.playing);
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
        assertEquals(1, (int) AppPreferences.getInt("prefDefFileSort"));
        assertEquals(new File(music, "02 two.mp3").getPath(), TeldeFenActivity.displayedPaths.get(0));
    }
}
