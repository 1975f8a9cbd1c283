/*
 * Sleeps without a checked exception; an interrupt ends the wait early and sets the thread's flag
 * again.
 */
package com.briravex.utilities;

public class ThreadUtilities {
	public static void sleep(long aMilliseconds) {
		try {
			Thread.sleep(aMilliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
