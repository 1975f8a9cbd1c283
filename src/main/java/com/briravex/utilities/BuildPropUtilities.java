/*
 * Reads Android system properties by running getprop in a ShellProcess. The shell is either one
 * the caller has already connected, or a temporary non-root one that is opened and then
 * disconnected around a single read.
 */
package com.briravex.utilities;

import android.content.Context;

public class BuildPropUtilities {
	private static final String GET_PROPERTY_COMMAND = "getprop %s";

	public static String getProperty(ShellProcess shellProcess, String property) { // Needs an active shell process
		try {
			ShellProcess.ShellProcessExecutor bash = shellProcess.getShellProcessExecutor();
			if (bash.execute(String.format(GET_PROPERTY_COMMAND, property))) {
				// Any error output counts as failure, and the method returns null.
				if (bash.getErrorOutput() == null) return bash.getStandardOutput();
			}
		} catch (Exception e) { LogUtilities.show(BuildPropUtilities.class, e); }
		return null;
	}

	public static String getProperty(Context context, String property) {
		String value = null;
		// The finally block disconnects only after a successful connect.
		ShellProcess androidProcess = new ShellProcess(context, ShellProcess.RootMode.ROOT_NOT_NEEDED);
		if (androidProcess.connect()) {
			try { value = getProperty(androidProcess, property); }
			catch (Exception e) { LogUtilities.show(BuildPropUtilities.class, e); }
			finally { androidProcess.disconnect(); }
		}
		return value;
	}
}
