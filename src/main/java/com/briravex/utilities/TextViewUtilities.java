/*
 * Helpers for TextView setup: a line limit where zero or below means unlimited, and
 * HTML-to-Spanned conversion that keeps plain newlines as line breaks.
 */
package com.briravex.utilities;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

public class TextViewUtilities {
	public static void setMaxLines(TextView aTextView, int aMaxLines) {
		aTextView.setMaxLines((aMaxLines>0?aMaxLines:Integer.MAX_VALUE));
	}
	
	public static Spanned fromHtml(String aSource){
		int mVersion = Build.VERSION.SDK_INT; 
		aSource = aSource.replace("\n", "<br>");
    	return (mVersion>=Build.VERSION_CODES.N?Html.fromHtml(aSource, Html.FROM_HTML_MODE_COMPACT):Html.fromHtml(aSource));
	}
	
}
