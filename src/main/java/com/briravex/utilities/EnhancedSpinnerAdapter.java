/*
 * Feeds a Spinner from a SparseArray that maps integer identifiers to titles. A row's id is its
 * key, and its position is that key's rank in ascending key order. Constructors copy items in, and
 * list and array inputs are keyed by their position. addItem pushes changes to the registered
 * DataSetObserver instances. Views are inflated fresh on each call and pass titles to
 * StringUtilities.reduce with a smaller limit for the closed spinner than for the drop-down.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {

	/**
	 * Returned by both getItemIndex lookups when nothing matches.
	 */
	public static final int NO_ITEM = -1;
	
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	
	private Context iContext;
	private SparseArray<String> iItems;
	private List<DataSetObserver> iObservers;

	EnhancedSpinnerAdapter(Context context) {
		// The cast selects the SparseArray constructor, and passing null yields an empty adapter.
		this(context, (SparseArray<String>) null);
	}
	
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		iContext = context;
		// Entries are copied, so later changes to the caller's SparseArray do not reach the
		// adapter.
		iItems = new SparseArray<String>();
		if (items != null)
			for (int i = 0; i < items.size(); i++)
				iItems.put(items.keyAt(i), items.valueAt(i));
		iObservers = new ArrayList<DataSetObserver>();
	}

	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		if (items != null)
			for (int i = 0; i < items.size(); i++)
				iItems.put(i, items.get(i));
	}
	
	public EnhancedSpinnerAdapter(Context context, String[] items) {
		this(context);
		if (items != null) 
			for (int i = 0; i < items.length; i++)
				iItems.put(i, items[i]);
	}
	
	/**
	 * Putting an existing identifier replaces its title. The index is read after insertion because
	 * keys stay sorted: with keys 0, 5 and 9, adding 3 returns 1.
	 */
	public int addItem(int identifier, String item) {
		iItems.put(identifier, item);
		notifyDataSetChanged();
		return iItems.indexOfKey(identifier);
	}
	
	public void addItem(String item) {
		// The new key is the current count: with items keyed 0..2, the new item gets key 3.
		addItem(iItems.size(), item);
	}
	
	@Override
	public int getCount() {
		return iItems.size();
	}

	@Override
	public Object getItem(int index) {
		return iItems.valueAt(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are the SparseArray keys, not positions.
		return iItems.keyAt(index);
	}

	public int getItemIndex(long identifier) {
		for (int i = 0; i < iItems.size(); i++) {
			if (iItems.keyAt(i) == identifier) return i;
		}
		return NO_ITEM;
	}

	public int getItemIndex(String item) {
		for (int i = 0; i < iItems.size(); i++) {
			if (iItems.valueAt(i).equals(item)) return i;
		}
		return NO_ITEM;
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// convertView is not reused; a new row is inflated on every call.
		convertView = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, parent, false);
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(StringUtilities.reduce((String) getItem(index), MAX_SHORT_TITLE_LENGTH));
		return convertView;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) {
			if ((observer != null) && (! iObservers.contains(observer))) iObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) {
			if (observer != null) iObservers.remove(observer);
		}
	}

	public void notifyDataSetChanged() {
		synchronized(iObservers) {
			// Observers are called while the observer list's lock is held.
			for (DataSetObserver observer : iObservers) observer.onChanged();
		}
	}

	@Override
	public int getItemViewType(int position) {
		return android.R.layout.simple_spinner_item;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getDropDownView(int index, View convertView, ViewGroup parent) {
		convertView = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(StringUtilities.reduce((String) getItem(index), MAX_DROP_DOWN_TITLE_LENGTH));
		return convertView;
	}
	
	public List<Integer> getIdentifiers() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < iItems.size(); i++) list.add(iItems.keyAt(i));
		return list;
	}
	
	public List<String> getValues() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < iItems.size(); i++) list.add(iItems.valueAt(i));
		return list;
	}
}
