/*
 * Serializable record of a playback spot: folder, song, position, order and the playlist kept as
 * the hash codes of its entries.
 */
package com.teldefen;

import java.io.Serializable;
import java.util.Vector;

public class PlaybackHistory implements Serializable{
	
	public static final long serialVersionUID = 2L; 
	PlaybackHistory(String folderpath1, String songpath1, int pos1, int ord, Vector<String> temp_playlist)
	{
		
		folder_path=folderpath1;
		song_path=songpath1;
		order=ord;
		position=pos1;
		{
			// One hash per entry in playlist order; a null playlist throws here.
			index=new int[temp_playlist.size()];
			for (int i=0; i<temp_playlist.size(); i++) 
				{
					index[i]=temp_playlist.get(i).hashCode();
				}
		}
	}
	public int position=-1;
	public String folder_path=null;
	public String song_path=null;
	public int [] index=null; 
	public int order=0;

}
