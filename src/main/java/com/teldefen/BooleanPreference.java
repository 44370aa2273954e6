/*
 * Boolean form of StringPreference: load reads a boolean from SharedPreferences, and getBoolean
 * returns the default until a value is loaded or set.
 */
package com.teldefen;

import android.content.SharedPreferences;

public class BooleanPreference extends StringPreference {
	protected Boolean defaultBoolean;
	public Boolean booleanValue;
	
	BooleanPreference(boolean defaultValue) {
		this.defaultBoolean = defaultValue;
		// Type code 2 marks boolean entries.
		this.type = 2;
	}
	
	@Override
	void load(SharedPreferences sharedPref, String tag) {
		booleanValue = sharedPref.getBoolean(tag, defaultBoolean);
	}
	
	Boolean getBoolean() {
		if (booleanValue == null) {
			return defaultBoolean;
		} else
			return booleanValue;
	}
	
	void setBoolean(boolean newValue) {
		booleanValue = newValue;
	}
}
