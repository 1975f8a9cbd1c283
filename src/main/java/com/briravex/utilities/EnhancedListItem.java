package com.briravex.utilities;

import android.content.Context;
import android.view.View;

/**
 * An item of an EnhancedArrayAdapter: it names its layout and fills the view made from it. Hidden
 * items are left out of the adapter's positions.
 */
public abstract class EnhancedListItem {
	protected EnhancedArrayAdapter iAdapter;
	private boolean iVisible = true, iSelected = false, iChanged = false;

	protected EnhancedListItem(EnhancedArrayAdapter aAdapter) {
		iAdapter = aAdapter;
	}

	public abstract int getLayout();

	public abstract void initializeView(Context aContext, View aView, int aPosition);

	public boolean isVisible() {
		return iVisible;
	}

	public void setVisible(boolean aVisible) {
		iVisible = aVisible;
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isSelecteable() {
		return false;
	}

	public boolean isSelected() {
		return iSelected;
	}

	public void setSelected(boolean aSelected) {
		if (iSelected != aSelected) {
			iSelected = aSelected;
			iAdapter.selectionChanged(this, aSelected);
		}
	}

	/** Whether the item changed since the adapter last redrew it; asking clears the mark. */
	public boolean isChanged() {
		boolean mChanged = iChanged;
		iChanged = false;
		return mChanged;
	}

	/** Marks the item as changed and redraws the list. */
	public void notifyDataSetChanged() {
		iChanged = true;
		iAdapter.notifyDataSetChanged();
	}
}
