/*
 * Handles toggles of tag checkboxes by adding or removing the tag whose id is the checkbox's view
 * id. The tag goes on the listed item at itemIndex or on the playing item, depending on tagType.
 * When a tag is unchecked while the home directory is showing that same tag, it rebuilds the
 * shared FPService.folderItems and TeldeFenActivity.displayedPaths from the repository and
 * refreshes the activity's list.
 */
package com.teldefen;

import android.util.Log;
import android.util.SparseArray;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class TagCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Only the size is read here: when it holds exactly one entry, the adapter's empty dialog is
     * dismissed after any toggle.
     */
    final SparseArray checkedIds;
    final int itemIndex;
    final TrackActionClickListener listener;
    TagRepository tagRepository;
    final int tagType;

    TagCheckListener(TrackActionClickListener adapter, int position, int type, SparseArray array) {
        this.listener = adapter;
        this.itemIndex = position;
        this.tagType = type;
        this.checkedIds = array;
        this.tagRepository = new TagRepository(adapter.adapter.context);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The lookup runs for both tag types, so itemIndex must be a valid index into
        // displayedPaths even when tagging the playing item.
        FileItem item = FPService.folderItems.get(TeldeFenActivity.displayedPaths.get(this.itemIndex));
        // Type 10 tags the list item at itemIndex, type 16 tags the currently playing item
        if (isChecked) {
            if (this.tagType == 10) {
                this.tagRepository.addFileToTag(item.getPath(), compoundButton.getId());
            } else if (this.tagType == 16 && FPService.currentItem != null) {
                this.tagRepository.addFileToTag(FPService.currentItem.getPath(), compoundButton.getId());
            }
        } else if (this.tagType == 10) {
            this.tagRepository.removeTagFromFile(item.getPath(), compoundButton.getId());
        } else if (this.tagType == 16 && FPService.currentItem != null) {
            this.tagRepository.removeTagFromFile(FPService.currentItem.getPath(), compoundButton.getId());
        }
        // Removing the tag currently being browsed reloads the list for that tag
        if (!isChecked && TeldeFenActivity.inHomeDir && TeldeFenActivity.currentTagId == compoundButton.getId()) {
            try {
                ArrayList paths = new TagRepository(this.listener.adapter.context).getPathsForTag(TeldeFenActivity.currentTagId);
                // A LinkedHashMap keeps the repository's path order for displayedPaths, and a path
                // listed twice becomes one entry.
                FPService.folderItems = new LinkedHashMap<>();
                for (int ii = 0; ii < paths.size(); ii++) {
                    FPService.folderItems.put((String) paths.get(ii), new FileItem((String) paths.get(ii), TeldeFen.tagsEnabled));
                }
                TeldeFenActivity.displayedPaths = new ArrayList<>(FPService.folderItems.keySet());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            ((TeldeFenActivity) this.listener.adapter.context).refreshList();
            Log.d("TeldeFen", "notifyDataSetChanged, tag assignment");
        }
        if (this.checkedIds.size() == 1) {
            this.listener.adapter.emptyDialog.dismiss();
        }
    }
}
