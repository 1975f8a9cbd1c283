/*
 * Android preference whose summary wraps over unlimited lines and which hands a long click,
 * reported by a caller, to one optional listener.
 */
package com.briravex.utilities;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

public class LongClickPreference extends Preference {
	public static interface OnPreferenceLongClickListener {
		public void onPreferenceLongClickListener(Preference preference);
	}

	private OnPreferenceLongClickListener iOnPreferenceLongClickListener;

	public LongClickPreference(Context context) {
		super(context);
	}

	public void setOnPreferenceLongClickListener(
			OnPreferenceLongClickListener onPreferenceLongClickListener) {
		iOnPreferenceLongClickListener = onPreferenceLongClickListener;
	}

	/**
	 * Nothing here detects the press, so a caller must invoke this; with no listener set it does
	 * nothing.
	 */
	public void onLongClick() {
		if (iOnPreferenceLongClickListener != null)
			iOnPreferenceLongClickListener.onPreferenceLongClickListener(this);
	}

	@Override
	protected void onBindView(View view) {
		// After the base binding, the layout must hold a summary TextView, or the cast lookups
		// fail.
		super.onBindView(view);
		((TextView) view.findViewById(android.R.id.summary)).setSingleLine(false);
		((TextView) view.findViewById(android.R.id.summary)).setMaxLines(Integer.MAX_VALUE);
	}
}
