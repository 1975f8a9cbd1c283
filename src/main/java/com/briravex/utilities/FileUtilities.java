/*
 * Static file helpers: path canonicalisation and symbolic-link detection, a path-prefix test,
 * extension extraction, stream and file copying, and creation of cache and regular files. Most
 * methods catch exceptions, pass them to LogUtilities.show and report failure as a null or false
 * result instead of throwing.
 */
package com.briravex.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Returns null when the path cannot be resolved.
	 */
	public static File getCanonicalFile(String pPath) {
		try {
			return new File(pPath).getCanonicalFile();
		} catch (Exception exception) {
			LogUtilities.show(FileUtilities.class, exception);
			return null;
		}
	}
	
	public static boolean isSymLink(String pPath) {
		try {
			File file = new File(pPath);
			File canon;
			// Only the parent is canonicalised, so links in ancestor directories are resolved
			// first and any remaining difference must come from the last component. For /a/link
			// pointing to /b/t, canon is /a/link, its canonical form is /b/t, and the result is
			// true.
			if (file.getParent() == null) {
				canon = file;
			} else {
				File canonDir = file.getParentFile().getCanonicalFile();
				canon = new File(canonDir, file.getName());
			}
			return !(canon.getCanonicalFile().equals(canon.getAbsoluteFile()));
		} catch (Exception exception) {
			LogUtilities.show(FileUtilities.class, exception);
			return false;
		}
	}
	
	/**
	 * True when pString equals pSuperString or lies below it at a path boundary: "/a/b/c" under
	 * "/a/b" is true, "/a/bc" is false, and anything starting with "/a/" is true.
	 */
	public static boolean isSuccessor(String pString, String pSuperString) {
		boolean returned = false;

		if (pString.equals(pSuperString)) {
			return true;
		}
		if (pString.startsWith(pSuperString)) {
			if (pSuperString.endsWith("/")) {
				return true;
			}
			// The equal case returned above, so pString is strictly longer here and the
			// one-character substring stays in range.
			String nextChar = pString.substring(pSuperString.length(), pSuperString.length() + 1);
			return nextChar.equals("/");
		}
		return returned;
	}
	
	public static String getFileExtension(String pFileName) {
		// Only the text after the last dot counts: "x.tar.gz" gives "gz", and a name without a dot
		// gives "".
		int index = pFileName.lastIndexOf(".");
		if (index == -1) return "";
		return pFileName.substring(index + 1);
	}
	
	/**
	 * Leaves both streams open for the caller to close; on failure, part of the data may already
	 * have been written.
	 */
	public static boolean copy(InputStream pInputStream, OutputStream pOutputStream) {
		boolean returned = false;
		try {
			byte[] buffer = new byte[FileUtilities.BUFFER_SIZE];
			int n;
			for (;;) {
				n = pInputStream.read(buffer);
				// read returns -1 at end of stream; a read of 0 also stops the loop.
				if (n <= 0) break;
				pOutputStream.write(buffer, 0, n);
			}
			returned = true;
		} catch (Exception exception) {
			LogUtilities.show(FileUtilities.class, exception);
		}
		return returned;
	}
	
	public static boolean copy(File pSource, File pDest) {
		boolean returned = false;
		InputStream fileInputStream = null;
		OutputStream fileOutputStream = null;
		try {
			fileInputStream = new FileInputStream(pSource);
			fileOutputStream = new FileOutputStream(pDest);
			returned = copy(fileInputStream, fileOutputStream);
		} catch (Exception exception) {
			LogUtilities.show(FileUtilities.class, exception);
		} finally {
			// A failure while closing or flushing turns an earlier success into false, because the
			// output may be incomplete.
			try {
				if (fileInputStream != null) fileInputStream.close();
				if (fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			} catch (Exception exception) {
				LogUtilities.show(FileUtilities.class, exception);
				returned = false;
			}
		}
		return returned;
	}
	
	public static boolean copy(File pSource, String pDest) {
		if (pSource.exists()) {
			File dest = new File(pDest);
			// An existing destination is deleted before copying; a missing source returns false
			// and leaves the destination untouched.
			if (dest.exists()) dest.delete();
			return copy(pSource, dest);
		} else {
			return false;
		}
	}
	
	public static boolean copy(String pSource, String pDest) {
		return copy(new File(pSource), pDest);
	}
	
	public static File createTempFile(Context pContext, String pPrefix, String pSuffix, boolean pExternal) {
		File file = null;
		try {
			// File.createTempFile chooses a unique name and creates the file; a prefix shorter
			// than three characters makes it throw, so null is returned.
			file = File.createTempFile(pPrefix, pSuffix, ((pExternal) ? pContext.getExternalCacheDir() : pContext.getCacheDir()));
		} catch (Exception exception) {
			LogUtilities.show(FileUtilities.class, exception);
		}
		return file;
	}
	
	public static File createTempFile(Context pContext, String pName, boolean pExternal) {
		File file = null;
		try {
			// Only builds the path: the file is not created, and an existing one is left as it is.
			file = new File((pExternal) ? pContext.getExternalCacheDir() : pContext.getCacheDir(), pName);
		} catch (Exception exception) {
			LogUtilities.show(FileUtilities.class, exception);
		}
		return file;
	}
	
	public static boolean createFile(File pFile, boolean pDelete) {
		try {
			if (pDelete) pFile.delete();
			if (! pFile.exists()) {
				File parent = pFile.getParentFile();
				if (parent != null) parent.mkdirs();
				pFile.createNewFile();
			}
		} catch (Exception exception) {
			LogUtilities.show(FileUtilities.class, exception);
		}
		// Success is judged by whether the file exists afterwards, so with pDelete false an
		// already present file also counts as success.
		return pFile.exists();
	}
	
	public static boolean createFile(File pFile) {
		return createFile(pFile, false);
	}
	
	public static long lastModified(File pFile) {
		// Returns 0 for a missing file.
		return pFile.lastModified();
	}
}
