package com.teldefen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class M3uPlaylist {
    List entries = new ArrayList();
    int index;

    public M3uPlaylist(File m3u) {
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(m3u))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A relative entry is prefixed with the playlist's own folder, so it resolves
                    // relative to the M3U location; absolute paths and comments stay as written.
                    addEntry(line.startsWith("/") || line.startsWith("#") ? line : m3u.getParent() + "/" + line);
                }
            }
        } catch (IOException e) {
            System.out.println("Can't read M3U");
        }
        // -1 means no entry has been selected yet.
        index = -1;
    }

    private void addEntry(String entry) {
        if (entry == null || entry.startsWith("#")) {
            return;
        }
        if (TeldeFen.isMediaFile(entry)) {
            // Backslashes become slashes so entries written with Windows separators can resolve.
            entries.add(entry.replace("\\", "/"));
        }
    }
}
