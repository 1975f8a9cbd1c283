package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	/** Runs the task on the pool, so that tasks don't wait for each other. */
	public static void execute(AsyncTask<Void, ?, ?> aTask) {
		aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
