/*
 * Builds a pop-up menu of track, folder, tag and playlist actions for one row of the track list,
 * and carries out the action the user picks. onClick reads the row's view holder and chooses which
 * ActionItems to offer from the entry's kind and the playback state. It then sends the pick to
 * onActionItemClicked, which dispatches on the numeric action id. Most branches read and write
 * static state in FPService, TeldeFen and TeldeFenActivity. The file to move, copy or delete is
 * handed over in TeldeFen.actionFile, which must be set before a dialog callback or FileDialog
 * reads it. A delete tries File.delete, then a DocumentFile, and from API 30 on falls back to a
 * MediaStore delete request.
 */
package com.teldefen;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.folderplayerpro.direct.R;

import quickaction.ActionItem;
import quickaction.QuickAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class TrackActionClickListener implements View.OnClickListener {
    /**
     * Its context is cast to TeldeFenActivity throughout; its emptyDialog and trackClick fields
     * are also used by the action handlers.
     */
    final TeldeFenActivity.TrackListAdapter adapter;

    TrackActionClickListener(TeldeFenActivity.TrackListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Empty OK handler: pressing an AlertDialog button already dismisses the dialog, so nothing
     * more is needed.
     */
    private static void ignoreDeleteDisabled(DialogInterface dialog, int which) {
    }

    // Asks the user through MediaStore to confirm deleting a file that could not be removed directly
    private void requestMediaDelete(String path, Uri uri) {
        ContentResolver resolver = ((TeldeFenActivity) adapter.context).getApplicationContext().getContentResolver();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        // createDeleteRequest exists only from API 30; both callers are reached only through
        // scanFile callbacks guarded by SDK_INT >= 30.
        PendingIntent intent = MediaStore.createDeleteRequest(resolver, uris);
        IntentSenderRequest req = new IntentSenderRequest.Builder(intent).build();
        // The system confirmation runs asynchronously; its outcome arrives in the activity's
        // fileDeleteLauncher callback, not here.
        TeldeFenActivity.fileDeleteLauncher.launch(req);
    }

    /**
     * Positive handler of the action 7 dialog. It first moves playback off the file if it is the
     * loaded track, then deletes TeldeFen.actionFile through up to three routes and refreshes the
     * list on success.
     */
    private void confirmDeleteFile(DialogInterface dialog, int which) {
        // Compares the FileItem stored under the active path with the one stored under
        // actionFile's path; when they match, the file to be deleted is the loaded track.
        if (FPService.folderItems.get(FPService.activeItemPath) != null && FPService.folderItems.get(FPService.activeItemPath).equals(FPService.folderItems.get(TeldeFen.actionFile.getPath()))) {
            CrossfadePlayer mediaPlayer = FPService.mediaPlayer;
            // Only a playing track is skipped: it stops, the position resets, activeItemPath
            // advances to the next key of activeItems, and that item plays. A failure here is
            // printed and the delete still goes ahead.
            if (mediaPlayer != null && mediaPlayer.playing) {
                try {
                    mediaPlayer.stop(false);
                    FPService.songPosition = 0;
                    FPService.activeItemPath = TeldeFen.getNextKey(FPService.activeItemPath, FPService.activeItems);
                    TeldeFen.service.playSong(FPService.activeItems.get(FPService.activeItemPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // del ends up true only when the file is gone by the time the checks below finish.
        boolean del = false;
        try {
            TeldeFen.log("Attempting to delete track inside folder ...");
            del = TeldeFen.actionFile.delete();
            if (del != true) {
                try {
                    // When plain File.delete fails, the same path is tried as a DocumentFile; a
                    // null DocumentFile counts as failure.
                    DocumentFile docFile = TeldeFen.getDocumentFile(adapter.application, TeldeFen.actionFile, false);
                    TeldeFen.log("Trying SAF to delete file ...");
                    if (docFile != null && docFile.delete()) {
                        del = true;
                    } else {
                        del = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The exists check overrides any success reported above, so a delete call that
            // returned true but left the file in place still counts as failed.
            if (TeldeFen.actionFile.exists()) {
                del = false;
            }
            // From API 30 on, a failed delete is passed to the media scanner, whose callback
            // supplies the content Uri for requestMediaDelete. That path finishes asynchronously,
            // so the playlist and list are not updated here for it.
            if (Build.VERSION.SDK_INT >= 30 && del != true) {
                MediaScannerConnection.scanFile(((TeldeFenActivity) adapter.context).getApplicationContext(), new String[]{TeldeFen.actionFile.getAbsolutePath()}, null, (s, uri) ->
                    requestMediaDelete(s, uri));
            }
            // The playlist is changed only after an immediate, verified delete.
            if (del) {
                TeldeFen.service.removeFromPlaylist(TeldeFen.actionFile);
            }
        } catch (Exception e) {
            TeldeFen.log(e.getMessage());
            e.printStackTrace();
        }
        // With nothing playing, the active path is cleared so it does not point at a stopped or
        // deleted item.
        if (FPService.mediaPlayer == null || !FPService.mediaPlayer.playing) {
            FPService.activeItemPath = "";
        }
        if (del) {
            ((TeldeFenActivity) adapter.context).refreshList();
        }
    }

    /**
     * This cancels the dialog, which leaves actionFile set but deletes nothing.
     */
    private static void cancelDeleteFile(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Empty OK handlers like this one only close a notice dialog; each branch of
     * onActionItemClicked names its own.
     */
    private static void ignoreFileDeleteDisabled(DialogInterface dialog, int which) {
    }

    private static void ignorePlaybackFirst(DialogInterface dialog, int which) {
    }

    private static void ignoreDeleteDisabledBatch(DialogInterface dialog, int which) {
    }

    /**
     * Same MediaStore request as requestMediaDelete, reached from confirmDeletePlayingFile's scan
     * callback.
     */
    private void requestMediaDeleteFallback(String path, Uri uri) {
        ContentResolver resolver = ((TeldeFenActivity) adapter.context).getApplicationContext().getContentResolver();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        PendingIntent intent = MediaStore.createDeleteRequest(resolver, uris);
        IntentSenderRequest req = new IntentSenderRequest.Builder(intent).build();
        TeldeFenActivity.fileDeleteLauncher.launch(req);
    }

    // Collects the tracks of the folder at the given position and caches them in reverse order
    private static void collectFolderTracks(int position) {
        try {
            // position indexes displayedPaths, and the key found there looks up the FileItem in
            // folderItems.
            String path = FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position)).getPath();
            if (FPService.folderQueue == null) {
                FPService.folderQueue = new HashMap<>();
            }
            // collectFilesInTree leaves its result in the static TeldeFen.filePaths, which is
            // reversed in place and then stored as the folder's queue entry.
            TeldeFen.collectFilesInTree(path);
            Collections.reverse(TeldeFen.filePaths);
            FPService.folderQueue.put(path, TeldeFen.filePaths);
            // Clearing the static field leaves the stored list reachable only through folderQueue
            // under the folder's path.
            TeldeFen.filePaths = null;
        } catch (InterruptedException e) {
            // collectFilesInTree can be interrupted. That case is rethrown unchecked, because a
            // Runnable cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs one action chosen from the menu built in onClick. view and anchor are both the clicked
     * view, and path is the holder's path. Every id has its own if block; the ids differ, so one
     * block runs per click.
     */
    private void onActionItemClicked(int position, View view, View anchor, String path, ActionItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TeldeFen.getActivity());
        // The entry is looked up again at click time; if the list has changed and the position has
        // no entry, nothing happens.
        FileItem entry = FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position));
        if (entry == null) {
            return;
        }
        int actionId = item.getActionId();
        if (actionId == 3) {
            // The prefAllowDeleting setting also gates moving a file, because a move removes it
            // from its folder.
            if (AppPreferences.getString("prefAllowDeleting").equals("on")) {
                // The target file is handed over in TeldeFen.actionFile before FileDialog
                // opens.
                TeldeFen.actionFile = entry.getFile();
                Intent intent = new Intent(TeldeFen.getActivity().getBaseContext(), FileDialog.class);
                ((TeldeFenActivity) adapter.context).moveLauncher.launch(intent);
            } else {
                builder.setMessage(R.string.popup_deletedisabled);
                builder.setPositiveButton("OK", TrackActionClickListener::ignoreMoveDeleteDisabled);
                builder.show();
            }
        }
        // Copy uses the same actionFile hand-off to FileDialog as move, but with no preference
        // check and through copyLauncher.
        if (actionId == 15) {
            TeldeFen.actionFile = entry.getFile();
            Intent intent = new Intent(TeldeFen.getActivity().getBaseContext(), FileDialog.class);
            ((TeldeFenActivity) adapter.context).copyLauncher.launch(intent);
        }
        // Action 10 tags the row's file; action 16 tags the playing track, taken from the
        // recursive playlist at activeItemInFolder.
        if (actionId == 10 || actionId == 16) {
            builder.setNeutralButton("OK", TrackActionClickListener::doNothingDialog);
            // The inflater of a throwaway dialog is used only to inflate the tag layout; the
            // builder's real dialog is shown below.
            View tagView = builder.create().getLayoutInflater().inflate(R.layout.assign_tags, null);
            LinearLayout tagChooser = tagView.findViewById(R.id.tagChooser);
            SparseArray<String> tags = new TagRepository(adapter.application).getTags();
            ArrayList<Integer> assignedTags = new TagRepository(adapter.application).getTagIdsForFile(
                    actionId == 16 ? FPService.getRecursivePlaylist().elementAt(FPService.activeItemInFolder) : entry.getPath());
            // Adds one row with one checkbox per tag, each given the tag's key as id. For example,
            // tags {3:"Rock", 7:"Live"} with assigned [7] give two boxes, and only box 7 is
            // checked.
            for (int index = 0; index < tags.size(); index++) {
                TableRow row = new TableRow(TeldeFen.getActivity());
                row.setId(tags.keyAt(index));
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                row.setLayoutParams(new WindowManager.LayoutParams(-1, -2));
                CheckBox box = new CheckBox(TeldeFen.getActivity());
                box.setId(tags.keyAt(index));
                box.setText(tags.valueAt(index));
                if (assignedTags.contains(tags.keyAt(index))) {
                    box.setChecked(true);
                }
                // Each box gets position, actionId and the tag map, so the listener can tell which
                // file and tag a change applies to.
                box.setOnCheckedChangeListener(new TagCheckListener(this, position, actionId, tags));
                row.addView(box);
                tagChooser.addView(row);
            }
            builder.setView(tagView);
            // The dialog is kept in the adapter so the dialog can be reached later through
            // adapter.emptyDialog.
            adapter.emptyDialog = builder.show();
        }
        // The file is shared as a content Uri from FileProvider with a read grant, not as a raw
        // path; the authority string must match the app's declared provider.
        if (actionId == 8) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            Uri uri = FileProvider.getUriForFile(view.getContext(), "com.folderplayerpro.direct.contentprovider",
                    FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position)).getFile());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            TeldeFen.getActivity().startActivity(Intent.createChooser(intent,
                    view.getContext().getResources().getString(R.string.sharewith)));
        }
        // Same as action 8, but it shares the track playing in the recursive playlist.
        if (actionId == 9) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            Uri uri = FileProvider.getUriForFile(view.getContext(), "com.folderplayerpro.direct.contentprovider",
                    new File(FPService.getRecursivePlaylist().elementAt(FPService.activeItemInFolder)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            TeldeFen.getActivity().startActivity(Intent.createChooser(intent,
                    view.getContext().getResources().getString(R.string.sharewith)));
        }
        if (actionId == 4) {
            // The holder is read from the anchor's parent, the same way onClick reads it.
            TeldeFenActivity.TrackListAdapter.TrackViewHolder holder =
                    (TeldeFenActivity.TrackListAdapter.TrackViewHolder) ((View) anchor.getParent()).getTag();
            CrossfadePlayer mediaPlayer = FPService.mediaPlayer;
            // Playback is stopped and the position reset to 0 before the row's normal click
            // handler starts the folder again.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                TeldeFen.log("stopping at actionID 4");
                FPService.mediaPlayer.stop(false);
                TeldeFen.service.notifyStopped(false);
            }
            FPService.songPosition = 0;
            TeldeFen.log("songpos reset 5");
            // For folder-like rows currentItem is cleared before the restart.
            if (holder.isFolderLike) {
                FPService.currentItem = null;
            }
            adapter.trackClick.onClick(anchor);
        }
        // Action 5 deletes the track playing now, so it needs a valid active item and an index
        // inside the recursive playlist.
        if (actionId == 5 && FPService.activeItems.get(FPService.activeItemPath) != null) {
            if (FPService.activeItemInFolder < 0 || FPService.getRecursivePlaylist().size() <= FPService.activeItemInFolder) {
                return;
            }
            TeldeFen.actionFile = new File(FPService.getRecursivePlaylist().elementAt(FPService.activeItemInFolder));
            if (!TeldeFen.actionFile.exists()) {
                return;
            }
            String name = TeldeFen.actionFile.getName();
            // Deletion is offered when deleting is allowed and at least one of the two players is
            // idle, i.e. no crossfade is running; during a crossfade only a notice is shown.
            if (AppPreferences.getString("prefAllowDeleting").equals("on") && FPService.mediaPlayer != null
                    && (!FPService.mediaPlayer.player1.isPlaying() || !FPService.mediaPlayer.player2.isPlaying())) {
                builder.setMessage(view.getContext().getResources().getString(R.string.popup_delete) + " \"" + name
                        + "\" ?");
                builder.setPositiveButton("OK", this::confirmDeletePlayingFile);
                builder.setNegativeButton(R.string.popup_actuallyno, TrackActionClickListener::cancelDeletePlayingFile);
            } else if (FPService.mediaPlayer.player1.isPlaying() && FPService.mediaPlayer.player2.isPlaying()) {
                builder.setMessage(R.string.popup_crossfadinginprogress);
                builder.setPositiveButton("OK", TrackActionClickListener::ignoreCrossfading);
            } else {
                builder.setMessage(R.string.popup_deletedisabled);
                builder.setPositiveButton("OK", TrackActionClickListener::ignorePlayingDeleteDisabled);
            }
            // From Android 11 on the confirmation comes from MediaStore, so the dialog is confirmed right away
            if (Build.VERSION.SDK_INT >= 30 && AppPreferences.getString("prefAllowDeleting").equals("on")) {
                // show() returns the dialog, and performClick on its positive button runs
                // whichever positive listener was set above without waiting for the user.
                builder.show().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                builder.show();
            }
        }
        // Action 6 deletes a whole folder; when it is the active item, playback stops before the
        // question appears, so it stays stopped even if the user declines.
        if (actionId == 6) {
            TeldeFen.actionFile = FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position)).getFile();
            String name = TeldeFen.actionFile.getName();
            if (FPService.folderItems.get(FPService.activeItemPath) != null
                    && FPService.folderItems.get(FPService.activeItemPath).getPath().equals(TeldeFen.actionFile.getPath())) {
                CrossfadePlayer mediaPlayer = FPService.mediaPlayer;
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    TeldeFen.log("stopping at actionID 6");
                    FPService.mediaPlayer.stop(false);
                    TeldeFen.service.notifyStopped(true);
                }
                FPService.activeItemPath = "";
            }
            if (AppPreferences.getString("prefAllowDeleting").equals("on")) {
                builder.setMessage(view.getContext().getResources().getString(R.string.popup_deletewarning1) + "\n\""
                        + name + "\"\n" + view.getContext().getResources().getString(R.string.popup_deletewarning2));
                builder.setPositiveButton(R.string.popup_yes, this::confirmDeleteFolder);
                builder.setNegativeButton(R.string.popup_nooo, TrackActionClickListener::cancelDeleteFolder);
            } else {
                builder.setMessage(R.string.popup_deletedisabled);
                builder.setPositiveButton("OK", TrackActionClickListener::ignoreFolderDeleteDisabled);
            }
            builder.show();
        }
        if (actionId == 11) {
            // For a virtual tag row, getIndex gives the tag id, which the lambda captures for
            // confirmDeleteTag.
            long tagId = FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position)).getIndex();
            if (AppPreferences.getString("prefAllowDeleting").equals("on")) {
                builder.setMessage(view.getContext().getResources().getString(R.string.popup_deletewarning_tags));
                // A lambda is used here because the handler needs tagId as well as the dialog
                // arguments.
                builder.setPositiveButton(R.string.popup_yes, (dialog, which) -> confirmDeleteTag(tagId, dialog, which));
                builder.setNegativeButton(R.string.popup_nooo, TrackActionClickListener::cancelDeleteTag);
            } else {
                builder.setMessage(R.string.popup_deletedisabled);
                builder.setPositiveButton("OK", TrackActionClickListener::ignoreDeleteDisabled);
            }
            builder.show();
        }
        // Action 7 looks the file up by the holder's path rather than by position; if the file is
        // already gone, no dialog appears.
        if (actionId == 7) {
            TeldeFen.actionFile = FPService.folderItems.get(path).getFile();
            if (!TeldeFen.actionFile.exists()) {
                return;
            }
            String name = TeldeFen.actionFile.getName();
            if (AppPreferences.getString("prefAllowDeleting").equals("on")) {
                builder.setMessage(view.getContext().getResources().getString(R.string.popup_delete) + " " + name + " ?");
                builder.setPositiveButton("OK", this::confirmDeleteFile);
                builder.setNegativeButton(R.string.popup_nooo, TrackActionClickListener::cancelDeleteFile);
            } else {
                builder.setMessage(R.string.popup_deletedisabled);
                builder.setPositiveButton("OK", TrackActionClickListener::ignoreFileDeleteDisabled);
            }
            // Same auto-confirm as action 5: from API 30 on the MediaStore prompt replaces this
            // dialog.
            if (Build.VERSION.SDK_INT >= 30 && AppPreferences.getString("prefAllowDeleting").equals("on")) {
                builder.show().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                builder.show();
            }
        }
        if (actionId == 12) {
            // Batch delete needs playback to be running; the checks run in order: allowed and
            // playing opens the batch view, not playing asks to start playback, otherwise deleting
            // is disabled.
            if (AppPreferences.getString("prefAllowDeleting").equals("on") && FPService.mediaPlayer.isPlaying()) {
                ((TeldeFenActivity) adapter.context).showBatchDeleteView();
            } else if (!FPService.mediaPlayer.isPlaying()) {
                builder.setMessage(R.string.popup_startplaybackfirst);
                builder.setPositiveButton("OK", TrackActionClickListener::ignorePlaybackFirst);
                builder.show();
            } else {
                builder.setMessage(R.string.popup_deletedisabled);
                builder.setPositiveButton("OK", TrackActionClickListener::ignoreDeleteDisabledBatch);
                builder.show();
            }
        }
        if (actionId == 13) {
            // The queue is created lazily on first use.
            if (FPService.queueItems == null) {
                FPService.queueItems = new Vector<>();
            }
            FPService.queueItems.addElement(FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position)));
            ((TeldeFenActivity) adapter.context).refreshList();
            Toast.makeText(view.getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();
        }
        if (actionId == 14) {
            FileItem shortcut = FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position));
            // After removing the shortcut, the home directory items and displayedPaths are rebuilt, and
            // the shortcuts are saved.
            FPService.dirShortcuts.remove(shortcut);
            try {
                // The home directory listing and displayedPaths are rebuilt so the removed
                // shortcut disappears; a failure is printed and the list is still refreshed.
                FPService.folderItems = TeldeFen.getFilesInDirectory(adapter.application, AppPreferences.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
                TeldeFenActivity.displayedPaths = new ArrayList<>(FPService.folderItems.keySet());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((TeldeFenActivity) adapter.context).refreshList();
            // The shortcut set is saved after the list refresh.
            FPService.saveDirShortcuts(view.getContext());
        }
        if (actionId == 17) {
            ((TeldeFenActivity) adapter.context).requestCreateTagsFile();
        }
        if (actionId == 18) {
            if (FPService.queueItems == null) {
                FPService.queueItems = new Vector<>();
            }
            // The FileItem of the folder itself is queued; its tracks go into folderQueue under
            // the folder's path.
            FPService.queueItems.addElement(FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position)));
            // The folder is queued at once, but its tracks are collected later. The toast can
            // appear before the cache is filled.
            // The collection runs on the executor thread, so a large folder does not hold up the
            // main looper.
            Executor executor = Executors.newSingleThreadExecutor();
            // An InterruptedException in collectFolderTracks ends this worker task as a
            // RuntimeException.
            executor.execute(() -> collectFolderTracks(position));
            ((TeldeFenActivity) adapter.context).refreshList();
            Toast.makeText(view.getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Positive handler for action 5. It takes the playing track out of the recursive playlist and
     * the shuffle list, moves playback to the next track, then deletes the file the same way
     * confirmDeleteFile does.
     */
    private void confirmDeletePlayingFile(DialogInterface dialog, int which) {
        Vector<String> trackPaths = FPService.getRecursivePlaylist();
        Vector<String> shuffleOrder = FPService.getPlaylistFiles();
        // The lists are adjusted only when the active item is a folder, i.e. playback runs through
        // its recursive playlist.
        if (FPService.activeItems.get(FPService.activeItemPath).isDirectory()) {
            if (shuffleOrder != null) {
                // The shuffle list is cleared by value, read from trackPaths before that element
                // is removed by index.
                shuffleOrder.removeElement(trackPaths.elementAt(FPService.activeItemInFolder));
            }
            trackPaths.remove(FPService.activeItemInFolder);
            // If the last track was removed, the index steps back one. For example, [a,b,c] at
            // index 2 becomes [a,b] at index 1 and currentItem b; [a] at index 0 becomes empty at
            // index -1, and currentItem is left unchanged.
            if (trackPaths.size() == FPService.activeItemInFolder) {
                FPService.activeItemInFolder = trackPaths.size() - 1;
            }
            if (trackPaths.size() > 0) {
                FPService.currentItem = new FileItem(trackPaths.elementAt(FPService.activeItemInFolder), TeldeFen.tagsEnabled);
            }
        }
        CrossfadePlayer mediaPlayer = FPService.mediaPlayer;
        // Playback restarts with the new currentItem only when it was playing and an active path
        // is set; otherwise only the list is refreshed.
        if (mediaPlayer != null && mediaPlayer.isPlaying() && FPService.activeItemPath.length() > 0) {
            FPService.mediaPlayer.stop(false);
            FPService.songPosition = 0;
            TeldeFen.log("songpos reset 6");
            TeldeFen.service.playSong(FPService.currentItem);
        } else {
            ((TeldeFenActivity) adapter.context).refreshList();
        }
        try {
            boolean del = TeldeFen.actionFile.delete();
            if (!del) {
                try {
                    DocumentFile docFile = TeldeFen.getDocumentFile(adapter.application, TeldeFen.actionFile, false);
                    TeldeFen.log("Trying SAF to delete file ...");
                    if (docFile != null && docFile.delete()) {
                        del = true;
                    } else {
                        del = false;
                    }
                    // This exists check runs only on the fallback path, after File.delete has
                    // failed.
                    if (TeldeFen.actionFile.exists()) {
                        del = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // As in confirmDeleteFile, an undeleted file on API 30+ goes through the media scanner
            // to a MediaStore delete request.
            if (Build.VERSION.SDK_INT >= 30 && !del) {
                MediaScannerConnection.scanFile(((TeldeFenActivity) adapter.context).getApplicationContext(), new String[]{TeldeFen.actionFile.getAbsolutePath()}, null, (s, uri) ->
                    requestMediaDeleteFallback(s, uri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void cancelDeletePlayingFile(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void ignoreCrossfading(DialogInterface dialog, int which) {
    }

    private static void ignorePlayingDeleteDisabled(DialogInterface dialog, int which) {
    }

    /**
     * Resets scanCount and passes the progress dialog to deleteRecursively. Only when the count
     * is still 0 afterwards is the folder removed from the playlist and the progress dismissed
     * here. Otherwise this method leaves the progress dialog open.
     */
    private void confirmDeleteFolder(DialogInterface dialog, int which) {
        try {
            // scanCount is static, so it must be reset before each folder delete.
            TeldeFenActivity.scanCount = 0;
            // The progress dialog cannot be cancelled by the user; it is closed here or by code
            // that receives it.
            ProgressDialog progress = new ProgressDialog(((TeldeFenActivity) adapter.context));
            progress.setMessage("Checking Folder ...");
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
            ((TeldeFenActivity) adapter.context).deleteRecursively(TeldeFen.actionFile, progress);
            // With a count of 0, the folder is removed from the playlist and the progress closed
            // here.
            if (TeldeFenActivity.scanCount == 0) {
                try {
                    TeldeFen.service.removeFromPlaylist(TeldeFen.actionFile);
                    progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TeldeFenActivity) adapter.context).refreshList();
    }

    private static void cancelDeleteFolder(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void ignoreFolderDeleteDisabled(DialogInterface dialog, int which) {
    }

    private static void ignoreMoveDeleteDisabled(DialogInterface dialog, int which) {
    }

    private static void doNothingDialog(DialogInterface dialog, int which) {
    }

    /**
     * Positive handler for action 11; a failed tag delete is printed, and the home listing is
     * still rebuilt and refreshed.
     */
    private void confirmDeleteTag(long tagId, DialogInterface dialog, int which) {
        try {
            new TagRepository(adapter.application).deleteTag(tagId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The home directory listing and displayedPaths are rebuilt so the deleted tag row
            // goes away.
            FPService.folderItems = TeldeFen.getFilesInDirectory(adapter.application, AppPreferences.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
            TeldeFenActivity.displayedPaths = new ArrayList<>(FPService.folderItems.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TeldeFenActivity) adapter.context).refreshList();
    }

    private static void cancelDeleteTag(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Builds the menu for the row holding the clicked view. All 17 items are created on each
     * click, but only those fitting the entry are added.
     */
    @Override
    public void onClick(View view) {
        // The row's parent view carries the TrackViewHolder as its tag, which gives position and
        // path.
        TeldeFenActivity.TrackListAdapter.TrackViewHolder holder =
                (TeldeFenActivity.TrackListAdapter.TrackViewHolder) ((View) view.getParent()).getTag();
        int position = holder.position;
        String path = holder.path;
        try {
            QuickAction.setBackgroundColor(Color.DKGRAY);
            QuickAction.setTextColor(Color.WHITE);
            ActionItem noActionItem = new ActionItem(0, view.getContext().getResources().getString(R.string.popup_actionitem_noaction));
            ActionItem moveFileItem = new ActionItem(3, view.getContext().getResources().getString(R.string.popup_actionitem_movefile),
                    R.drawable.menu_file_move);
            ActionItem replayFolderItem = new ActionItem(4,
                    view.getContext().getResources().getString(R.string.popup_actionitem_replayfolder),
                    R.drawable.menu_restart);
            ActionItem deletePlayingFileItem = new ActionItem(5,
                    view.getContext().getResources().getString(R.string.popup_actionitem_deleteplayingfile),
                    R.drawable.menu_delete);
            ActionItem deleteFolderItem = new ActionItem(6,
                    view.getContext().getResources().getString(R.string.popup_actionitem_deletefolder),
                    R.drawable.menu_delete);
            ActionItem deleteFileItem = new ActionItem(7, view.getContext().getResources().getString(R.string.popup_actionitem_deletefile),
                    R.drawable.menu_delete);
            ActionItem shareItem = new ActionItem(8, view.getContext().getResources().getString(R.string.popup_actionitem_share),
                    R.drawable.menu_share);
            ActionItem sharePlayingItem = new ActionItem(9, view.getContext().getResources().getString(R.string.popup_actionitem_share),
                    R.drawable.menu_share);
            ActionItem tagItem = new ActionItem(10, view.getContext().getResources().getString(R.string.popup_actionitem_tag),
                    R.drawable.menu_tag);
            ActionItem deleteTagItem = new ActionItem(11,
                    view.getContext().getResources().getString(R.string.popup_actionitem_deletetag),
                    R.drawable.menu_delete);
            ActionItem batchDeleteItem = new ActionItem(12,
                    view.getContext().getResources().getString(R.string.popup_actionitem_batchdelete),
                    R.drawable.ic_action_play_and_delete);
            ActionItem addToQueueItem = new ActionItem(13,
                    view.getContext().getResources().getString(R.string.popup_actionitem_add2queue),
                    R.drawable.menu_add2queue);
            ActionItem deleteShortcutItem = new ActionItem(14,
                    view.getContext().getResources().getString(R.string.popup_actionitem_deletefoldershortcut),
                    R.drawable.menu_delete);
            ActionItem copyFileItem = new ActionItem(15, view.getContext().getResources().getString(R.string.popup_actionitem_copyfile),
                    R.drawable.menu_file_copy);
            ActionItem tagPlayingItem = new ActionItem(16, view.getContext().getResources().getString(R.string.popup_actionitem_tag),
                    R.drawable.menu_file_copy);
            ActionItem exportTagItem = new ActionItem(17,
                    view.getContext().getResources().getString(R.string.popup_actionitem_exporttag),
                    R.drawable.menu_exporttag);
            ActionItem addFolderToQueueItem = new ActionItem(18,
                    view.getContext().getResources().getString(R.string.popup_actionitem_add2queue),
                    R.drawable.menu_add2queue);
            QuickAction quickAction = new QuickAction(view.getContext(), 1);
            // If displayedPaths no longer maps this position to an entry, no menu is shown.
            FileItem entry = FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(position));
            if (entry == null) {
                return;
            }
            // Folder rows get one of four sets: playing-folder actions when it is the active item
            // in the playing root, no action in the "/" root, shortcut removal when selected, and
            // otherwise delete and queue.
            if (entry.isDirectory()) {
                if (entry.getPath().equals(FPService.activeItemPath) && FPService.rootPath.equals(FPService.playingInPath)) {
                    quickAction.addActionItem(deletePlayingFileItem);
                    quickAction.addActionItem(sharePlayingItem);
                    quickAction.addActionItem(replayFolderItem);
                    quickAction.addActionItem(batchDeleteItem);
                    quickAction.addActionItem(tagPlayingItem);
                } else if (FPService.rootPath.equals("/") && !entry.isSelected) {
                    quickAction.addActionItem(noActionItem);
                } else if (entry.isSelected) {
                    quickAction.addActionItem(deleteShortcutItem);
                } else {
                    quickAction.addActionItem(deleteFolderItem);
                    quickAction.addActionItem(addFolderToQueueItem);
                }
            } else if (entry.isVirtual()) {
                // Virtual rows are tags, so they offer tag delete and export.
                quickAction.addActionItem(deleteTagItem);
                quickAction.addActionItem(exportTagItem);
            } else if (entry.isPlaylist()) {
                // Playlist files offer only delete.
                quickAction.addActionItem(deleteFileItem);
            } else {
                // Inside a root ending in ".m3u" a track offers only queueing; elsewhere file
                // actions come first.
                if (!FPService.rootPath.endsWith(".m3u")) {
                    quickAction.addActionItem(deleteFileItem);
                    quickAction.addActionItem(shareItem);
                    quickAction.addActionItem(moveFileItem);
                    quickAction.addActionItem(copyFileItem);
                    quickAction.addActionItem(tagItem);
                }
                quickAction.addActionItem(addToQueueItem);
            }
            quickAction.show(view);
            // The listener captures position and path from this click, so the action acts on this
            // row even if the holder is reused later.
            quickAction.setOnActionItemClickListener(item -> onActionItemClicked(position, view, view, path, item));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
