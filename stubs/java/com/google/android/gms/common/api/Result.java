/* Stand-in for Google Play services (com.google.android.gms.common), which no registry here serves: the client connects at once; no watch is paired with this device. */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
