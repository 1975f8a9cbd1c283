package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	/** Runs the task on the pool, so that tasks don't wait for each other. */
	@SuppressWarnings("unchecked")
	public static <P> void execute(AsyncTask<P, ?, ?> aTask) {
		aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
