package com.briravex.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A shell to run commands in: through su when root is required, a plain sh otherwise. Connecting
 * checks that the shell runs (and, with root, that it runs as root); where su is missing or
 * refused, the connection fails.
 */
public class ShellProcess {
	public enum RootMode { ROOT_REQUIRED, ROOT_NOT_NEEDED }

	private final RootMode iRootMode;
	private final ShellProcessExecutor iExecutor = new ShellProcessExecutor();
	private volatile boolean iConnected = false, iConnecting = false;

	public ShellProcess(Context aContext, RootMode aRootMode) {
		iRootMode = aRootMode;
	}

	private String getShell() {
		return (iRootMode == RootMode.ROOT_REQUIRED) ? "su" : "sh";
	}

	/** Blocks while the shell answers; call it off the main thread. */
	public synchronized boolean connect() {
		iConnecting = true;
		try {
			boolean mAnswered = iExecutor.run("id -u");
			iConnected = mAnswered && ((iRootMode == RootMode.ROOT_NOT_NEEDED) || "0".equals(iExecutor.getStandardOutput().trim()));
		} finally {
			iConnecting = false;
		}
		return iConnected;
	}

	public void disconnect() {
		iConnected = false;
	}

	public boolean isConnected() {
		return iConnected;
	}

	public boolean isConnecting() {
		return iConnecting;
	}

	/** Null while not connected. */
	public ShellProcessExecutor getShellProcessExecutor() {
		return iConnected ? iExecutor : null;
	}

	public class ShellProcessExecutor {
		private String iStandardOutput = null, iErrorOutput = null;

		private synchronized boolean run(String aCommand) {
			iStandardOutput = iErrorOutput = null;
			try {
				Process mProcess = new ProcessBuilder(getShell()).start();
				try (OutputStream mInput = mProcess.getOutputStream()) {
					mInput.write((aCommand + "\nexit\n").getBytes());
				}
				// The error output is read beside the standard output, so that the shell never
				// waits on a full pipe that is not being read.
				final String[] mError = { "" };
				Thread mErrorReader = new Thread() {
					@Override
					public void run() {
						try { mError[0] = read(mProcess.getErrorStream()); }
						catch (IOException e) { LogUtilities.show(ShellProcess.this, e); }
					}
				};
				mErrorReader.start();
				iStandardOutput = read(mProcess.getInputStream());
				mErrorReader.join();
				iErrorOutput = mError[0].isEmpty() ? null : mError[0];
				return mProcess.waitFor() == 0;
			} catch (IOException | InterruptedException e) {
				LogUtilities.show(ShellProcess.this, e);
				return false;
			}
		}

		/** True when the command ends well; its output is then read with the getters. */
		public boolean execute(String aCommand) {
			return iConnected && run(aCommand);
		}

		/** Runs the commands in one shell, one after the other. */
		public boolean execute(List<String> aCommands) {
			return execute(StringUtilities.join(aCommands, "\n"));
		}

		public String getStandardOutput() {
			return iStandardOutput;
		}

		/** Null when the command wrote nothing to its error output. */
		public String getErrorOutput() {
			return iErrorOutput;
		}
	}

	private static String read(InputStream aStream) throws IOException {
		ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
		byte[] mBuffer = new byte[4096];
		for (int mRead; (mRead = aStream.read(mBuffer)) > 0; ) mOutput.write(mBuffer, 0, mRead);
		return mOutput.toString();
	}

	/** Connects a shell in the background and tells the listener, on the main thread, how it went. */
	public static class RootShellProcessConnectorTask extends AsyncTask<Void, Void, Boolean> {
		public interface OnRootPermissionsListener {
			void onRootPermissionsGranted(ShellProcess aShellProcess, Object aUserData);
			void onRootPermissionsDenied();
		}

		private final ShellProcess iShellProcess;
		private final OnRootPermissionsListener iListener;
		private final Object iUserData;

		private RootShellProcessConnectorTask(ShellProcess aShellProcess, OnRootPermissionsListener aListener, Object aUserData) {
			iShellProcess = aShellProcess;
			iListener = aListener;
			iUserData = aUserData;
		}

		public static void start(ShellProcess aShellProcess, OnRootPermissionsListener aListener, Object aUserData) {
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(aShellProcess, aListener, aUserData));
		}

		public static void start(ShellProcess aShellProcess, OnRootPermissionsListener aListener) {
			start(aShellProcess, aListener, null);
		}

		@Override
		protected Boolean doInBackground(Void... aParams) {
			return iShellProcess.connect();
		}

		@Override
		protected void onPostExecute(Boolean aConnected) {
			if (aConnected) iListener.onRootPermissionsGranted(iShellProcess, iUserData);
			else iListener.onRootPermissionsDenied();
		}
	}
}
