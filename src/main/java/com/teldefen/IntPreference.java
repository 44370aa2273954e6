/*
 * Integer form of StringPreference that loads an int from SharedPreferences and returns the
 * default until loaded or set.
 */
package com.teldefen;

import android.content.SharedPreferences;

public class IntPreference extends StringPreference {
	protected Integer defaultInt;
	private Integer intValue = null;

	IntPreference(int defaultValue) {
		this.defaultInt = defaultValue;
		// Type code 1 marks integer entries.
		this.type = 1;
	}
	
	@Override
	void load(SharedPreferences sharedPref, String tag) {
		intValue = sharedPref.getInt(tag, this.defaultInt);
	}

	Integer getInt() {
		if (intValue == null) {
			return this.defaultInt;
		} else
			return intValue;
	}

	void setInt(int newValue) {
		intValue = newValue;
	}
}
