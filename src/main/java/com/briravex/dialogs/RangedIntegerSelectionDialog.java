/*
 * Lets the user pick an integer between a minimum and maximum in fixed steps with a SeekBar. The
 * bar works in step indices from 0 to (max - min) / step, and onProgressChanged and getProgress
 * map an index back as min + index * step. An optional description, an optional checkbox that can
 * disable the bar, and a value label come from the layout. The label can be formatted through a
 * string resource. Subclasses may supply another layout through getLayout if it keeps the same
 * ids.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerSelectionDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private boolean iDisableSeekBarIfCheckChecked;
	private View iView;
	private CheckBox iCheckBox;
	private SeekBar iSeekBar;
	private TextView iProgressView;
	private int iMin;
	private int iMax;
	private int iStepSize;
	/**
	 * String resource that takes the value as its format argument; 0 shows the plain number.
	 */
	private int iValueResource;
	
	private RangedIntegerSelectionDialog(Context context) {
		super(context, R.style.AppThemeDialog);
	}
	
	public RangedIntegerSelectionDialog(Context context, String title, String description, String checkboxText, boolean checkboxActivated, boolean disableSeekBarIfCheckChecked, int minValue, int value, int maxValue, int stepSize, int valueResource) {
		this(context);
        init(title, description, checkboxText, checkboxActivated, disableSeekBarIfCheckChecked, minValue, value, maxValue, stepSize, valueResource);
        LogUtilities.show(this, "Class created");
	}

	public RangedIntegerSelectionDialog(Context context, String title, String description, String checkboxText, boolean checkboxActivated, boolean disableSeekBarIfCheckChecked, int minValue, int value, int maxValue, int stepSize) {
		this(context, title, description, checkboxText, checkboxActivated, disableSeekBarIfCheckChecked, minValue, value, maxValue, stepSize, 0);
	}

	public RangedIntegerSelectionDialog(Context context, String title, String description, int minValue, int value, int maxValue, int stepSize, int valueResource) {
		this(context, title, description, null, false, false, minValue, value, maxValue, stepSize, valueResource);
	}

	public RangedIntegerSelectionDialog(Context context, String title, String description, int minValue, int value, int maxValue, int stepSize) {
		this(context, title, description, minValue, value, maxValue, stepSize,0);
	}

	public RangedIntegerSelectionDialog(Context context, String title, String description, int minValue, int value, int maxValue) {
		this(context, title, description, minValue, value, maxValue, 1);
	}

	private void init(String title, String description, String checkboxText, boolean checkboxActivated, boolean disableSeekBarIfCheckChecked, int minValue, int value, int maxValue, int stepSize, int valueResource) {
        iView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayout(), null);
        setTitle(title);
        iValueResource = valueResource;
        iCheckBox = (CheckBox) iView.findViewById(R.id.check);
    	iCheckBox.setText(checkboxText);
    	iCheckBox.setChecked(checkboxActivated);
    	// The checkbox is shown only when it has text; a hidden checkbox never disables the bar,
    	// as the enabled rule below checks its visibility.
    	iCheckBox.setVisibility((checkboxText == null)?View.GONE:View.VISIBLE);
    	iCheckBox.setOnCheckedChangeListener(this);
    	((TextView) iView.findViewById(R.id.subtitle)).setText(description);
    	((TextView) iView.findViewById(R.id.subtitle)).setVisibility((description == null)?View.GONE:View.VISIBLE);
    	iDisableSeekBarIfCheckChecked = disableSeekBarIfCheckChecked;
    	iMin = minValue;
    	iMax = maxValue;
    	iStepSize = stepSize;
        iSeekBar = (SeekBar) iView.findViewById(R.id.seekbar);
        // Integer division drops any remainder: min 5, max 62, step 5 gives a bar maximum of 11,
        // so the highest value is 60. A step size of 0 throws ArithmeticException.
        iSeekBar.setMax((iMax - iMin)/iStepSize);
        // The start value is clamped and rounded toward zero: with min 5 and step 5, value 17
        // gives index 2 (shows 15), value 3 gives 0 and value 100 gives 11.
        iSeekBar.setProgress(Math.max(0, Math.min(iSeekBar.getMax(), (value - iMin)/iStepSize)));
        // The bar starts disabled only when the checkbox is visible, checked and configured to
        // disable it.
        iSeekBar.setEnabled((iCheckBox.getVisibility()==View.GONE) || (! iCheckBox.isChecked()) || (! iDisableSeekBarIfCheckChecked));
        iSeekBar.setOnSeekBarChangeListener(this);
        iProgressView = (TextView) iView.findViewById(R.id.value);
        iProgressView.setEnabled(iSeekBar.isEnabled());
        // Fills the value label once before the user moves the bar, since setProgress above ran
        // before the listener was set.
        onProgressChanged(iSeekBar, iSeekBar.getProgress(), false);;
        setView(iView);
	}
	
	protected View getView() { return iView; }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int value = iMin + progress*iStepSize;
		if (iValueResource == 0) iProgressView.setText(Integer.toString(value));
		else iProgressView.setText(getContext().getString(iValueResource, value));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Without the disabling option, ticking the box changes nothing here; the caller reads it
		// through isChecked.
		if (iDisableSeekBarIfCheckChecked) {
			iSeekBar.setEnabled(! isChecked);
			iProgressView.setEnabled(! isChecked);
		}
	}
	
	/**
	 * Returns the chosen value, not the raw bar index.
	 */
	public int getProgress() { return iMin + iSeekBar.getProgress()*iStepSize; }
	
	public boolean isChecked() { return iCheckBox.isChecked(); }
	
	protected int getLayout() { return R.layout.ranged_integer_selection_dialog; }
}
