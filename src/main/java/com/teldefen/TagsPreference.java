/*
 * Dialog preference that shows every tag from TagRepository as an editable field. Each field's
 * view id is the tag's id, so when the dialog is closed with OK the tags are read again and each
 * field is found by its id. Every tag whose field is non-empty is renamed.
 */
package com.teldefen;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.folderplayerpro.direct.R;

/**
 * Dialog for renaming the tags stored in TagRepository.
 */
public class TagsPreference extends DialogPreference {

    /**
     * Kept from bind time so onDialogClosed can look up the fields.
     */
    View dialogView;

    public TagsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.settings_tags);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onBindDialogView(View v) {
        dialogView = v;

        TagRepository db = new TagRepository(v.getContext());

        SparseArray<String> tagsList = db.getTags();


        LinearLayout tags = v.findViewById(R.id.tagsSettings);

        TeldeFen app = (TeldeFen) getContext().getApplicationContext();


        for(int i=0; i<tagsList.size(); i++) {
            Integer id = tagsList.keyAt(i);
            String value = tagsList.valueAt(i);

            TableRow row = new TableRow(TeldeFen.getActivity());

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            row.setLayoutParams(params);

            EditText e = new EditText(app);
            // The tag id becomes the view id, which is how onDialogClosed matches each field to
            // its tag.
            e.setId(id);

            e.setText(value);
            e.setTextColor(0xd0ffffff);

            tags.addView(e);

        }
        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }

        TagRepository db = new TagRepository(dialogView.getContext());

        SparseArray<String> tagsList = db.getTags();

        // An emptied field leaves that tag's name unchanged.
        for(int i=0; i<tagsList.size(); i++) {
            Integer id = tagsList.keyAt(i);

            EditText edit = dialogView.findViewById(id);
            String value = edit.getText().toString();
            if(value.length()>0)
                db.renameTag(id,value);

        }



        super.onDialogClosed(positiveResult);
    }


}
