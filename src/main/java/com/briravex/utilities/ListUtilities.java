/*
 * Static helpers for lists and arrays. They cover lookup with a default index, in-place sorting of
 * longs, and conversion between a separated string and lists of strings, longs or integers. They
 * also copy, merge and compare lists. Split and join overloads share VALUES_SEPARATOR as their
 * default, so values joined by getString split back with getStrings, getLongs or getIntegers.
 * Methods that take a target list add to it in place and return it, creating a new list when null
 * is passed.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ListUtilities {
	private static final String VALUES_SEPARATOR = "\n";

	public static int indexOf(List<?> pList, Object pObject, int pDefaultValue) {
		int index = pList.indexOf(pObject); 
		return (index != -1) ? index : pDefaultValue;
	}
	
	public static int indexOf(Object[] pArray, Object pObject, int pDefaultValue) {
		if (pArray != null) {
			// Uses equals; a null element matches only a null pObject.
			for (int index=0; index<pArray.length; index++) if (pArray[index] == null ? pObject == null : pArray[index].equals(pObject)) return index;
		}
		return pDefaultValue;
	}
	
	/**
	 * Sorts in place and returns the same list, or null for null; null elements fail when unboxed
	 * in the comparator.
	 */
	public static List<Long> sort(List<Long> pList, boolean pAscendent) {
		if (pList != null) {
			if (pAscendent) {
				Collections.sort(pList, new Comparator<Long>() {
					@Override
					public int compare(Long lhs, Long rhs) {
						if (lhs < rhs) return -1;
						if (lhs > rhs) return 1;
						return 0;
					}
				});
			} else {
				Collections.sort(pList, new Comparator<Long>() {
					@Override
					public int compare(Long lhs, Long rhs) {
						if (lhs < rhs) return 1;
						if (lhs > rhs) return -1;
						return 0;
					}
				});
			}
		}
		return pList;
	}
	
	public static List<String> getStrings(List<String> pList, String pStrings, String pSeparator) {
		if (pList == null) pList = new ArrayList<String>();
		// split treats pSeparator as a regular expression, so "|" or "." must be escaped; it also
		// drops trailing empty pieces, so "a\n\nb\n" adds "a", "", "b".
		if (pStrings != null && pStrings.length() > 0) for (String string : pStrings.split(pSeparator)) pList.add(string);
		return pList;
	}
	
	public static List<String> getStrings(List<String> pList, String pStrings) {
		return getStrings(pList, pStrings, VALUES_SEPARATOR);
	}
	
	public static List<String> getStrings(String pStrings, String pSeparator) {
		return getStrings(null, pStrings, pSeparator);
	}
	
	public static List<String> getStrings(String pStrings) {
		return getStrings(null, pStrings, VALUES_SEPARATOR);
	}

	public static String getString(List<?> pList, String pSeparator) {
	    String string = "";
	    if (pList != null && ! pList.isEmpty()) {
	    	String separator = "";
	        int size = pList.size();
	        for (int index=0; index<size; index++) {
	        	// The separator is empty only for the first item, so [1, 2, 3] with "," gives
	        	// "1,2,3"; a null element throws here, while the array overload prints it as
	        	// "null".
	        	string += String.format("%s%s", separator, pList.get(index).toString());
	        	separator = pSeparator;
	        }
	    }
	    return string;
	}
	
	public static String getString(List<?> pList) {
		return getString(pList, VALUES_SEPARATOR);
	}

	public static String getString(String[] pArray, String pSeparator) {
	    String string = "";
	    if (pArray != null && pArray.length > 0) {
	    	String separator = "";
	    	for (String value : pArray) {
	    		string += String.format("%s%s", separator, value);
	    		separator = pSeparator;
	    	}
	    }
	    return string;
	}
	
	public static String getString(String[] pArray) {
		return getString(pArray, VALUES_SEPARATOR);
	}
	
	public static List<Long> getLongs(List<Long> pList, String pLongs, String pSeparator) {
		if (pList == null) pList = new ArrayList<Long>();
		// Tokens are not trimmed, and a bad one throws NumberFormatException out of this method,
		// leaving any values already parsed in pList.
		if (pLongs != null && pLongs.length() > 0) for (String number : pLongs.split(pSeparator)) pList.add(Long.parseLong(number));
		return pList;
	}
	
	public static List<Long> getLongs(List<Long> pList, String pLongs) {
		return getLongs(pList, pLongs, VALUES_SEPARATOR);
	}
	
	public static List<Long> getLongs(String pLongs, String pSeparator) {
		return getLongs(null, pLongs, pSeparator);
	}
	
	public static List<Long> getLongs(String pLongs) {
		return getLongs(null, pLongs, VALUES_SEPARATOR);
	}
	
	public static List<Integer> getIntegers(List<Integer> pList, String pIntegers, String pSeparator) {
		if (pList == null) pList = new ArrayList<Integer>();
		if (pIntegers != null && pIntegers.length() > 0) for (String number : pIntegers.split(pSeparator)) pList.add(Integer.parseInt(number));
		return pList;
	}
	
	public static List<Integer> getIntegers(List<Integer> pList, String pIntegers) {
		return getIntegers(pList, pIntegers, VALUES_SEPARATOR);
	}
	
	public static List<Integer> getIntegers(String pIntegers, String pSeparator) {
		return getIntegers(null, pIntegers, pSeparator);
	}
	
	public static List<Integer> getIntegers(String pIntegers) {
		return getIntegers(null, pIntegers, VALUES_SEPARATOR);
	}
	
	/**
	 * Shallow copy: the items themselves are shared; null gives null.
	 */
	public static <T> List<T> clone(List<T> pList) {
	    List<T> clone = null;
	    if (pList != null) {
	    	clone = new ArrayList<T>();
            for (T item : pList) {
            	clone.add(item);
            }
	    }
		return clone;
	}
	
	public static List<String> trim(List<String> pList) {
	    if (pList != null) {
	        for (int index=0; index<pList.size(); index++) {
	        	// Replaces each element in place; a null element throws.
	        	pList.set(index, pList.get(index).trim());
	        }
	    }
		return pList;
	}

	public static <E> void copy(List<E> pList, List<E> pSource) {
		// pList is emptied first, so a null pSource leaves it empty.
		pList.clear();
		if (pSource != null) {
			for (E item : pSource) pList.add(item);
		}
	}

	public static <E> void combine(List<E> pList, List<E> pSource, boolean pAllowDuplicates) {
		if (pSource != null && ! pSource.isEmpty()) {
			Iterator<E> iterator = pSource.iterator();
			while (iterator.hasNext()) {
				E item = iterator.next();
				// Checks against pList as it grows, so duplicates within pSource are dropped too:
				// [a] combined with [a, b, b] gives [a, b].
				if (pAllowDuplicates || ! pList.contains(item)) pList.add(item);
			}
		}
	}
	
	public static <E> boolean equals(List<E> pList1, List<E> pList2) {
		if (pList1 == null) return (pList2 == null);
		if (pList2 == null) return (pList1 == null);
		// After the size check, each element of pList1 only needs to appear somewhere in pList2,
		// so order and counts are ignored: [a, a, b] equals [a, b, b].
		if (pList1.size() != pList2.size()) return false;
		Iterator<E> iterator = pList1.iterator();
		while (iterator.hasNext()) if (! pList2.contains(iterator.next())) return false;
		return true;
	}
}
