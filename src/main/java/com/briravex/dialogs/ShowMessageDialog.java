/*
 * Shows a message in a themed alert dialog with an optional checkbox whose checked state can be
 * read back later. Each constructor goes through the themed private constructor and then init.
 * init inflates a normal or larger-text layout, fills in the message and sets the checkbox's
 * visibility and first state. The static show helpers build a dialog without a checkbox, give it a
 * single positive button and display it at once.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;

public class ShowMessageDialog extends AlertDialog {
	private CheckBox iCheckBox;
	private Object iTag = null;
	
	private ShowMessageDialog(final Context context) {
		super(context, R.style.AppThemeDialog);
    }
	
	/**
	 * The checkbox is always visible here; the boolean only sets its initial checked state.
	 */
	public ShowMessageDialog(final Context context, final String message, final boolean showNotShowAnymoreButton) {
		this(context);
		init(message, true, showNotShowAnymoreButton, false);
	}
	
	public ShowMessageDialog(final Context context, final String message) {
		this(context);
		init(message, false, false, false);
	}
	
	public ShowMessageDialog(final Context context, final String message, final boolean showCheckButton, final boolean checkButtonChecked, final boolean biggerTextSize) {
		this(context);
		init(message, showCheckButton, checkButtonChecked, biggerTextSize);
	}

	/**
	 * Public, so calling it again replaces the dialog's view and the iCheckBox reference.
	 */
	public void init(final String message, final boolean showCheckButton, final boolean checkButtonChecked, final boolean biggerTextSize) {
        final Context context = getContext();
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = li.inflate((biggerTextSize ? R.layout.show_message_dialog_large : R.layout.show_message_dialog), null, false);
		((TextView) view.findViewById(R.id.description)).setText(message);
		// The checkbox is found by an androidx.appcompat resource id, so both layouts must use
		// that id.
		iCheckBox = (CheckBox) view.findViewById(androidx.appcompat.R.id.checkbox);
		iCheckBox.setVisibility(showCheckButton ? View.VISIBLE : View.GONE);
		iCheckBox.setChecked(checkButtonChecked);
		setView(view);
	}
	
	public boolean isCheckChecked() {
		// A hidden checkbox always reports false, even if it was created checked, as with
		// showCheckButton false and checkButtonChecked true.
		return ((iCheckBox.getVisibility() == View.VISIBLE) && iCheckBox.isChecked());
	}
	
	public boolean isNotShowAnymoreChecked() {
		return isCheckChecked();
	}

	public void setCheckText(final String text) {
		iCheckBox.setText(text);
	}

	public void setCheckText(final int id) {
		iCheckBox.setText(id);
	}
	
	public void setTag(final Object object) {
		// Holds any caller object so that it can be recovered later from the dialog instance.
		iTag = object;
	}

	public Object getTag() {
		return iTag;
	}
	
	public static void show(final Activity activity, final String title, final String message, final String okText) {
		final ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(title);
		// A null listener still gives a working button, because AlertDialog dismisses itself after
		// a button click.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, (OnClickListener) null);
		dialog.show();
	}
	
	public static void show(final Activity activity, final int title, final int message, final int okText) {
		// Resolves the three string resource ids through the activity before delegating.
		ShowMessageDialog.show(activity, activity.getString(title), activity.getString(message), activity.getString(okText));
	}
}
