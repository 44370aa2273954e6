/*
 * Base preference wrapper: holds a string default and value, loads from SharedPreferences by key,
 * and returns the default while no value is set.
 */
package com.teldefen;

import android.content.SharedPreferences;

public class StringPreference {
	protected String defaultValue;
	public String value;
	/**
	 * 0 here; subclasses set 1 for int and 2 for boolean.
	 */
	short type = 0;
	
	StringPreference() {
		type = 0;
	}

	StringPreference(String defaultValue) {
		this.defaultValue = defaultValue;
		this.type = 0;
	}
	
	String getValue() {
		if (this.value == null) {
			return defaultValue;
		} else
			return value;
	}
	
	void load(SharedPreferences sharedPref, String tag) {
		value = sharedPref.getString(tag, this.defaultValue);
	}
	
	void setValue(String newValue) {
		value = newValue;
	}
}
