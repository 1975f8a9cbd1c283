/*
 * Shows a dialog where the user picks a number on a number picker, together with a unit from a
 * format spinner and, optionally, a category from a type spinner. Every public constructor turns
 * its arguments into per-format min and max arrays plus a per-type low-limit flag array, and
 * passes them to init. init inflates the layout, wires both spinners to onItemSelected and applies
 * the first range. onItemSelected works out the picker range again whenever either spinner
 * changes, keeping the current value clamped into it. The getters read the picker and the spinners
 * as they are at the moment of the call.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;
import com.briravex.utilities.EnhancedSpinnerAdapter;

public class SetSnoozeTimeDialog extends AlertDialog implements AdapterView.OnItemSelectedListener {
	private Spinner iTypeSpinner, iFormatSpinner;
	private NumberPicker iNumberPicker;
    /**
     * Indexed by format position, parallel to the formats array; getFormatMultiplier returns the
     * entry for the current selection.
     */
    private long[] iFormatMultipliers;
    /**
     * Per-format picker bounds, indexed by the format spinner position; a minValues entry is only
     * applied when the low limit applies to the selected type.
     */
    private int[] iMinValues, iMaxValues;
    /**
     * Per-type flags indexed by the type spinner position; false lowers the picker minimum to 0
     * for that type, and the flags are only read while the type spinner is visible.
     */
    private boolean[] iLowLimitsApplicability;

	/**
	 * Applies the dialog theme; each public constructor chains here and then calls init, so all
	 * views exist before any getter runs.
	 */
	private SetSnoozeTimeDialog(Context context) {
		super(context, R.style.AppThemeDialog);
    }
	
	public SetSnoozeTimeDialog(final Context context, final String title,
			final String description, final String[] formats,
			final int formatSelected, final long[] formatMultipliers, final int[] minValues,
			final int selectedNumber, final int[] maxValues,
			final boolean[] lowLimitsApplicability) {
		this(context);
		init(title, description, null, 0, formats, formatSelected, formatMultipliers, minValues, selectedNumber, maxValues, lowLimitsApplicability);
	}

	/**
	 * Expands a single range to every format: with three multipliers and a range of 1..59,
	 * minValues and maxValues each get three entries of 1 and 59, and the low limit applies
	 * everywhere.
	 */
	public SetSnoozeTimeDialog(final Context context, final String title,
			final String description, final String[] formats,
			final int formatSelected, final long[] formatMultipliers,
			final int minValue, final int selectedNumber, final int maxValue) {
		this(context);
		final int[] minValues = new int[formatMultipliers.length], maxValues = new int[formatMultipliers.length];
		final boolean[] lowLimitsApplicability = new boolean[formatMultipliers.length];
		for (int i = 0; i < formatMultipliers.length; i += 1) {
			minValues[i] = minValue;
			maxValues[i] = maxValue;
			lowLimitsApplicability[i] = true;
		}
		init(title, description, null, 0, formats, formatSelected, formatMultipliers, minValues, selectedNumber, maxValues, lowLimitsApplicability);
	}

	/**
	 * Keeps the per-format ranges but marks the low limit as applicable for each entry; without a
	 * type spinner these flags are never consulted.
	 */
	public SetSnoozeTimeDialog(final Context context, final String title,
			final String description, final String[] formats,
			final int formatSelected, final long[] formatMultipliers, final int[] minValues,
			final int selectedNumber, final int[] maxValues) {
		this(context);
		final boolean[] lowLimitsApplicability = new boolean[formatMultipliers.length];
		for (int i = 0; i < formatMultipliers.length; i += 1)
			lowLimitsApplicability[i] = true;
		init(title, description, null, 0, formats, formatSelected, formatMultipliers, minValues, selectedNumber, maxValues, lowLimitsApplicability);
	}
	
	public SetSnoozeTimeDialog(final Context context, final String title,
			final String description, final String[] types,
			final int typeSelected, final String[] formats,
			final int formatSelected, final long[] formatMultipliers, final int[] minValues,
			final int selectedNumber, final int[] maxValues,
			final boolean[] lowLimitsApplicability) {
		this(context);
		init(title, description, types, typeSelected, formats, formatSelected, formatMultipliers, minValues, selectedNumber, maxValues, lowLimitsApplicability);
	}

	public SetSnoozeTimeDialog(final Context context, final String title,
			final String description, final String[] types,
			final int typeSelected, final String[] formats,
			final int formatSelected, final long[] formatMultipliers,
			final int minValue, final int selectedNumber, final int maxValue) {
		this(context);
		final int[] minValues = new int[formatMultipliers.length], maxValues = new int[formatMultipliers.length];
		// Sized by types rather than formats because onItemSelected indexes these flags with the
		// type position; the array has zero length when types is null, and the hidden spinner then
		// skips the lookup.
		final boolean[] lowLimitsApplicability = new boolean[types == null ? 0 : types.length];
		for (int i = 0; i < formatMultipliers.length; i += 1) {
			minValues[i] = minValue;
			maxValues[i] = maxValue;
		}
		for (int i = 0; i < lowLimitsApplicability.length; i += 1)
			lowLimitsApplicability[i] = true;
		init(title, description, types, typeSelected, formats, formatSelected, formatMultipliers, minValues, selectedNumber, maxValues, lowLimitsApplicability);
	}

	public SetSnoozeTimeDialog(final Context context, final String title,
			final String description, final String[] types,
			final int typeSelected, final String[] formats,
			final int formatSelected, final long[] formatMultipliers, final int[] minValues,
			final int selectedNumber, final int[] maxValues) {
		this(context);
		final boolean[] lowLimitsApplicability = new boolean[types == null ? 0 : types.length];
		for (int i = 0; i < lowLimitsApplicability.length; i += 1)
			lowLimitsApplicability[i] = true;
		init(title, description, types, typeSelected, formats, formatSelected, formatMultipliers, minValues, selectedNumber, maxValues, lowLimitsApplicability);
	}
	
	private void init(final String title, final String description,
			final String[] types, final int typeSelected, final String[] formats,
			final int formatSelected, final long[] formatMultipliers, final int[] minValues,
			final int selectedNumber, final int[] maxValues,
			final boolean[] lowLimitsApplicability) {
		// A selected number of 0 forces the first format, so selectedNumber 0 with formatSelected
		// 2 opens on format 0, and that format's max is the one used below.
		final int formatSelectedToUse = (selectedNumber == 0 ? 0 : formatSelected);
		
        final Context context = getContext();
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = li.inflate(R.layout.set_snooze_time_dialog, null);
        
		iLowLimitsApplicability = lowLimitsApplicability;
		
		setTitle(title);
		
		((TextView) view.findViewById(R.id.description)).setText(description);
		((TextView) view.findViewById(R.id.description)).setVisibility(description == null ? View.GONE : View.VISIBLE);
		
		iTypeSpinner = (Spinner) view.findViewById(R.id.type);
		// Only gets an adapter when types exist; the listener is still attached below, but
		// onItemSelected ignores a hidden type spinner.
		if (types != null) {
			iTypeSpinner.setAdapter(new EnhancedSpinnerAdapter(context, types));
			iTypeSpinner.setSelection(typeSelected);
		}
		iTypeSpinner.setVisibility((types == null) ? View.GONE : View.VISIBLE);
		iTypeSpinner.setOnItemSelectedListener(this);
		
		iFormatMultipliers = formatMultipliers;
		iFormatSpinner = (Spinner) view.findViewById(R.id.format);
		iFormatSpinner.setAdapter(new EnhancedSpinnerAdapter(context, formats));
		iFormatSpinner.setSelection(formatSelectedToUse);
		iFormatSpinner.setOnItemSelectedListener(this);
		
		iMinValues = minValues;
		iMaxValues = maxValues;
		
		iNumberPicker = (NumberPicker) view.findViewById(R.id.number);
    	// Starts with a minimum of 0 so that the first clamp only respects the upper bound; the
    	// format's real minimum is applied by the onItemSelected call below.
    	iNumberPicker.setMinValue(0);
		iNumberPicker.setMaxValue(maxValues[formatSelectedToUse]);
    	// Clamps the requested number into 0..max, so selectedNumber 90 with a max of 59 shows 59.
    	iNumberPicker.setValue(Math.max(0, Math.min(iNumberPicker.getMaxValue(), selectedNumber)));
    	
        // Called directly so that the type-dependent minimum is in force before the dialog is
        // shown, without waiting for spinner callbacks; both spinners and the picker must already
        // be set up because this call reads them.
        onItemSelected(iFormatSpinner, iFormatSpinner, iFormatSpinner.getSelectedItemPosition(), iFormatSpinner.getSelectedItemId());

		setView(view);
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The low limit always applies when there is no type selector
		// Both spinners report here, so the format is read from its own spinner, not from position.
		final int format = iFormatSpinner.getSelectedItemPosition();
		// The visibility test must come first: with no types the hidden spinner has no adapter,
		// and its position is not a valid index into iLowLimitsApplicability.
		final int minValue = ((iTypeSpinner.getVisibility() != View.VISIBLE || iLowLimitsApplicability[iTypeSpinner.getSelectedItemPosition()]) ? iMinValues[format] : 0);
		final int maxValue = iMaxValues[format];
		final int currentValue = iNumberPicker.getValue();
		iNumberPicker.setMinValue(minValue);
		iNumberPicker.setMaxValue(maxValue);
        // Setting min and max before the value lets the old value be clamped into the new range;
        // for example, a current value of 0 with a range of 5..30 becomes 5, and 45 becomes 30.
        iNumberPicker.setValue(Math.max(minValue, Math.min(maxValue, currentValue)));
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}
	
	public int getNumber() {
		// Clearing focus commits any value still being typed in the picker's text field before it
		// is read.
		iNumberPicker.clearFocus();
		return iNumberPicker.getValue();
	}
	
	public long getFormatMultiplier() {
		// Relies on formatMultipliers being index-aligned with the formats passed to the
		// constructor.
		return iFormatMultipliers[iFormatSpinner.getSelectedItemPosition()];
	}
	
	public int getType() {
		// When no types were given the spinner has no adapter, so this position does not index
		// into any types array.
		return iTypeSpinner.getSelectedItemPosition();
	}
}
