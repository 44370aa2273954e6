/*
 * Holds the app's settings as a static table from key to a typed preference wrapper, filled with
 * defaults when the class loads. Typed getters and setters cast the stored wrapper, so each key
 * must be used with the type it was registered with. Values stay at their defaults until something
 * sets or loads them, and getAllPreferences exposes the live table itself.
 */
package com.teldefen;

import java.util.HashMap;

public abstract class AppPreferences {
	
	/**
	 * An unknown key makes get return null, so each typed accessor below then fails with a
	 * NullPointerException.
	 */
	private static HashMap preferences = new HashMap();

	static {
		// The wrapper class chosen for each entry fixes its type: StringPreference for on/off
		// words and text, IntPreference for numbers, BooleanPreference for flags.
		preferences.put("prefAnimEnable", new StringPreference("on"));
		preferences.put("prefAllowDeleting", new StringPreference("off"));
		preferences.put("prefAutoPlayNextFolder", new BooleanPreference(false));	
		preferences.put("prefCrossFadeOffset", new IntPreference(0));
		preferences.put("prefCrossFadeStyle", new IntPreference(0));
		preferences.put("prefDefFileSort", new IntPreference(0));
		// Stored as a string, so the float suffix is part of the text and readers must parse it
		// themselves.
		preferences.put("prefDuckNavVoice", new StringPreference("0.15f"));
		preferences.put("prefEqBass", new IntPreference(0));
		preferences.put("prefEqBassEnable", new StringPreference("off"));
		preferences.put("prefEqEnable", new StringPreference("on"));
		preferences.put("prefEqPreset", new IntPreference(-1));
		preferences.put("prefEqVirt", new IntPreference(0));
		preferences.put("prefEqVirtEnable", new StringPreference("off"));
		preferences.put("prefHomeDir", new StringPreference("/"));
		preferences.put("prefKeepScreenUnlocked", new StringPreference("on"));
		preferences.put("prefLargeFontEnable", new BooleanPreference(false));	
		preferences.put("prefPlayOnHeadphonesConnect", new BooleanPreference(false));
		preferences.put("prefPlayOnBTHeadphonesConnect", new BooleanPreference(false));
		preferences.put("prefPauseOnAFLoss", new BooleanPreference(false));
		preferences.put("prefSaveTrackPosEnable", new BooleanPreference(true));
		preferences.put("prefShufflePopup", new StringPreference("Ask"));
		preferences.put("prefSkipByVolumeKey", new StringPreference("off"));
		preferences.put("prefSleepTimer", new IntPreference(0));
		preferences.put("prefSpeed",	new IntPreference(100));
		preferences.put("prefStartInHomeDir", new StringPreference("off"));
		preferences.put("prefStopOnHeadphonesConnect", new BooleanPreference(true));
		preferences.put("prefStopOnPowerLoss", new BooleanPreference(false));
		preferences.put("prefStartOnPowerOn", new BooleanPreference(false));
		preferences.put("prefTagsEnable", new StringPreference("on"));

		// Read by DrawableLayoutMapper and written by UISelectorFragment, which treats 0 as not
		// yet chosen and replaces it with 1.
		preferences.put("prefUILayout",	new IntPreference(0));
		preferences.put("prefUseAlbumArt",	new BooleanPreference(true));
		preferences.put("prefUseExternalEq", new BooleanPreference(false));
		preferences.put("prefExtCardPermSetFor", new StringPreference(""));

		preferences.put("prefGaplessEnable", new BooleanPreference(false));
		preferences.put("prefPlayOnBootEnable", new BooleanPreference(false));
		preferences.put("prefPlayOnStartEnable", new BooleanPreference(false));
		preferences.put("prefSkipByDefault", new IntPreference(0));

		preferences.put("prefMenuBottomEnable", new BooleanPreference(false));
		preferences.put("prefMenuTopFixed", new BooleanPreference(false));

		preferences.put("prefSkipSeconds",	new IntPreference(15));
		
		// Defaults
		preferences.put("prefMenuReqHome",	new BooleanPreference(true));
		preferences.put("prefMenuReqRepeat",	new BooleanPreference(false));
		preferences.put("prefMenuReqShuffle",	new BooleanPreference(true));
		preferences.put("prefMenuReqStopStart",	new BooleanPreference(true));
		preferences.put("prefMenuReqEq",	new BooleanPreference(false));
		preferences.put("prefMenuReqSort",	new BooleanPreference(false));
		preferences.put("prefMenuReqSleep",	new BooleanPreference(false));
		preferences.put("prefMenuReqSpeed",	new BooleanPreference(false));

		preferences.put("prefStereoBalance", new IntPreference(0));

		preferences.put("prefBackButtonExit",	new BooleanPreference(false));
		preferences.put("prefIgnoreNomedia", new BooleanPreference(false));

		preferences.put("prefReplayGain", new BooleanPreference(false));

		preferences.put("prefShowParentWithArtist", new BooleanPreference(false));

		preferences.put("prefSwapArtistTitle", new BooleanPreference(false));

		preferences.put("prefDirectActivated", new BooleanPreference(false));
		
		preferences.put("prefRewindInNotification", new BooleanPreference(false));
	}
	
	/**
	 * The cast succeeds for every entry because the int and boolean wrappers extend
	 * StringPreference.
	 */
	static StringPreference getPreference(String key) {
		return (StringPreference)preferences.get(key);
	}

	/**
	 * Throws ClassCastException if the key holds another wrapper type, and NullPointerException if
	 * the key is absent.
	 */
	static Boolean getBoolean(String key) {
		return ((BooleanPreference)preferences.get(key)).getBoolean();
	}
	
	/**
	 * Same casting rules as getBoolean; returns the default until a value is set or loaded.
	 */
	static Integer getInt(String key) {
		return ((IntPreference)preferences.get(key)).getInt();
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by callers reach every accessor here.
	 */
	static HashMap getAllPreferences() {
		return preferences;
	}
	
	/**
	 * Returns the stored text or, while none is set, the default.
	 */
	public static String getString(String key) {
		return ((StringPreference)preferences.get(key)).getValue();
	}
	
	/**
	 * Passing null unboxes into setBoolean(boolean) and throws NullPointerException.
	 */
	static void setBoolean(String key, Boolean newValue) {
		BooleanPreference preference = (BooleanPreference)preferences.get(key);
		preference.setBoolean(newValue);
	}
	
	/**
	 * Same null unboxing rule as setBoolean; the value is not range checked.
	 */
	static void setInt(String key,  Integer newValue) {
		IntPreference preference = (IntPreference)preferences.get(key);
		preference.setInt(newValue);
	}

	/**
	 * Unlike the typed setters, null is accepted and makes getString fall back to the default.
	 */
	static void setString(String key, String newValue) {
		StringPreference preference = (StringPreference)preferences.get(key);
		preference.setValue(newValue);
	}
}
