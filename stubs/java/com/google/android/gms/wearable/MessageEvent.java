/* Stand-in for the Wearable API of Google Play services (com.google.android.gms.wearable), which no registry here serves: no watch is paired, so there are no nodes and a message reaches nobody. */
package com.google.android.gms.wearable;

public interface MessageEvent {
	String getPath();
	byte[] getData();
}
