/*
 * Builds a folder picker in code: a path label, select and cancel buttons, and a list backed by
 * rows. open() makes a folder current, refills rows with the up row and the sorted subfolders, and
 * refreshes the adapter. A tap on the list calls open() again. Select returns current's absolute
 * path with RESULT_OK.
 */
package com.teldefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.folderplayerpro.direct.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder picker. Lists the folders of the current folder, goes up with the first row and into a
 * folder by tapping it, and returns the current folder in the "RESULT_PATH" extra.
 */
public class FileDialog extends Activity {
    static final String RESULT_PATH = "RESULT_PATH";
    File current;
    /**
     * Backs the adapter, so it is changed in place and followed by notifyDataSetChanged; row 0 is
     * always the up row.
     */
    final List<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        layout.addView(pathView);
        LinearLayout buttons = new LinearLayout(this);
        Button select = new Button(this);
        select.setText(R.string.fd_select);
        select.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, current.getAbsolutePath()));
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText(R.string.fd_cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        buttons.addView(select);
        buttons.addView(cancel);
        layout.addView(buttons);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        // At the file-system root getParentFile is null, and open then keeps the current folder.
        list.setOnItemClickListener((parent, view, position, id) -> open(position == 0 ? current.getParentFile() : new File(current, rows.get(position))));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // Browsing starts at the primary external storage folder.
        open(Environment.getExternalStorageDirectory());
    }

    void open(File folder) {
        if (folder == null) {
            return;
        }
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        rows.clear();
        rows.add(getString(R.string.fd_up));
        // Lists only folders; an unlistable folder gives null and shows just the up row.
        File[] files = folder.listFiles(File::isDirectory);
        if (files != null) {
            // File order compares path names case-sensitively on Android, so "Zed" sorts before
            // "apple".
            Arrays.sort(files);
            for (File file : files) {
                rows.add(file.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }
}
