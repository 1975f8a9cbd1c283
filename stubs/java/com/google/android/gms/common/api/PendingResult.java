/* Stand-in for Google Play services (com.google.android.gms.common), which no registry here serves: the client connects at once; no watch is paired with this device. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is known at once; callbacks are still delivered later, on the main thread. */
public class PendingResult<R extends Result> {
	private final R iResult;

	public PendingResult(R result) { iResult = result; }

	public R await() { return iResult; }

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() { callback.onResult(iResult); }
		});
	}
}
