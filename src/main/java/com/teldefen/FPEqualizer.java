/*
 * Builds the equalizer screen in code and keeps three things in step: the preference values,
 * TeldeFen's level tables and the player's live effects. Each user change writes its preference,
 * then apply() has the application reconfigure the effects, saves, and redraws the band bars from
 * bandLevels. The screen opens its own Equalizer on player 1's session only to read the presets,
 * band count, frequencies and level range. A band bar's progress is its level minus the range
 * minimum. Moving any band switches to the Custom row, and picking a preset replaces the levels
 * shown.
 */
package com.teldefen;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.AdapterView;
import android.view.View;

import com.folderplayerpro.direct.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The equalizer screen: on/off, a preset or custom band levels, bass boost and virtualizer.
 * Custom levels go to TeldeFen.customBandLevels, the levels in effect to TeldeFen.bandLevels; every
 * change is applied to the player at once and saved, and the screen saves again when left.
 */
public class FPEqualizer extends Activity {
    /**
     * Holds only the band bars, in band order, so index b is band b; the bass and virtualizer bars
     * come from the three-argument bar and stay out of it.
     */
    final List<SeekBar> bandBars = new ArrayList<>();
    Equalizer equalizer;
    Spinner presets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(toggle(R.string.eq_enable, "prefEqEnable"));
        try {
            // Session 0 is used when there is no player yet; a failure leaves equalizer null, and
            // the screen then shows no preset list and no band bars.
            equalizer = new Equalizer(0, FPService.mediaPlayer != null ? FPService.mediaPlayer.getPlayer1SessionId() : 0);
        } catch (Exception | UnsatisfiedLinkError e) {
            TeldeFen.log("No equalizer: " + e);
        }
        if (equalizer != null) {
            List<String> names = new ArrayList<>();
            // Row 0 is Custom, so spinner position p stands for preset p - 1 and a stored -1 means
            // custom; e.g. preset 2 sits at position 3.
            names.add("Custom");
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                names.add(equalizer.getPresetName(i));
            }
            presets = new Spinner(this);
            presets.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            presets.setSelection(AppPreferences.getInt("prefEqPreset") + 1);
            presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The check stops setSelection calls made in code, such as the one after a
                    // band move, from applying again when the value is already stored.
                    if (position - 1 != AppPreferences.getInt("prefEqPreset")) {
                        AppPreferences.setInt("prefEqPreset", position - 1);
                        apply();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            layout.addView(presets);
            short[] range = equalizer.getBandLevelRange();
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                TextView label = new TextView(this);
                // getCenterFreq gives milliHertz, hence the division by 1000.
                label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
                layout.addView(label);
                // Progress runs from 0 to max minus min of the millibel range; e.g. a range of
                // -1500 to 1500 gives 3000, and progress 1500 is level 0.
                layout.addView(bar(range[1] - range[0], level -> {
                    // The custom levels become the levels shown, with the moved band's new one.
                    for (int b = 0; b < bandBars.size(); b++) {
                        TeldeFen.customBandLevels.put(String.valueOf(b), bandBars.get(b).getProgress() + range[0]);
                    }
                    // -1 makes setupEqualizer take the custom levels just stored instead of a
                    // preset.
                    AppPreferences.setInt("prefEqPreset", -1);
                    presets.setSelection(0);
                }));
            }
        }
        layout.addView(toggle(R.string.eq_bass, "prefEqBassEnable"));
        // Bass and virtualizer strengths run from 0 to 1000, the range these effects take.
        layout.addView(bar(1000, level -> AppPreferences.setInt("prefEqBass", level), AppPreferences.getInt("prefEqBass")));
        layout.addView(toggle(R.string.eq_virt, "prefEqVirtEnable"));
        layout.addView(bar(1000, level -> AppPreferences.setInt("prefEqVirt", level), AppPreferences.getInt("prefEqVirt")));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        showLevels();
    }

    interface LevelListener {
        void onLevel(int level);
    }

    SeekBar bar(int max, LevelListener listener) {
        // Starts at 0; showLevels sets the real position at the end of onCreate.
        SeekBar bar = bar(max, listener, 0);
        bandBars.add(bar);
        return bar;
    }

    SeekBar bar(int max, LevelListener listener, int progress) {
        SeekBar bar = new SeekBar(this);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // setProgress calls from showLevels also reach this listener; acting only on user
                // moves keeps those calls from running apply again.
                if (fromUser) {
                    listener.onLevel(value);
                    apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }

    CheckBox toggle(int title, String key) {
        CheckBox box = new CheckBox(this);
        box.setText(title);
        // Any stored value other than "on" leaves the box unchecked.
        box.setChecked(AppPreferences.getString(key).equals("on"));
        box.setOnCheckedChangeListener((button, checked) -> {
            AppPreferences.setString(key, checked ? "on" : "off");
            apply();
        });
        return box;
    }

    void apply() {
        // The effects in place take the new levels and on/off states; nothing is rebuilt.
        ((TeldeFen) getApplication()).applyEqualizer();
        FPService.savePreferences(this);
        if (TeldeFen.service != null) {
            TeldeFen.service.saveState();
        }
        // Redraws from bandLevels, which setupEqualizer has just refilled, so a chosen preset
        // shows its own band levels.
        showLevels();
    }

    void showLevels() {
        if (equalizer == null) {
            return;
        }
        short min = equalizer.getBandLevelRange()[0];
        for (int band = 0; band < bandBars.size(); band++) {
            // Falls back to this screen's equalizer when the application table has no entry for
            // the band.
            Integer level = TeldeFen.bandLevels.get(String.valueOf(band));
            if (level == null) {
                level = (int) equalizer.getBandLevel((short) band);
            }
            bandBars.get(band).setProgress(level - min);
        }
    }

    /**
     * Leaving the screen saves its levels, past saveState's 9 s guard.
     */
    @Override
    protected void onPause() {
        TeldeFen.lastSaveTime = 0;
        if (TeldeFen.service != null) {
            TeldeFen.service.saveState();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only this screen's Equalizer is released; the application's effects on the player
        // sessions stay in place.
        if (equalizer != null) {
            equalizer.release();
        }
        super.onDestroy();
    }
}
