/*
 * Searches the device's audio MediaStore for songs whose artist, title or file path contains every
 * whitespace-separated term, and returns up to 500 of them as TrackInfo objects. search builds one
 * three-way OR clause per term, joins the clauses with AND, binds each term three times as a
 * %term% LIKE argument, and readSong turns each cursor row into a TrackInfo.
 */
package com.teldefen;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class SongSearcher {
		Context context;
		
		public SongSearcher(Context context) {
			this.context = context;
		}
		
		/**
		 * Column indices follow the projection in search: 1 artist, 2 title, 3 path. A path such
		 * as /music/a/b.mp3 gives folder /music/a/ and file name b.mp3.
		 */
		private TrackInfo readSong(Cursor cursor) {
		    TrackInfo mediaItem = new TrackInfo();		    
		    mediaItem.setPath(cursor.getString(3));
			mediaItem.setFolder(cursor.getString(3).substring(0, cursor.getString(3).lastIndexOf('/')+1));
			mediaItem.setFileName(cursor.getString(3).substring(cursor.getString(3).lastIndexOf('/')+1,cursor.getString(3).length()));
			mediaItem.setTitle(cursor.getString(2));
			mediaItem.setArtist(cursor.getString(1));
		    return mediaItem;
		}

	
		public List search(String s) {	
			Cursor cursor;
		    List list = new ArrayList();
		    
		    int searchlimit=500;
		    
		    String[] terms=s.split("\\s+");
		    	    	
		    // columns read by readSong
		    String[] projection = {MediaStore.Audio.Media._ID,MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DATA};
		    
		    // Two terms give "(clause) AND (clause)" with six arguments, in the same artist,
		    // title, path order.
		    String clause=String.format("(%s  LIKE ? OR  %s LIKE ? OR %s LIKE ? )", MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA);		   		     
		    String query=clause;
		    for (int c=1;c<terms.length;c++){
		    	query=String.format("%s AND %s", query, clause);
		    }
		    String[] selectionArgs=new String[terms.length*3];
		    for (int i=0;i<terms.length;i++) {
		    	selectionArgs[i*3]="%"+terms[i]+"%";
		    	selectionArgs[i*3+1]="%"+terms[i]+"%";
		    	selectionArgs[i*3+2]="%"+terms[i]+"%";
		    }
		    
		    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, query, selectionArgs, null);
		
		    // add each song to list, up to the search limit
		    
		    while (cursor.moveToNext() && searchlimit>0) {
		      // Counting down from 500 stops the read once 500 rows are taken, even if the cursor
		      // holds more.
		      searchlimit--;
		    	list.add(readSong(cursor));
		    }
		    cursor.close();
		    return list;
		}
}
