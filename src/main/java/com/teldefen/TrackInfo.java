/*
 * Holds one song found by a search, filled through setters and shown by toString as "artist:
 * title" and then the file name, each line ending in a newline, with artist or title left out when
 * null.
 */
package com.teldefen;

public class TrackInfo {	
			
		private String folder;
		private String fileName;
		private String path;
		private String artist;
		private String title;
		
		public String getPath() {
			return path;
		}
		public String getFolder() {
			return folder;
		}
		public void setArtist(String string) {
			artist=string;						
		}
		public void setFileName(String string) {
			fileName=string;						
		}
		public void setPath(String string) {
			path=string;						
		}
		public void setFolder(String string) {
			folder=string;						
		}
		public void setTitle(String string) {
			title=string;						
		}
		@Override
		public String toString(){
			String ret="";
			if(artist!=null) ret+=artist+": ";
			if(title!=null) ret+=title+"\n";
			ret+=fileName+"\n";
			return ret;
		}
}
