/*
 * Starts system screens through intents: document pickers that create or open a file of any type,
 * and the text-to-speech settings.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public class SystemIntents {
	private static final String ANY_FILE = "*/*";

	/** The storage access framework's file pickers exist from KitKat on. */
	public static boolean isFileChooserSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** The chosen file comes back to onActivityResult with aRequestCode. */
	public static void saveFileChooser(Activity aActivity, String aFileName, boolean aOpenable, int aRequestCode) {
		// ACTION_CREATE_DOCUMENT and ACTION_OPEN_DOCUMENT arrived with KitKat, hence the
		// isFileChooserSupported check; EXTRA_TITLE suggests the file's name.
		Intent mIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(ANY_FILE).putExtra(Intent.EXTRA_TITLE, aFileName);
		// CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
		if (aOpenable) mIntent.addCategory(Intent.CATEGORY_OPENABLE);
		aActivity.startActivityForResult(mIntent, aRequestCode);
	}

	public static void openFileChooser(Activity aActivity, String aFileName, boolean aOpenable, int aRequestCode) {
		Intent mIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(ANY_FILE).putExtra(Intent.EXTRA_TITLE, aFileName);
		if (aOpenable) mIntent.addCategory(Intent.CATEGORY_OPENABLE);
		aActivity.startActivityForResult(mIntent, aRequestCode);
	}

	public static void openTextToSpeechSettings(Activity aActivity) {
		// NEW_TASK opens the settings in a task of their own. startActivity throws
		// ActivityNotFoundException if nothing handles the action.
		aActivity.startActivity(new Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
