/*
 * Presents only the items whose isVisible is true. Each position the list view asks about is
 * mapped to the n-th visible item by a linear scan of the full backing list, while getAllItems and
 * the selection queries read the backing list directly. Each item supplies its own layout and
 * fills its own view, and the optional layout array turns those layouts into view types for
 * recycling. Selection mode and the selection listener are adapter state that items report back
 * into.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
	public interface OnSelectionChanged {
		void onSelectionChanged(EnhancedArrayAdapter adapter);
	}

	private boolean iSelecting = false;
	private OnSelectionChanged iOnSelectionChanged = null;
	private int[] iLayoutViews;

	public EnhancedArrayAdapter(Context context, int[] layoutViews) {
		super(context, 0, new ArrayList<EnhancedListItem>());
		iLayoutViews = layoutViews;
	}

	public EnhancedArrayAdapter(Context context) {
		this(context, null);
	}
	
	@Override
	public int getCount() {
		int count, result = 0;
		for (count=super.getCount() ; count > 0 ; -- count) {
			if (super.getItem(count - 1).isVisible()) ++ result;
		}
		return result;
	}
	
	/**
	 * Positions count visible items only: with A visible, B hidden and C visible, position 1
	 * returns C. A position past the last visible item returns null.
	 */
	@Override
	public EnhancedListItem getItem(int position) {
		int count = super.getCount();
		for (int i=0 ; i < count ; ++ i) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible()) {
				-- position;
				if (position < 0) return item;
			}
		}
		return null;
	}
	
	public List<EnhancedListItem> getAllItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i=0 ; i < count ; ++ i) result.add(super.getItem(i));
		return result;
	}

	public List<EnhancedListItem> getItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i=0 ; i < count ; ++ i) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible()) result.add(item);
		}
		return result;
	}
	
	/**
	 * Scans visible positions, so hidden items are never returned.
	 */
	public List<EnhancedListItem> getItems(int layout) {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = getCount();
		for (int i=0 ; i < count ; ++ i) {
			EnhancedListItem item = getItem(i);
			if (item.getLayout() == layout) result.add(item);
		}
		return result;
	}
	
	/**
	 * Returns the item's visible position, or -1 when it is not found among the visible items.
	 */
	public int getPosituion(EnhancedListItem item) {
		for (int i=0, count=super.getCount() ; i < count ; ++ i) if (getItem(i) == item) return i;
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}

	public boolean isVisible(int position) {
		return getItem(position).isVisible();
	}

	/**
	 * Turning off auto-notify stops clear and addAll from each redrawing the list; the single
	 * notifyDataSetChanged redraws once, and ArrayAdapter turns auto-notify back on inside it.
	 */
	public void reload(List<? extends EnhancedListItem> data) {
		setNotifyOnChange(false);
		clear();
		addAll(data);
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		return (iLayoutViews == null) ? 1 : iLayoutViews.length;
	}
	
	/**
	 * The view type is the index of the item's layout in iLayoutViews: with {a, b}, an item using
	 * b gets type 1, and a layout not in the array gets 0.
	 */
	@Override
	public int getItemViewType(int position) {
		if (iLayoutViews != null) {
			int layoutId = getItem(position).getLayout();
			for (int i=0 ; i < iLayoutViews.length ; ++ i) if (iLayoutViews[i] == layoutId) return i;
		}
		return 0;
	}

	/**
	 * A recycled convertView is reused as it is, so initializeView has to set everything the view
	 * shows.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EnhancedListItem item = getItem(position);
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(item.getLayout(), null);
		}
		item.initializeView(getContext(), view, position);
		return view;
	}
	
	/**
	 * Position is a visible position; nothing is removed when it is past the last visible item.
	 */
	public EnhancedListItem remove(int position) {
		EnhancedListItem removedElement = getItem(position);
		if (removedElement != null) remove(removedElement);
		return removedElement;
	}
	
	public void setSelecting(boolean state) {
		iSelecting = state;
		notifyDataSetChanged();
	}
	
	public boolean isSelecting() {
		return iSelecting;
	}
	
	/**
	 * The arguments are not passed on; the listener receives only the adapter and can query
	 * getSelectedItems.
	 */
	public void selectionChanged(EnhancedListItem item, boolean selected) {
		if (iOnSelectionChanged != null) iOnSelectionChanged.onSelectionChanged(this);
	}
	
	public void setOnSelectionChangedListener(OnSelectionChanged listener) {
		iOnSelectionChanged = listener;
	}
	
	public List<EnhancedListItem> getSelectedItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i=0 ; i < count ; ++ i) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelected()) result.add(item);
		}
		return result;
	}
	
	public boolean selectionExists() {
		int count = super.getCount();
		for (int i=0 ; i < count ; ++ i) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelected()) return true;
		}
		return false;
	}
	
	public boolean selectionSupported() {
		int count = super.getCount();
		for (int i=0 ; i < count ; ++ i) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelecteable()) return true;
		}
		return false;
	}

	/**
	 * isChanged is called on every item, hidden ones included, before the list redraws.
	 */
	@Override
	public void notifyDataSetChanged() {
		List<EnhancedListItem> items = getAllItems();
		for (EnhancedListItem item : items) item.isChanged();
		super.notifyDataSetChanged();
	}
}
