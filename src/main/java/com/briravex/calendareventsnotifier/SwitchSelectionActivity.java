/*
 * Shows a screen with a title, an optional description and an optional switch, all set up from
 * intent extras that the static getStartIntent and show helpers write and that onCreate and
 * initialize read back. Callers start it with startActivityForResult. The result starts as
 * RESULT_CANCELED and is replaced on back navigation, where getResult stores the switch state
 * under EXTRA_SWITCH_VALUE and yields RESULT_OK. Layout, result building and initialization are
 * protected hooks, so a subclass can change the screen and keep this flow.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class SwitchSelectionActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";
	public static final String EXTRA_SWITCH_VISIBLE = "switch-visible";
	public static final String EXTRA_SWITCH_CHECKED_TEXT = "switch-checked-text";
	public static final String EXTRA_SWITCH_UNCHECKED_TEXT = "switch-unchecked-text";
	public static final String EXTRA_USE_COLORS_TO_ENHANCE_SWITCH_STATE = "use-colors-to-enhance-switch-state";
	public static final String EXTRA_SWITCH_VALUE = "checkbox-value";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
		// This is the default result, so leaving the screen without onBackPressed running reports
		// a cancellation; onBackPressed overwrites it.
		setResult(RESULT_CANCELED);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        initialize();
	}

	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(getActivity());
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        AdsUtilities.resumeAds(getActivity());
	}
	
	@Override
	protected void onPause() {
        AdsUtilities.pauseAds(getActivity());
		super.onPause();
	}

	/**
	 * Writes the switch state into the result intent. Returning true makes onBackPressed report
	 * RESULT_OK, so in this class that path never reports a cancellation.
	 */
	protected boolean getResult(Intent iIntent) {
		iIntent.putExtra(EXTRA_SWITCH_VALUE, ((Switch) findViewById(R.id.checkbox)).isChecked());
		return true;
	}
	
	/**
	 * Copies the extras onto the views. A hidden switch is forced to checked: with switch-visible
	 * false the value is true whatever checkbox-value says, and with switch-visible true and
	 * checkbox-value false the switch starts unchecked. The listener is registered only after
	 * setChecked, so that call fires no callback; the last line applies the initial label and
	 * colors by hand.
	 */
	protected void initialize() {
		((Switch) findViewById(R.id.checkbox)).setVisibility(getIntent().getBooleanExtra(EXTRA_SWITCH_VISIBLE, false) ? View.VISIBLE : View.GONE);
		((Switch) findViewById(R.id.checkbox)).setChecked(! getIntent().getBooleanExtra(EXTRA_SWITCH_VISIBLE, false) || getIntent().getBooleanExtra(EXTRA_SWITCH_VALUE, false));
		((Switch) findViewById(R.id.checkbox)).setBackgroundColor(ColorUtilities.increase(ColorUtilities.getColorFromResource(this, R.color.orange), 0x2525));
		((Switch) findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
		// The null check lets a layout from an overridden getLayout leave out the description
		// view. Two line breaks are appended after the text.
		if (findViewById(R.id.description) != null) ((TextView) findViewById(R.id.description)).setText(getIntent().getStringExtra(EXTRA_DESCRIPTION) + "\n\n");
		onCheckedChanged((Switch) findViewById(R.id.checkbox), ((Switch) findViewById(R.id.checkbox)).isChecked());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow goes through onBackPressed so that it sets the result as well. Every menu
		// item is reported as handled.
		if (item.getItemId() == android.R.id.home) onBackPressed();
    	return true;
	}
	
	@Override
	public void onBackPressed(){
		Intent data = new Intent();
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would get the earlier RESULT_CANCELED.
		setResult(getResult(data) ? RESULT_OK : RESULT_CANCELED, data);
		super.onBackPressed();
	}
	
	/**
	 * Changes the switch from code. Since initialize has already registered the listener, the
	 * label and colors update too.
	 */
	public void setChecked (boolean iChecked) {
		((Switch) findViewById(R.id.checkbox)).setChecked(iChecked);
	}

	@Override
	public void onCheckedChanged(CompoundButton iButtonView, boolean iIsChecked) {
		// Labels come from the checked and unchecked text extras. The five-argument getStartIntent
		// does not add them, so in that case getStringExtra returns null.
		iButtonView.setText(getIntent().getStringExtra(iIsChecked ? EXTRA_SWITCH_CHECKED_TEXT : EXTRA_SWITCH_UNCHECKED_TEXT));
		// Only when the colors flag is set does the background turn green or red, replacing the
		// shade set in initialize.
		if (getIntent().getBooleanExtra(EXTRA_USE_COLORS_TO_ENHANCE_SWITCH_STATE, false)) {
			iButtonView.setBackgroundColor(ColorUtilities.getColorFromResource(this, iIsChecked ? R.color.green : R.color.red));
		}
	}

	/**
	 * Reuses the given intent, which may target another activity such as a subclass, or creates
	 * one for this class when iIntent is null. It then adds the title, description and visibility
	 * extras.
	 */
	public static Intent getStartIntent (Intent iIntent, Context iContext, String iTitle, String iDescription, boolean iSwitchVisible) {
		if (iIntent == null) iIntent = new Intent(iContext, SwitchSelectionActivity.class);
		iIntent.putExtra(EXTRA_TITLE, iTitle);
		iIntent.putExtra(EXTRA_DESCRIPTION, iDescription);
		iIntent.putExtra(EXTRA_SWITCH_VISIBLE, iSwitchVisible);
		return iIntent;
	}
	
	/**
	 * Adds the labels, the initial value and the colors flag on top of the basic extras, and
	 * returns the same intent it filled.
	 */
	public static Intent getStartIntent (Intent iIntent, Context iContext, String iTitle, String iDescription, boolean iSwitchVisible, String iCheckedText, String iUncheckedText, boolean iCheckboxValue, boolean iUseColorsToEnhanceSwitchState) {
		iIntent = getStartIntent(iIntent, iContext, iTitle, iDescription, iSwitchVisible);
		iIntent.putExtra(EXTRA_SWITCH_CHECKED_TEXT, iCheckedText);
		iIntent.putExtra(EXTRA_SWITCH_UNCHECKED_TEXT, iUncheckedText);
		iIntent.putExtra(EXTRA_SWITCH_VALUE, iCheckboxValue);
		iIntent.putExtra(EXTRA_USE_COLORS_TO_ENHANCE_SWITCH_STATE, iUseColorsToEnhanceSwitchState);
		return iIntent;
	}
	
	/**
	 * Every show overload ends here, always with the switch visible. Overloads without the colors
	 * flag pass false, and those that take resource ids resolve them first with the activity's
	 * getString.
	 */
	public static void show (Activity iActivity, int iRequestCode, String iTitle, String iDescription, String iCheckedText, String iUncheckedText, boolean iCheckboxValue, boolean iUseColorsToEnhanceSwitchState) {
		iActivity.startActivityForResult(getStartIntent(null, iActivity, iTitle, iDescription, true, iCheckedText, iUncheckedText, iCheckboxValue, iUseColorsToEnhanceSwitchState), iRequestCode);
	}
	
	public static void show (Activity iActivity, int iRequestCode, String iTitle, String iDescription, String iCheckedText, String iUncheckedText, boolean iCheckboxValue) {
		show(iActivity, iRequestCode, iTitle, iDescription, iCheckedText, iUncheckedText, iCheckboxValue, false);
	}
	
	public static void show (Activity iActivity, int iRequestCode, String iTitle, int iDescriptionResourceId, int iCheckedTextResourceId, int iUncheckedTextResourceId, boolean iCheckboxValue, boolean iUseColorsToEnhanceSwitchState) {
		show(iActivity, iRequestCode, iTitle, iActivity.getString(iDescriptionResourceId), iActivity.getString(iCheckedTextResourceId), iActivity.getString(iUncheckedTextResourceId), iCheckboxValue, iUseColorsToEnhanceSwitchState);
	}
	
	public static void show (Activity iActivity, int iRequestCode, String iTitle, int iDescriptionResourceId, int iCheckedTextResourceId, int iUncheckedTextResourceId, boolean iCheckboxValue) {
		show(iActivity, iRequestCode, iTitle, iDescriptionResourceId, iCheckedTextResourceId, iUncheckedTextResourceId, iCheckboxValue, false);
	}

	public static void show (Activity iActivity, int iRequestCode, int iTitleResourceId, int iDescriptionResourceId, int iCheckedTextResourceId, int iUncheckedTextResourceId, boolean iCheckboxValue, boolean iUseColorsToEnhanceSwitchState) {
		show(iActivity, iRequestCode, iActivity.getString(iTitleResourceId), iDescriptionResourceId, iCheckedTextResourceId, iUncheckedTextResourceId, iCheckboxValue, iUseColorsToEnhanceSwitchState);
	}
	
	public static void show (Activity iActivity, int iRequestCode, int iTitleResourceId, int iDescriptionResourceId, int iCheckedTextResourceId, int iUncheckedTextResourceId, boolean iCheckboxValue) {
		show(iActivity, iRequestCode, iTitleResourceId, iDescriptionResourceId, iCheckedTextResourceId, iUncheckedTextResourceId, iCheckboxValue, false);
	}
	
	protected SwitchSelectionActivity getActivity () { return this; }
	
	/**
	 * Subclasses can override this to use another layout. That layout must contain a Switch with
	 * id checkbox, which initialize and getResult cast without checking.
	 */
	protected int getLayout() { return R.layout.switch_selection_activity; }

}
