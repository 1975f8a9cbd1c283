package com.briravex.utilities;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

public class ColorUtilities {
	public static int getColorFromResource(Context aContext, int aColorId) {
		return ContextCompat.getColor(aContext, aColorId);
	}

	/**
	 * Darkens a colour: aAmount holds one step per channel in its bytes (0x1515 takes 0x15 off the
	 * green and blue channels, and off the red through the third byte when present). Alpha is kept.
	 */
	public static int decrease(int aColor, int aAmount) {
		return shift(aColor, aAmount, -1);
	}

	public static int increase(int aColor, int aAmount) {
		return shift(aColor, aAmount, 1);
	}

	private static int shift(int aColor, int aAmount, int aSign) {
		int mRed = (aAmount >> 16) & 0xFF, mGreen = (aAmount >> 8) & 0xFF, mBlue = aAmount & 0xFF;
		if (mRed == 0) mRed = mGreen;
		return Color.argb(Color.alpha(aColor), clamp(Color.red(aColor) + aSign * mRed), clamp(Color.green(aColor) + aSign * mGreen), clamp(Color.blue(aColor) + aSign * mBlue));
	}

	private static int clamp(int aValue) {
		return Math.max(0, Math.min(255, aValue));
	}
}
