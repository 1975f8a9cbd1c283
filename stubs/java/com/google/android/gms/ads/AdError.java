/* Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves: no ad is ever filled, so the app runs its no-ad paths. */
package com.google.android.gms.ads;

public class AdError {
	private final int iCode;
	private final String iMessage;

	public AdError(int code, String message) { iCode = code; iMessage = message; }

	public int getCode() { return iCode; }
	public String getMessage() { return iMessage; }
}
