/*
 * Asks for an account from a spinner and a key in a text field, keeping the positive button
 * enabled only while the key is non-empty. The account list is read once from Main when the dialog
 * is built. After show, the positive button's handler is replaced, so pressing it calls the
 * caller's listener without the dialog closing on its own.
 */
package com.briravex.calendareventsnotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private DialogInterface.OnClickListener iButtonPositiveListener = null;
	private String[] iAccounts;
	private Spinner iSpinner;
	private EditText iEditText;

	public RegistrationDialog(Context context) {
		super(context, R.style.AppThemeDialog);
		init();
		LogUtilities.show(this, "Class created");
	}

	public void init() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.registration_dialog, null, false);
		// getAccount indexes this same array by spinner position.
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		
		iSpinner = (Spinner) view.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);
		
		iEditText = (EditText) view.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		
		setView(view);
	}
	
	/**
	 * Returns null when no accounts were available rather than indexing an empty array.
	 */
	public String getAccount() { return (iAccounts.length > 0) ? iAccounts[iSpinner.getSelectedItemPosition()] : null; }
	
	public String getKey() { return iEditText.getText().toString(); }
	
	@Override
	public void show() { 
		super.show();
		// Buttons exist only once super.show() has run, so this can't happen earlier; replacing
		// the handler stops the button's default dismissal, leaving dismissal to the listener or
		// to onClick.
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
		// Sets the initial state, e.g. disabled while the text field is empty.
		onIntroducedDataChanged();
		iEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	public void dismiss() {
		try {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The decor view gives the window's token whether or not a view has focus.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		} finally {
			super.dismiss();
		}
	}
	
	public void setButton(int whichButton, String text, final DialogInterface.OnClickListener listener) {
		// Recorded so onClick can call it with this dialog once show() has replaced the button's
		// handler.
		if (whichButton == DialogInterface.BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(whichButton, text, listener);
	}
	
	@Override
	public void onClick(View v) {
		// With no positive listener, the button just closes the dialog.
		if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		else this.dismiss();
	}
	
	private void onIntroducedDataChanged() {
		// Only the key length counts; a spinner selection re-runs the check but doesn't change its
		// outcome.
		boolean enable = (iEditText.getText().toString().length() != 0);
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
	}

	@Override
	public void afterTextChanged(Editable editable) { }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { onIntroducedDataChanged(); }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onIntroducedDataChanged(); }

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }
}
