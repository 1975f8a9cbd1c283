/* Stand-in for Google Play services (com.google.android.gms.common), which no registry here serves: the client connects at once; no watch is paired with this device. */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int iErrorCode;

	public ConnectionResult(int errorCode) { iErrorCode = errorCode; }

	public boolean isSuccess() { return iErrorCode == SUCCESS; }
}
