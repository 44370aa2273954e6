package com.teldefen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.folderplayerpro.direct.R;

public class SearchDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "search.db";
    /**
     * onUpgrade only acts when going from 1 to 2, so any later version bump needs its own branch
     * there.
     */
    private static final int DATABASE_VERSION = 2;

    public SearchDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {

        // In a fresh table the seeded favorites row gets _id 1, since no earlier rows exist.
        database.execSQL("create table tags(_id integer primary key autoincrement, tag_name text );");
        database.execSQL("INSERT INTO tags(tag_name) VALUES (\""+ TeldeFen.getContext().getResources().getString(R.string.favorites_tagname) +"\")");
        database.execSQL("create table tagged_files(_id integer primary key autoincrement, tagged_file_path text, tag_id integer );");

    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        // In case more than 1 version upgrade is needed
        // for each version add an if == && if == statement which fires extra command
        if (oldVersion == 1 && newVersion == 2) {
            Log.w(SearchDatabaseHelper.class.getName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            // Builds the same two tables and seed row as onCreate; every other old/new version
            // pair runs nothing.
            database.execSQL("create table tags(_id integer primary key autoincrement, tag_name text );");
            database.execSQL("INSERT INTO tags(tag_name) VALUES (\""+ TeldeFen.getContext().getResources().getString(R.string.favorites_tagname) +"\")");
            database.execSQL("create table tagged_files(_id integer primary key autoincrement, tagged_file_path text, tag_id integer );");
        }
    }


}
