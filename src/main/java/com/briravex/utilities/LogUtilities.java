/*
 * Filters log messages by one global verbosity level and sends them to the Android log under one
 * shared tag. When enabled, it also appends them to a text file named after the app package on
 * external storage. initialize sets the level and the file path; before it is called the level is
 * DEBUG_ALL and no file is written. The error overloads log at DEBUG_ERRORS or above, and the
 * description overloads only at DEBUG_INFO or above. File output goes through logToFile, which
 * expands a throwable's cause chain into lines.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LogUtilities {
	public static final int DEBUG_NONE   =  0;
	public static final int DEBUG_ERRORS =  1;
	public static final int DEBUG_INFO   =  2;
	/**
	 * Levels are compared numerically, so 99 passes both the >= DEBUG_ERRORS and the >= DEBUG_INFO
	 * checks.
	 */
	public static final int DEBUG_ALL    = 99;
	
	private static String iTag = "";
	private static int iLogMode = DEBUG_ALL;
	private static String iLogFile = null;
	
	public static void setTag (String tag) {
		iTag = tag; 
	}

	private static String getMinimizedClassName (String class_name) {
		// For example, "com.a.Foo" gives "Foo", and a name without dots is returned unchanged.
		int i = class_name.lastIndexOf(".");
		return (i >= 0) ? class_name.substring(i + 1) : class_name;
	}
	
	/**
	 * The file is opened in append mode on every call and closed in finally; open and write
	 * failures are swallowed, so logging never throws to the caller.
	 */
	private static void logToFile (String title, String[] messages) {
		try {
			FileWriter file_writer = new FileWriter(iLogFile, true);
			BufferedWriter buffered_writer = new BufferedWriter(file_writer);
			try {
				if (title != null) buffered_writer.write(title + "\n");
				if (messages != null)
					for (int i = 0; i < messages.length; i++)
						buffered_writer.write(messages[i] + "\n");
			} catch (Exception e1) {
			} finally {
				buffered_writer.close();
			}
		} catch (Exception e2) {
		}
	}

	private static void logToFile (String title, Throwable e) {
		Throwable throwable = e;
		List<String> messages = new ArrayList<String> ();
		// Only the top throwable's message lacks a prefix; a wrapper with one cause yields its
		// message, its frames, " Caused by <cause message>", then the cause's frames.
		messages.add(throwable.getMessage());
		// Walk the cause chain, adding each stack trace
		while (true) {
			StackTraceElement[] stack_trace_elements = throwable.getStackTrace();
			if (stack_trace_elements == null) break;
			for (int i = 0; i < stack_trace_elements.length; i++)
				messages.add(String.format("  at %s.%s (%s:%d)", stack_trace_elements[i].getClassName(), stack_trace_elements[i].getMethodName(), stack_trace_elements[i].getFileName(), stack_trace_elements[i].getLineNumber()));
			throwable = throwable.getCause();
			if (throwable == null) break;
			messages.add(String.format(" Caused by %s", throwable.getMessage()));
		}
		logToFile(title, messages.toArray(new String[messages.size()]));
	}
	
	public static void show (Object caller, String explanation, Throwable e) {
		if (iLogMode >= DEBUG_ERRORS) {
			String tag = getMinimizedClassName(caller.getClass().getName());
			if (explanation != null) Log.e(iTag, String.format("%s: %s", tag, explanation));
			Log.e(iTag, String.format("%s: %s", tag, e.getMessage()));
			e.printStackTrace();
			// The title is built even when explanation is null, so the Throwable-only overloads
			// write "Name: null" as the file title.
			if (iLogFile != null) logToFile(String.format("%s: %s", tag, explanation), e);
		}
	}

	public static <T> void show (Class<T> caller, String explanation, Throwable e) {
		if (iLogMode >= DEBUG_ERRORS) {
			String tag = getMinimizedClassName(caller.getName());
			if (explanation != null) Log.e(iTag, String.format("%s: %s", tag, explanation));
			Log.e(iTag, String.format("%s: %s", tag, e.getMessage()));
			e.printStackTrace();
			if (iLogFile != null) logToFile(String.format("%s: %s", tag, explanation), e);
		}
	}

	public static void show (Object caller, Throwable e) {
		show(caller, null, e);
	}

	public static <T> void show (Class<T> caller, Throwable e) {
		show (caller, null, e);
	}

	public static void show (Object caller, String description) {
		if (iLogMode >= DEBUG_INFO) {
			String message = String.format("%s: %s", getMinimizedClassName(caller.getClass().getName()), description);
			Log.d(iTag, message);
			// The cast selects the String[] overload, so the file gets a title line only.
			if (iLogFile != null) logToFile(message, (String[]) null);
		}
	}

	public static <T> void show (Class<T> caller, String description) {
		if (iLogMode >= DEBUG_INFO) {
			String message = String.format("%s: %s", getMinimizedClassName(caller.getName()), description);
			Log.d(iTag, message);
			if (iLogFile != null) logToFile(message, (String[]) null);
		}
	}
	
	public static String getLogFilename (Context context) {
		// For package com.x.app this resolves to "<external root>/com.x.app.log".
		return String.format("%s/%s.log", Environment.getExternalStorageDirectory(), context.getPackageName());
	}
	
	public static File getLogFile (Context context) {
		return new File(getLogFilename(context));
	}
	
	public static void initialize (Context context, int log_mode, boolean log_to_file) {
		iLogMode = log_mode;
		iLogFile = log_to_file ? getLogFilename(context) : null;
	}

	public static void initialize (Context context, int log_mode, boolean log_to_file, Thread.UncaughtExceptionHandler uncaught_exceptions_handler) {
		// Replaces the process-wide default handler before the log settings are stored.
		Thread.setDefaultUncaughtExceptionHandler(uncaught_exceptions_handler);
		initialize (context, log_mode, log_to_file);
	}

	public static boolean isLoggingToFile () {
		return iLogFile != null;
	}
}
