/*
 * Lazily creates one shared holder for the application context under a class lock, so any code
 * holding a Context can reach the TeldeFen application object.
 */
package com.teldefen;

import android.content.Context;

public class AppContextHolder {
	
	private static AppContextHolder instance = null;
	private final Context appContext;
	
	private AppContextHolder(Context context) {
		// Only the application context is kept, never the caller's own context.
		this.appContext = context.getApplicationContext();
	}
	
	public static AppContextHolder getInstance(Context context) {
		synchronized (AppContextHolder.class) {
			if (instance == null) {
				instance = new AppContextHolder(context);
			}
			return instance;
		}
	}
	
	public TeldeFen getPlayer() {
		// Throws ClassCastException unless the application class is TeldeFen.
		return ((TeldeFen)appContext);
	}
}
