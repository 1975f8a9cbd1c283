/* Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here serves: consent is not required and ads may be requested. */
package com.google.android.ump;

public class FormError {
	private final int iErrorCode;
	private final String iMessage;

	public FormError(int errorCode, String message) { iErrorCode = errorCode; iMessage = message; }

	public int getErrorCode() { return iErrorCode; }
	public String getMessage() { return iMessage; }
}
