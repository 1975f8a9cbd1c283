/*
 * Shows an AlertDialog with one, two or three text fields, each with an optional label, inflated
 * from a layout that always holds three field and label slots and hides the unused ones. Fields
 * that must not be empty are watched by the dialog itself, and every edit re-checks whether the
 * positive button may be enabled. An optional listener sees that decision and can replace it.
 * show() runs the check once, focuses the first field with the cursor at its end and forces the
 * soft keyboard up; dismiss() hides the keyboard again.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;
import com.briravex.utilities.LogUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
	/**
	 * Gets the enabled state computed from the fields and returns the state actually applied, so a
	 * listener can veto or force the accept button.
	 */
	public interface OnButtonStateChanged { boolean onButtonStateChanged(final MultiEditTextDialog dialog, final boolean acceptButtonEnabled); }
    
	/**
	 * Parallel to iAcceptEmptyValues; both get the length of the texts array given to init, from
	 * one to three.
	 */
	private EditText[] iTextEditViews;
	private Boolean[] iAcceptEmptyValues;
	private OnButtonStateChanged iOnButtonStateChangedListener = null;
	
	private MultiEditTextDialog(Context context) {
		super(context, R.style.AppThemeDialog);
	}
	
	public MultiEditTextDialog(Context context, String text1, String text2, String text3, boolean acceptEmptyText1, boolean acceptEmptyText2, boolean acceptEmptyText3, String label1, String label2, String label3) {
		this(context);
		init (new String [] { text1, text2, text3 }, new Boolean [] { acceptEmptyText1, acceptEmptyText2, acceptEmptyText3 }, new String [] { label1, label2, label3 });
		LogUtilities.show(this, "Class created");
	}

	public MultiEditTextDialog(Context context, String text1, String text2, boolean acceptEmptyText1, boolean acceptEmptyText2, String label1, String label2) {
		this(context);
		init (new String [] { text1, text2 }, new Boolean [] { acceptEmptyText1, acceptEmptyText2 }, new String [] { label1, label2 });
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String text, boolean acceptEmptyText, String label) {
		this(context);
        init (new String [] { text }, new Boolean [] { acceptEmptyText }, new String [] { label });
		LogUtilities.show(this, "Class created");
	}

	/**
	 * A label resource of 0 becomes a null label, which init turns into a hidden label view; the
	 * same mapping is used by the other int-label constructors.
	 */
	public MultiEditTextDialog(Context context, String text, boolean acceptEmpty, int label) {
		this(context, text, acceptEmpty, ((label==0)?null:context.getString(label)));
	}

	public MultiEditTextDialog(Context context, String text, boolean acceptEmpty) {
		this(context, text, acceptEmpty, null);
	}

	public MultiEditTextDialog(Context context, String text1, String text2, boolean acceptEmptyText1, boolean acceptEmptyText2, int label1, int label2) {
		this(context, text1, text2, acceptEmptyText1, acceptEmptyText2, ((label1==0)?null:context.getString(label1)), ((label2==0)?null:context.getString(label2)));
	}

	public MultiEditTextDialog(Context context, String text1, String text2, String text3, boolean acceptEmptyText1, boolean acceptEmptyText2, boolean acceptEmptyText3, int label1, int label2, int label3) {
		this (context, text1, text2, text3, acceptEmptyText1, acceptEmptyText2, acceptEmptyText3, ((label1==0)?null:context.getString(label1)), ((label2==0)?null:context.getString(label2)), ((label3==0)?null:context.getString(label3)));
	}

	/**
	 * All three arrays must have the same length, at most three, because the view id tables have
	 * three slots; with two texts, slots 0 and 1 are filled and the second loop hides slot 2.
	 */
	public void init(String [] texts, Boolean[] acceptEmpty, String [] labels) {
		int[] edittextids = new int[] { R.id.name_1, R.id.name_2, R.id.name_3 };
		int[] labelsids = new int[] { R.id.label_1, R.id.label_2, R.id.label_3 };
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multi_edit_text_dialog, null);
        iTextEditViews = new EditText[texts.length];
        iAcceptEmptyValues = new Boolean[texts.length];
        for (int i = 0; i < texts.length; i++) {
        	((TextView) v.findViewById(labelsids[i])).setText(labels[i]);
        	((TextView) v.findViewById(labelsids[i])).setVisibility(((labels[i] == null) || (labels[i].length() == 0))?View.GONE:View.VISIBLE);
        	iTextEditViews[i] = (EditText) v.findViewById(edittextids[i]);
        	iTextEditViews[i].setText(texts[i]);
        	// Only required fields are watched, since a field that may be empty can never disable
        	// the button.
        	if (! acceptEmpty[i]) iTextEditViews[i].addTextChangedListener(this);
        	iAcceptEmptyValues[i] = acceptEmpty[i];
		}
        for (int i = texts.length; i < 3; i ++) {
            v.findViewById(edittextids[i]).setVisibility(View.GONE);
            v.findViewById(labelsids[i]).setVisibility(View.GONE);
        }
        setView(v);
	}
	
	/**
	 * An index past the last field gives null instead of throwing.
	 */
	public String getText(int index) { return ((index < iTextEditViews.length)?iTextEditViews[index].getText().toString():null); }
	public void setInputType(int index, int inputType) { iTextEditViews[index].setInputType(inputType); }
	public void setInputType(int inputType) { setInputType(0, inputType); }
    
    public String getText() { return getText(0); }

	/**
	 * The positive button must already exist, so a caller sets it before show() and this runs only
	 * after super.show().
	 */
	private void OnButtonStateChanged(boolean state) {
        if (iOnButtonStateChangedListener != null) state = iOnButtonStateChangedListener.onButtonStateChanged(this, state);
        getButton(BUTTON_POSITIVE).setEnabled(state);
	}
	
	/**
	 * Stops at the first required field with no characters, e.g. acceptEmpty {false, true} with
	 * texts {"", "x"} fails at index 0 and disables the button; if no field fails, the button is
	 * enabled.
	 */
	private void setAcceptButtonState() {
	    for (int i = 0; i < iTextEditViews.length; i ++) {
	    	if (! (iAcceptEmptyValues[i] || (iTextEditViews[i].length() > 0))) {
	    		OnButtonStateChanged(false);
	    		return;
	    	}
	    }
        OnButtonStateChanged(true);
	}
	
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { setAcceptButtonState(); }
	
	@Override
	public void show() {
		// AlertDialog creates its buttons while showing, so super.show() must come before
		// setAcceptButtonState reads the positive button.
		super.show();
		setAcceptButtonState();
		iTextEditViews[0].requestFocus();
        Editable text = iTextEditViews[0].getText();
        // Puts the cursor after any existing text so typing appends instead of inserting at the
        // start.
        if ((text != null) && (text.length() > 0)) iTextEditViews[0].setSelection(text.length());
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	public void dismiss() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		// The keyboard is hidden first, while the window token is still attached.
		super.dismiss();
	}
	
	public void setOnButtonStateChanged(OnButtonStateChanged listener) { iOnButtonStateChangedListener = listener; }
}
