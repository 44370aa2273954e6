package com.teldefen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media index for the tests: the audio table of MediaStore, in memory, answering
 * queries with their own selection.
 */
public class MediaStoreProvider extends ContentProvider {
    static SQLiteDatabase db;

    /**
     * Indexes the files as artist "Band", title their name.
     */
    static void index(File... files) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (File file : files) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Media.ARTIST, "Band");
            row.put(MediaStore.Audio.Media.TITLE, file.getName().replace(".mp3", ""));
            row.put(MediaStore.Audio.Media.DATA, file.getPath());
            db.insert("audio", null, row);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // As on current Android, a LIMIT belongs in the query arguments, not in the sort order.
        if (order != null && order.toLowerCase().contains("limit")) {
            throw new IllegalArgumentException("Invalid token LIMIT");
        }
        return db.query("audio", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
