/*
 * Alert dialog with two seek bars for LED on and off durations, each from 300 to 2000 ms in 100 ms
 * steps. Seek bar positions are step indexes, converted to milliseconds for the value labels and
 * the getters. getLayout can be overridden to supply another layout, which must use the same view
 * ids.
 */
package com.briravex.calendareventsnotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.utilities.LogUtilities;

public class LedTimesSelectionDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Maximum seek bar progress is (2000 - 300) / 100 = 17, giving 18 positions.
	 */
	private static final int MIN_LED_TIME = 300;
	private static final int MAX_LED_TIME = 2000;
	private static final int LED_TIME_STEP_SIZE = 100;

	private SeekBar iLedOnTimeSeekBar,iLedOffTimeSeekBar;
	private TextView  iLedOnTimeTextView,iLedOffTimeTextView;
	
	public LedTimesSelectionDialog(Context context, int ledOnTime, int ledOffTime) {
		super(context);
		init(ledOnTime,ledOffTime);
		LogUtilities.show(LedTimesSelectionDialog.this, "Class created");
	}
	
	private void init(int ledOnTime, int ledOffTime) {
		View dialogView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayout(), null);
		iLedOnTimeSeekBar = (SeekBar) dialogView.findViewById(R.id.led_on_time_seekbar);
		iLedOnTimeSeekBar.setMax((MAX_LED_TIME-MIN_LED_TIME)/LED_TIME_STEP_SIZE);
		// The starting time becomes an index clamped to 0..17. Integer division rounds down: 1250
		// gives 9, shown as 1200 ms, and 150 gives -1, clamped to 0, shown as 300 ms.
		iLedOnTimeSeekBar.setProgress(Math.min(iLedOnTimeSeekBar.getMax(), Math.max(0,(ledOnTime-MIN_LED_TIME)/LED_TIME_STEP_SIZE)));
		iLedOnTimeSeekBar.setOnSeekBarChangeListener(this);
		iLedOnTimeTextView = (TextView) dialogView.findViewById(R.id.led_on_time_value);
		iLedOffTimeSeekBar = (SeekBar) dialogView.findViewById(R.id.led_off_time_seekbar);
		iLedOffTimeSeekBar.setMax((MAX_LED_TIME-MIN_LED_TIME)/LED_TIME_STEP_SIZE);
		iLedOffTimeSeekBar.setProgress(Math.min(iLedOffTimeSeekBar.getMax(), Math.max(0,(ledOffTime-MIN_LED_TIME)/LED_TIME_STEP_SIZE)));
		iLedOffTimeSeekBar.setOnSeekBarChangeListener(this);
		iLedOffTimeTextView = (TextView) dialogView.findViewById(R.id.led_off_time_value);
		// Called by hand so the labels show the starting values before any user movement; it must
		// run after both text views are looked up.
		onProgressChanged(iLedOnTimeSeekBar, iLedOnTimeSeekBar.getProgress(), false);
		onProgressChanged(iLedOffTimeSeekBar, iLedOffTimeSeekBar.getProgress(), false);
		// The view must be set before the dialog is shown.
		setView(dialogView);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Any seek bar other than the on-time bar updates the off-time label.
		TextView textView = seekBar.equals(iLedOnTimeSeekBar)?iLedOnTimeTextView:iLedOffTimeTextView;
		// Example: progress 9 gives 9 * 100 + 300 = 1200 ms.
		textView.setText(getContext().getString(R.string.time_in_milliseconds, (progress * LED_TIME_STEP_SIZE) + MIN_LED_TIME));
	}
	
	private int getLedTime(SeekBar seekBar) {
		// Uses the same conversion as the labels, so the returned value always matches what the
		// dialog shows.
		return (seekBar.getProgress() * LED_TIME_STEP_SIZE) + MIN_LED_TIME;
	}

	public int getLedOnTime() {
		return getLedTime (iLedOnTimeSeekBar);
	}
	
	public int getLedOffTime() {
		return getLedTime (iLedOffTimeSeekBar);
	}

	protected int getLayout() {
		return R.layout.led_times_selection_dialog;
	}
}
