/*
 * Shows a dialog for choosing among four playback modes, stored as FPService.playSequence values 0
 * to 3. onCreate builds the layout, registers this dialog as the listener for the four radio
 * buttons and the select button, then checks the radio button matching the current value. A click
 * on a radio button writes its value, while the select button changes nothing. Either way, the
 * service saves its state and the dialog closes.
 */
package com.teldefen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.folderplayerpro.direct.R;

public class RepeatModeDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public RadioButton modeOneRadio, modeTwoRadio, modeThreeRadio, modeFourRadio;
    Button selectButton;

    public RepeatModeDialog(Activity a) {
        super(a);
        activity = a;
    }

    @Override
    public void onClick(View v) {
        // A radio tap applies its mode at once; the select button falls through to default, so it
        // only saves and closes.
        switch (v.getId()) {
            case R.id.rb_pbmode1:
                FPService.playSequence = 0;
                break;
            case R.id.rb_pbmode2:
                FPService.playSequence = 1;
                break;
            case R.id.rb_pbmode3:
                FPService.playSequence = 2;
                break;
            case R.id.rb_pbmode4:
                FPService.playSequence = 3;
                break;
            default:
                break;
        }
        // Saving runs on every click, including the select button, which persists the unchanged
        // mode.
        TeldeFen.service.saveState();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.repeatmode_selector);
        modeOneRadio = (RadioButton) findViewById(R.id.rb_pbmode1);
        modeTwoRadio = (RadioButton) findViewById(R.id.rb_pbmode2);
        modeThreeRadio = (RadioButton) findViewById(R.id.rb_pbmode3);
        modeFourRadio = (RadioButton) findViewById(R.id.rb_pbmode4);
        selectButton = (Button) findViewById(R.id.playbackmodeselectedbutton);
        modeOneRadio.setOnClickListener(this);
        modeTwoRadio.setOnClickListener(this);
        modeThreeRadio.setOnClickListener(this);
        modeFourRadio.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        // A value outside 0 to 3 leaves no radio button checked.
        switch (FPService.playSequence) {
            case 0:
                modeOneRadio.setChecked(true);
                break;
            case 1:
                modeTwoRadio.setChecked(true);
                break;
            case 2:
                modeThreeRadio.setChecked(true);
                break;
            case 3:
                modeFourRadio.setChecked(true);
                break;
        }
    }
}
