/*
 * Stores tags and file-to-tag links in the SQLite tables tags and tagged_files through
 * SearchDatabaseHelper. Every operation opens the writable database if the field is null or
 * closed, does its work, and then closes the helper, so each call reopens it. Tag ids are the row
 * ids of tags, and tagged_files rows pair a path with one of those ids. Reading paths also deletes
 * rows whose files no longer exist, and importTags replaces both tables from a line-based text
 * stream.
 */
package com.teldefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TagRepository {

    // Database fields
    private SQLiteDatabase database;
    /**
     * Closing the helper closes the database it handed out, which is why each method's isOpen
     * check leads to a fresh openDatabase.
     */
    private SearchDatabaseHelper helper;
    Context context;

    public TagRepository(Context context) {
        helper = new SearchDatabaseHelper(context);
        this.context = context;
    }

    /**
     * The tags table has no unique constraint, so adding the same name twice creates two rows with
     * different ids.
     */
    void addTag(String tag){
        ContentValues values = new ContentValues();
        values.put("tag_name", tag);
        if(database == null || !database.isOpen()){
            openDatabase();
        }
        database.insert("tags", null, values);
        closeHelper();
    }
    /**
     * Deletes by path alone, so the file is unlinked from every tag.
     */
    void removeTaggedFile(String filePath){
        ContentValues values = new ContentValues();
        values.put("tagged_file_path", filePath);
        if(database == null || !database.isOpen()){
            openDatabase();
        }
        database.delete("tagged_files", "tagged_file_path = ?", new String[]{filePath});
        closeHelper();
    }

    void removeTagFromFile(String filePath, int tagId){
        ContentValues values = new ContentValues();
        values.put("tagged_file_path", filePath);
        values.put("tag_id", tagId);
        if(database == null || !database.isOpen()){
            openDatabase();
        }
        database.delete("tagged_files", "tagged_file_path = ? AND tag_id = ?", new String[]{filePath, tagId + ""});
        closeHelper();
    }

    public void closeHelper(){
        helper.close();
    }

    /**
     * The links are deleted before the tag row, so no tagged_files row is left pointing at the
     * removed id.
     */
    void deleteTag(long tagId){
        ContentValues values = new ContentValues();
        values.put("tag_id", tagId);
        if(database == null || !database.isOpen()){
            openDatabase();
        }
        database.delete("tagged_files", "tag_id = " + tagId, null);
        ContentValues values2 = new ContentValues();
        values2.put("_id", tagId);
        database.delete("tags", "_id = " + tagId, null);
        closeHelper();
    }

    /**
     * Returns a map keyed by tag row id; an empty table gives an empty SparseArray, because
     * isAfterLast is true straight away on an empty cursor.
     */
    public SparseArray getTags(){
        SparseArray<String> tags = new SparseArray<>();
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        Cursor cursor = database.query("tags",
                new String[]{"_id", "tag_name"}, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tags.put(cursor.getInt(0), cursor.getString(1));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        closeHelper();
        return tags;

    }

    /**
     * Delegates to getPathsForTag, so it also prunes rows for missing files.
     */
    public ArrayList getFilesForTag(Long tagId){
        ArrayList <String> filePaths = getPathsForTag(tagId);
        ArrayList <File> files = new ArrayList<>();
        for(int i = 0; i < filePaths.size(); i ++){
            files.add(new File(filePaths.get(i)));
        }
        return files;
    }

    ArrayList getPathsForTag(Long tagId){
        ArrayList <String> list = new ArrayList <String> ();
        // 2. build query
        if(database == null || !database.isOpen()){
            openDatabase();
        }
        Cursor cursor =
                database.query("tagged_files", // a. table
                        new String[]{"tagged_file_path",}, // b. column names
                        "tag_id = ?", // c. selections
                        new String[]{tagId.toString()}, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null); // g. order by

        // 3. keep paths that still exist, drop the rest from the table
        cursor.moveToFirst();
        // The prune deletes by path only, so a missing file is removed from every tag, not just
        // from tagId.
        while (!cursor.isAfterLast()) {
            Log.d("TeldeFen", "Database: getPathsForTag: " + tagId + cursor.getString(0));
            File entry = new File(cursor.getString(0));
            if (entry.exists()){
                list.add(cursor.getString(0));
            } else {
                database.delete("tagged_files", "tagged_file_path = ? ", new String[]{cursor.getString(0)});
            }

            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        closeHelper();
        return list;
    }

    ArrayList getTagIdsForFile(String filePathName){
        ArrayList <Integer> list = new ArrayList <Integer> ();
        if(database == null || !database.isOpen()){
            openDatabase();
        }
        Cursor cursor = database.query("tagged_files", new String[]{"tag_id"}, "tagged_file_path = ?", new String[]{filePathName}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        cursor.close();
        closeHelper();
        return list;
    }

    /**
     * Lines without a slash start a new tag, and lines with a slash link to the most recent tag.
     * For example, "Rock", "/m/a.mp3", "Jazz", "/m/b.mp3" creates two tags with new autoincrement
     * ids and links a.mp3 to the first and b.mp3 to the second.
     */
    void importTags(InputStream inputStream){
        ArrayList <String> inputStrings = new ArrayList<>();
        String line;
        // Try-with-resources closes the reader, and with it the caller's stream.
        try(BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            while ((line = br.readLine()) != null) {
                inputStrings.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Paths that come before any tag-name line are linked with tag id 0.
        long tagId = 0;
        // With fewer than two lines read, nothing is deleted or inserted. After an IOException,
        // nothing is imported and the existing tags stay.
        if(inputStrings.size() > 1){
            if(database == null || !database.isOpen()){
                openDatabase();
            }
            // Both tables are emptied before inserting, so the import replaces all existing tags
            // and links.
            database.delete("tagged_files", null, null);
            database.delete("tags", null,  null);
            // lines without a slash are tag names, the following paths belong to that tag
            for (String currentString: inputStrings) {
                if(currentString.contains("/")){
                    ContentValues cv =new ContentValues();
                    cv.put("tagged_file_path", currentString);
                    cv.put("tag_id", tagId);
                    database.insert("tagged_files", null, cv);
                } else{
                    ContentValues values = new ContentValues();
                    values.put("tag_name", currentString);
                    // SQLiteDatabase.insert returns -1 on failure, and the paths that follow would
                    // then be linked to -1.
                    tagId = database.insert("tags", null, values);
                }
            }
            closeHelper();
        }
    }

    /**
     * getWritableDatabase may run the helper's onCreate or onUpgrade the first time it opens the
     * file.
     */
    public void openDatabase(){database = helper.getWritableDatabase();}

    void addFileToTag(String filePath, int tagId) {
        ContentValues values = new ContentValues();
        values.put("tagged_file_path", filePath);
        values.put("tag_id", tagId);
        if(database == null || !database.isOpen()){
            openDatabase();
        }
        // Deleting any existing pair before inserting keeps this method from adding a second row
        // for the same path and tag.
        database.delete("tagged_files", "tagged_file_path = ? AND tag_id = ?", new String[]{filePath, tagId + ""});
        database.insert("tagged_files", null, values);
        Log.d("TeldeFen", "adding " + filePath + " with tag id " + tagId);
        closeHelper();
    }

    void renameTag(int tagId, String tagName) {
        ContentValues values = new ContentValues();
        if(database == null || !database.isOpen()){
            openDatabase();
        }
        values.put("tag_name", tagName);
        // An id with no matching row updates nothing and raises no error.
        database.update("tags", values, "_id=" + tagId, null);
        closeHelper();
    }
}
