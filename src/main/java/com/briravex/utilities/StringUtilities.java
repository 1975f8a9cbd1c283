/*
 * Static string helpers: null-aware checks, bounded lookup by index, shortening, splitting on
 * literal text, parsing to longs, and joining. Every join overload ends in join(List, String,
 * String), which picks the separator placed before each item after the first.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtilities {
	public static boolean isNullOrEmpty(String aValue) {
		return (aValue == null) || aValue.isEmpty();
	}

	/**
	 * Text with spaces, a sign-less decimal point or a value beyond the long range gives false,
	 * because parseLong throws NumberFormatException for each of them, and for null too.
	 */
	public static boolean isLong(String aValue) {
		try {
			Long.parseLong(aValue);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The text for an index, or aDefault when the index lies outside the array. */
	public static String getStringByIndex(String[] aValues, int aIndex, String aDefault) {
		return ((aIndex >= 0) && (aIndex < aValues.length)) ? aValues[aIndex] : aDefault;
	}

	/** Cuts a text longer than aMaxLength, ending it with an ellipsis. */
	public static String reduce(String aValue, int aMaxLength) {
		// Example: "abcdef" with a max of 4 gives "abc…", four characters in all. With a max of 0
		// the cut never goes below zero, so the result is "…".
		return ((aValue == null) || (aValue.length() <= aMaxLength)) ? aValue : aValue.substring(0, Math.max(0, aMaxLength - 1)) + "\u2026";
	}

	/**
	 * The separator is matched as literal text, not as a pattern. Empty pieces are kept, so "a,,b"
	 * gives [a, , b] and "" gives one empty item, while null gives an empty list.
	 */
	public static ArrayList<String> split(String aValue, String aSeparator) {
		ArrayList<String> mResult = new ArrayList<String>();
		if (aValue != null) {
			int mStart = 0, mEnd;
			while ((mEnd = aValue.indexOf(aSeparator, mStart)) >= 0) {
				mResult.add(aValue.substring(mStart, mEnd));
				mStart = mEnd + aSeparator.length();
			}
			mResult.add(aValue.substring(mStart));
		}
		return mResult;
	}

	public static long[] toLongs(String[] aValues) {
		long[] mResult = new long[aValues.length];
		// Each item is trimmed before parsing, so " 12 " is accepted; any item that is not a
		// number throws NumberFormatException.
		for (int i = 0; i < aValues.length; i++) mResult[i] = Long.parseLong(aValues[i].trim());
		return mResult;
	}

	/** Joins the items with aSeparator, and the last two of them with aLastSeparator. */
	public static String join(List<String> aValues, String aSeparator, String aLastSeparator) {
		if (aValues == null) return null;
		StringBuilder mResult = new StringBuilder();
		for (int i = 0, size = aValues.size(); i < size; i++) {
			// Example: [a, b, c] with ", " and " and " gives "a, b and c". A single item gets no
			// separator, and an empty list gives "".
			if (i > 0) mResult.append((i == size - 1) ? aLastSeparator : aSeparator);
			mResult.append(aValues.get(i));
		}
		return mResult.toString();
	}

	public static String join(List<String> aValues, String aSeparator) {
		return join(aValues, aSeparator, aSeparator);
	}

	public static String join(String[] aValues, String aSeparator, String aLastSeparator) {
		return (aValues == null) ? null : join(Arrays.asList(aValues), aSeparator, aLastSeparator);
	}

	public static String join(String[] aValues, String aSeparator) {
		return join(aValues, aSeparator, aSeparator);
	}

	/** Joins aCount items from aFrom on. */
	public static String join(String[] aValues, String aSeparator, int aFrom, int aCount) {
		// subList throws when the range leaves the array. Example: aFrom 1 and aCount 2 on [a, b,
		// c, d] joins b and c.
		return join(Arrays.asList(aValues).subList(aFrom, aFrom + aCount), aSeparator);
	}

	public static String join(long[] aValues, String aSeparator) {
		List<String> mValues = new ArrayList<String>();
		for (long mValue : aValues) mValues.add(Long.toString(mValue));
		return join(mValues, aSeparator);
	}

	public static String join(int[] aValues, String aSeparator) {
		List<String> mValues = new ArrayList<String>();
		for (int mValue : aValues) mValues.add(Integer.toString(mValue));
		return join(mValues, aSeparator);
	}
}
