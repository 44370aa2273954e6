/*
 * Swaps drawable resource ids and accent colors according to the prefUILayout setting, so one call
 * site shows the right icon set for each layout. Each call reads the setting fresh, and any id or
 * color with no override for the current layout is returned unchanged.
 */
package com.teldefen;

import com.folderplayerpro.direct.R;

public abstract class DrawableLayoutMapper {
	/**
	 * Colors are compared by exact ARGB value, so mapColorForLayout only maps a color equal to
	 * this one; reassigning these fields changes both the match and the result.
	 */
	public static int colorAccent = 0xFFFFC400;
	public static int colorHighlight = 0xFFFF6600;
	public static int colorDark = 0xFFDB0000;

	public static int mapDrawableForLayout(int id) {
		int layout = AppPreferences.getInt("prefUILayout");
		// Layouts 0 and 1 share one override: both quick-action buttons become the overflow icon.
		if (layout == 0 || layout == 1)
		{
			// Material design icon
			if (id == R.drawable.control_quickaction_current)
				return R.drawable.ic_action_overflow;

			if (id == R.drawable.control_quickaction)
				return R.drawable.ic_action_overflow;
		}
		// Layout 2 maps to the _md icon set; playtag and quick-action ids fall through unchanged.
		if (layout == 2)
		{
			// Material design icons
			if (id == R.drawable.playfolder)
				return R.drawable.playfolder_md;
			if (id == R.drawable.playfolder_shortcut)
				return R.drawable.playfolder_shortcut_md;
			if (id == R.drawable.playfolder_current)
				return R.drawable.playfolder_current_md;
			if (id == R.drawable.playfolder_current_shortcut)
				return R.drawable.playfolder_current_shortcut_md;
			if (id == R.drawable.control_play)
				return R.drawable.control_play_md;
			if (id == R.drawable.control_play_current)
				return R.drawable.control_play_current_md;
			if (id == R.drawable.control_pause_glow)
				return R.drawable.control_pause_glow_md;
			if (id == R.drawable.playfolder_pause)
				return R.drawable.playfolder_pause_md;
			if (id == R.drawable.playfolder_pause_shortcut)
				return R.drawable.playfolder_pause_shortcut_md;
			if (id == R.drawable.control_right)
				return R.drawable.control_right_md;
			if (id == R.drawable.control_left)
				return R.drawable.control_left_md;
		}

		// Layout 3 reuses three _md icons but takes light _lt variants for the current, paused and
		// arrow icons, plus the tag and quick-action ones.
		if (layout == 3)
		{
			// Light Material design icons
			if (id == R.drawable.playfolder)
				return R.drawable.playfolder_md;
			if (id == R.drawable.playfolder_shortcut)
				return R.drawable.playfolder_shortcut_md;
			if (id == R.drawable.playfolder_current)
				return R.drawable.playfolder_current_md_lt;
			if (id == R.drawable.playfolder_current_shortcut)
				return R.drawable.playfolder_current_shortcut_md_lt;
			if (id == R.drawable.control_play)
				return R.drawable.control_play_md;
			if (id == R.drawable.control_play_current)
				return R.drawable.control_play_current_md_lt;
			if (id == R.drawable.control_pause_glow)
				return R.drawable.control_pause_glow_md_lt;
			if (id == R.drawable.playfolder_pause)
				return R.drawable.playfolder_pause_md_lt;
			if (id == R.drawable.playfolder_pause_shortcut)
				return R.drawable.playfolder_pause_shortcut_md_lt;
			if (id == R.drawable.control_right)
				return R.drawable.control_right_md_lt;
			if (id == R.drawable.control_left)
				return R.drawable.control_left_md_lt;
			if (id == R.drawable.control_quickaction_current)
				return R.drawable.control_quickaction_current_lt;
			if (id == R.drawable.playtag)
				return R.drawable.playtag_lt;
			if (id == R.drawable.playtag_pause)
				return R.drawable.playtag_pause_lt;
		}
		// Layout 4 replaces only four ids with _rd variants; every other id falls through.
		if (layout == 4)
		{
			// Red overrides
			if (id == R.drawable.control_quickaction_current)
				return R.drawable.control_quickaction_current_rd;
			if (id == R.drawable.control_pause_glow)
				return R.drawable.control_pause_glow_rd;
			if (id == R.drawable.playfolder_pause_shortcut)
				return R.drawable.playfolder_pause_shortcut_rd;
			if (id == R.drawable.playfolder_pause)
				return R.drawable.playfolder_pause_rd;
		}

		// Reached for any other layout value and for any id not listed above.
		return id;
	}

	/**
	 * Only colorAccent is remapped: layout 3 turns it into colorHighlight and layout 4 into
	 * colorDark, so 0xFFFFC400 under layout 4 returns 0xFFDB0000.
	 */
	public static int mapColorForLayout(int colorid) {
		int layout = AppPreferences.getInt("prefUILayout");
		if (layout == 3 && colorid == colorAccent)
			return colorHighlight;

		if (layout == 4 && colorid == colorAccent)
			return colorDark;

		return colorid;
	}
}
