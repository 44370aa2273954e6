/*
 * Dialog preference that edits the stereo balance with a seek bar whose progress is the balance
 * plus 5, so a saved -2 shows as 3. On OK the value is saved and the volume is reapplied to the
 * player, if one exists; Cancel saves nothing.
 */
package com.teldefen;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.folderplayerpro.direct.R;

public class StereoBalancePreference extends DialogPreference {

    SeekBar balanceSeekBar;

    public StereoBalancePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.settings_audio_balance);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    public int getBalance() {
        // Progress 7 gives a balance of 2, and progress 0 gives -5.
        return this.balanceSeekBar.getProgress() - 5;
    }

    @Override
    protected void onBindDialogView(View v) {

        balanceSeekBar = v.findViewById(R.id.balanceSeekBar);

        int balance = AppPreferences.getInt("prefStereoBalance");

        balanceSeekBar.setProgress(balance+5);

        // The listener does nothing; the bar is read only when the dialog closes.
        balanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });



        super.onBindDialogView(v);

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        AppPreferences.setInt("prefStereoBalance", getBalance());

        // The player may not exist yet; then the saved value takes effect when volume is next
        // applied.
        if (FPService.mediaPlayer != null)
            FPService.mediaPlayer.applyVolume();

        super.onDialogClosed(positiveResult);
    }


}
