/*
 * Keeps an ordered list of Data wrappers, each with a process-wide unique id, behind synchronized
 * methods. It remembers the most recently removed item and its index so that item can be restored.
 * Any insertion clears that memory, so undelete only reverses the last removal if nothing was
 * added since. moveItem is a remove followed by an add, so a move also clears the undo record.
 */
package com.h6ah4i.android.advrecyclerview.common.data;

import java.util.ArrayList;
import java.util.List;

public class DataProvider {
	
	/**
	 * Static counter shared by all providers, so ids are unique across lists; the first id handed
	 * out is 1.
	 */
	private static int iLastAssignedId = 0;
		
	private static synchronized int getNewId() {
		return ++iLastAssignedId;
	}
	 
	public static class Data {
		public final int id;
		public Object object;
		
		public Data(Object object) {
			id = DataProvider.getNewId();
			this.object = object;
		}

		@Override
		public String toString() {
			return (this.object == null)?"":this.object.toString();
		}
	};

	private int iLastDeletedIndex;
	private Data iLastDeleted = null;
	private final List<Data> iItems = new ArrayList<Data>();
	
	public DataProvider() {}
	
	public synchronized int getCount() {
		return iItems.size();
	}

	public synchronized Data getItem(int index) {
		return iItems.get(index);
	}
	
	public synchronized int getIndex(Data data) {
		return iItems.indexOf(data);
	}
	
	public synchronized void removeItem(int index) {
		// Out-of-range indexes, including -1 from indexOf when the data is absent, are ignored and
		// leave the undo record as it was.
		if ((index >= 0) && (index < iItems.size())) {
			iLastDeletedIndex = index;
			iLastDeleted = iItems.remove(index);
		}
	}

	public synchronized void removeItem(Data data) {
		removeItem(iItems.indexOf(data));
	}
	
	public synchronized void addItem(int position, Data data) {
		iItems.add(position, data);
		iLastDeleted =  null;
	}

	/**
	 * toPosition applies to the list after the removal: moving 0 to 2 in [A,B,C] gives [B,C] and
	 * then [B,C,A]. The method itself is not synchronized, so another thread can change the list
	 * between its steps.
	 */
	public void moveItem(int fromPosition, int toPosition) {
		Data data = getItem(fromPosition);
		removeItem(fromPosition);
		addItem(toPosition, data);
	}
	
	public synchronized Data addItem(Object object) {
		Data data = new Data(object);
		addItem(iItems.size(), data);
		return data;
	}
	
	public synchronized void undelete() {
		if (iLastDeleted != null) {
			iItems.add(iLastDeletedIndex, iLastDeleted);
			iLastDeleted = null;
		}
	}
	
	public synchronized boolean canUndelete() {
		return (iLastDeleted != null);
	}
	
	public synchronized void cancelUndelete() {
		iLastDeleted = null;
	}
	
	public synchronized Data getLastDeleted() {
		return iLastDeleted;
	}
}
