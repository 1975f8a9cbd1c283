/*
 * Lets the user choose a time interval as an amount from a NumberPicker plus a unit from a
 * Spinner. Each unit has an entry in a parallel multiplier array, and getMultiplier returns the
 * one for the selected unit alongside getValue. An optional checkbox, when visible and checked,
 * disables both pickers, and isChecked reports it only while visible.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;

public class SelectTimeIntervalDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
	private NumberPicker iNumberPicker;
	private Spinner iSpinner;
    private CheckBox iCheckBox;
    private boolean iCheckBoxVisible;
	/**
	 * Indexed by spinner position, so it needs at least as many entries as there are alternatives.
	 */
	private long[] iMultipliers;
	
	private SelectTimeIntervalDialog(Context context) {
		super(context, R.style.AppThemeDialog);
	}
	
	public SelectTimeIntervalDialog(Activity context, String title, int defaultValue, int minValue, int maxValue, String alternatives[], long alternatives_multipliers[], int selectedAlternative) {
		this(context);
		// Builds the dialog with no visible checkbox.
		init(title, defaultValue, minValue, maxValue, alternatives, alternatives_multipliers, selectedAlternative, false, null, false);
	}

	public SelectTimeIntervalDialog(Activity context, String title, int defaultValue, int minValue, int maxValue, String alternatives[], long alternatives_multipliers[], int selectedAlternative, boolean checkboxVisible, String checkboxTitle, boolean checkboxDefaultValue) {
		this(context);
		init(title, defaultValue, minValue, maxValue, alternatives, alternatives_multipliers, selectedAlternative, checkboxVisible, checkboxTitle, checkboxDefaultValue);
	}

	private void init(String title, int value, int minValue, int maxValue, String alternatives[], long alternatives_multipliers[], int selectedAlternative, boolean checkboxVisible, String checkboxTitle, boolean checkboxDefaultValue) {
		View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_time_interval_dialog, null);
		((TextView) v.findViewById(R.id.subtitle)).setText(title);
        iNumberPicker = (NumberPicker) v.findViewById(R.id.value);
        iNumberPicker.setMinValue(minValue);
        iNumberPicker.setMaxValue(maxValue);
        // A start value below the minimum is raised to it.
        iNumberPicker.setValue(Math.max(minValue, value));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, alternatives);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		iMultipliers = alternatives_multipliers;
        iSpinner = (Spinner) v.findViewById(R.id.type);
        iSpinner.setAdapter(adapter);
        iSpinner.setSelection(selectedAlternative);
        iCheckBoxVisible = checkboxVisible;
        // The checkbox is looked up by an id from the appcompat library's R, so the layout must
        // use that id.
        iCheckBox = (CheckBox) v.findViewById(androidx.appcompat.R.id.checkbox);
        iCheckBox.setText(checkboxTitle);
        iCheckBox.setChecked(checkboxDefaultValue);
        iCheckBox.setVisibility(checkboxVisible?View.VISIBLE:View.GONE);
        iCheckBox.setOnCheckedChangeListener(this);
        setView(v);
        // setChecked ran before the listener was attached and so fired nothing; this call applies
        // the start state to the pickers.
        onCheckedChanged(iCheckBox, iCheckBox.isChecked());
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A hidden checkbox never disables the pickers, even if its start value is checked.
		isChecked = iCheckBoxVisible && isChecked;
		iNumberPicker.setEnabled(! isChecked);
		iSpinner.setEnabled(! isChecked);
	}
	
	public boolean isChecked() { return (iCheckBoxVisible && iCheckBox.isChecked()); }
	public int getValue() { return iNumberPicker.getValue(); }
	/**
	 * With the second alternative selected this returns iMultipliers[1].
	 */
	public long getMultiplier() { return iMultipliers[iSpinner.getSelectedItemPosition()]; }   
}
