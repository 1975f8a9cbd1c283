package com.briravex.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtilities {
	/**
	 * The file behind a Uri: a file Uri gives its own path; a content Uri is copied into the app's
	 * cache. Null when it can't be read.
	 */
	public static File getFile(Context aContext, Uri aUri) {
		if (aUri == null) return null;
		if ("file".equals(aUri.getScheme())) return new File(aUri.getPath());
		try (InputStream mInput = aContext.getContentResolver().openInputStream(aUri)) {
			if (mInput == null) return null;
			File mFile = File.createTempFile("uri", null, aContext.getCacheDir());
			try (OutputStream mOutput = new FileOutputStream(mFile)) {
				byte[] mBuffer = new byte[8192];
				for (int mRead; (mRead = mInput.read(mBuffer)) > 0; ) mOutput.write(mBuffer, 0, mRead);
			}
			return mFile;
		} catch (Exception e) {
			LogUtilities.show(UriUtilities.class, e);
			return null;
		}
	}
}
