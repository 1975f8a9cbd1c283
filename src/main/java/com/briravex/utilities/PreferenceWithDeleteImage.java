/*
 * Builds each row as a horizontal layout that holds the standard preference view and, after it, a
 * delete label with an icon. The standard view takes all the width the delete label leaves free.
 * Taps on the preference part take the normal preference path. Taps on the label go only to the
 * listener, if one is set.
 */
package com.briravex.utilities;

import android.content.Context;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;

/** A preference row with a delete image at its end; a tap on the image is reported apart. */
public class PreferenceWithDeleteImage extends Preference {
	public interface OnPreferenceDeleteClickListener {
		void onPreferenceDeleteClick(Preference aPreference);
	}

	private OnPreferenceDeleteClickListener iListener = null;

	public PreferenceWithDeleteImage(Context aContext) {
		super(aContext);
		// The preference stores no value of its own.
		setPersistent(false);
	}

	public void setOnPreferenceDeleteClickListener(OnPreferenceDeleteClickListener aListener) {
		iListener = aListener;
	}

	@Override
	protected View onCreateView(ViewGroup aParent) {
		LinearLayout mRow = new LinearLayout(getContext());
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		// The standard view is built with the row as its parent and is then added to it
		// explicitly.
		View mPreference = super.onCreateView(mRow);
		// A width of 0 with weight 1 gives the preference view all the space the delete label does
		// not use.
		mRow.addView(mPreference, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		TextView mDelete = new TextView(getContext());
		mDelete.setText(R.string.delete_button);
		mDelete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete, 0, 0, 0);
		mDelete.setGravity(Gravity.CENTER_VERTICAL);
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				// With no listener set, the tap does nothing.
				if (iListener != null) iListener.onPreferenceDeleteClick(PreferenceWithDeleteImage.this);
			}
		});
		// Matching the row's height lets the whole height of the label take taps.
		mRow.addView(mDelete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mRow;
	}
}
