/*
 * Builds FileProvider content URIs whose authority is the package name plus ".files-provider"; the
 * path overload first wraps the string in a File.
 */
package com.briravex.calendareventsnotifier;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class GenericFileProvider extends FileProvider {
	public static Uri getUriForFile (Context context, File file) {
		return getUriForFile(context, String.format("%s.files-provider", context.getPackageName()), file);
	}

	public static Uri getUriForFile (Context context, String path) {
		return getUriForFile(context, new File(path));
	}
}
