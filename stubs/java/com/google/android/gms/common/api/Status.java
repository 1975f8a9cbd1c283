/* Stand-in for Google Play services (com.google.android.gms.common), which no registry here serves: the client connects at once; no watch is paired with this device. */
package com.google.android.gms.common.api;

public class Status {
	private final boolean iSuccess;

	public Status(boolean success) { iSuccess = success; }

	public boolean isSuccess() { return iSuccess; }

	@Override
	public String toString() { return iSuccess ? "Status{SUCCESS}" : "Status{FAILURE}"; }
}
