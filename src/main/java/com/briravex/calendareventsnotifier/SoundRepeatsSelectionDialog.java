/*
 * Dialog with two seek bars that pick how many times a sound plays and how long to pause between
 * plays. Repeats map to progress plus one and the pause to progress times 100 ms. Setup updates
 * both labels once by hand, the pause controls are disabled while a single play is chosen, and
 * callers read the values back through getRepeats and getPauseBetweenRepeats.
 */
package com.briravex.calendareventsnotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.utilities.LogUtilities;

public class SoundRepeatsSelectionDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
    private static final int MAX_PAUSE_BETWEEN_REPEATS = 5000;
    private static final int MAX_REPEATS = 10;
    private static final int PAUSE_STEP_SIZE = 100;

    private SeekBar iSoundRepeats = null;
    private TextView iSoundRepeatsTextView = null;
    private SeekBar iSoundPause = null;
    private TextView iSoundPauseTextView = null;

    private SoundRepeatsSelectionDialog(Context context) {
        super(context, R.style.AppThemeDialog);
    }

    public SoundRepeatsSelectionDialog(Context context, String title, int repeats, long pauseDuration) {
        this(context);
        init(context, title, repeats, pauseDuration);
        LogUtilities.show(this, "Class created");
    }

    private void init (Context context, String title, int repeats, long pauseDuration) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(getLayout(), null);
        setTitle(title);
        // Progress is repeats minus one, so a max of 10 covers 1 to 11 plays; for example 3
        // repeats gives progress 2.
        iSoundRepeats = (SeekBar) view.findViewById(R.id.repeats); iSoundRepeats.setMax(MAX_REPEATS); iSoundRepeats.setProgress(repeats - 1); iSoundRepeats.setOnSeekBarChangeListener(this);
        iSoundRepeatsTextView = (TextView) view.findViewById(R.id.repeats_value);
        // Fifty steps of 100 ms; a 1500 ms pause gives progress 15, and a value such as 1550 is
        // truncated to 15, shown as 1500 ms.
        iSoundPause = (SeekBar) view.findViewById(R.id.pause); iSoundPause.setMax(MAX_PAUSE_BETWEEN_REPEATS / PAUSE_STEP_SIZE); iSoundPause.setProgress((int) (pauseDuration / 100L)); iSoundPause.setOnSeekBarChangeListener(this);
        iSoundPauseTextView = (TextView) view.findViewById(R.id.pause_value);
        // The listeners were set after setProgress, so the labels are filled here; this must
        // follow finding both text views, since the repeats branch also touches the pause views.
        onProgressChanged(iSoundRepeats, iSoundRepeats.getProgress(), false);
        onProgressChanged(iSoundPause, iSoundPause.getProgress(), false);
        setView(view);
    }

    /**
     * Overridable, so a subclass can supply another layout that uses the same view ids.
     */
    protected int getLayout() {
        return R.layout.sound_repeats_selection_dialog;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (iSoundRepeats == seekBar) {
            iSoundRepeatsTextView.setText(Integer.toString(progress + 1));
            // Progress 0 means a single play, where a pause has no effect, so its controls are
            // disabled.
            iSoundPauseTextView.setEnabled(progress != 0);
            iSoundPause.setEnabled(progress != 0);
        } else iSoundPauseTextView.setText(getContext().getString(R.string.time_in_milliseconds, progress * PAUSE_STEP_SIZE));
    }

    public int getRepeats () {
        return iSoundRepeats.getProgress() + 1;
    }

    public int getPauseBetweenRepeats() {
        return iSoundPause.getProgress() * PAUSE_STEP_SIZE;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {}
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
