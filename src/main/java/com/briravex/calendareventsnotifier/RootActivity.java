/*
 * Activity base that lazily creates one root shell process, connects it on request and passes the
 * grant or denial to a single registered listener after showing a toast. For a given message
 * identifier it can show an information dialog once, remembered in application preferences, and
 * then connects only if the user accepts. The shell is disconnected when the activity is
 * destroyed.
 */
package com.briravex.calendareventsnotifier;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ShellProcess;

public class RootActivity extends AppCompatActivity implements ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
	public interface OnRootActionListener {
		void onRootInformationDialogCancelled();
		void onRootPermissionsGranted(ShellProcess shellProcess, Object userData);
		void onRootPermissionsDenied();
	}

	/**
	 * Created lazily by getShellProcess and kept for the activity's life; disconnect does not
	 * clear it, so a later connect reuses the same object.
	 */
	private ShellProcess iShellProcess = null;
	private OnRootActionListener iListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		this.disconnect();
		super.onDestroy();
	}

	public synchronized ShellProcess getShellProcess() {
		if (iShellProcess == null)
			iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
		return iShellProcess;
	}

	/**
	 * Null while not connected, so callers must check before using the executor.
	 */
	public ShellProcess.ShellProcessExecutor getShellProcessExecutor() {
		return this.isConnected() ? this.getShellProcess().getShellProcessExecutor() : null;
	}

	@Override
	public synchronized void onRootPermissionsGranted(ShellProcess shellProcess, Object userData) {
		Main.showToast(getBaseContext(), R.string.root_privileges_acquired, "other-toasts");
		if (iListener != null) iListener.onRootPermissionsGranted(shellProcess, userData);
	}

    @Override
    public synchronized void onRootPermissionsDenied() {
		Main.showToast(getBaseContext(), R.string.root_privileges_cant_be_acquired, "on-error");
        if (iListener != null) iListener.onRootPermissionsDenied();
    }

	public synchronized boolean isConnected() { return (iShellProcess != null) && (iShellProcess.isConnected()); }
	public synchronized boolean isConnectedOrConnecting() { return (iShellProcess != null) && (iShellProcess.isConnected() || iShellProcess.isConnecting()); }

	public synchronized void connect(String informationMessage, String uniqueMessageIdentifier) {
		if ((!isConnected()) && (!isConnectedOrConnecting())) {
			// Connects straight away when there is no message or no identifier, or when the
			// message was already shown for this identifier.
			if ((informationMessage == null) || (uniqueMessageIdentifier == null) || ApplicationPreferences.getBoolean(uniqueMessageIdentifier, false))
				ShellProcess.RootShellProcessConnectorTask.start(getShellProcess(), this);
			else {
				// The flag is set before the dialog appears, so the message is shown only once
				// even if the user cancels; the next connect call connects directly.
				ApplicationPreferences.putBoolean(uniqueMessageIdentifier, true);
				ShowMessageDialog dialog = new ShowMessageDialog(this, informationMessage);
				dialog.setTitle(R.string.information);
				// The tag records acceptance: it stays false unless the positive button sets it
				// true, so a dismissal by the negative button or in any other way reports a
				// cancellation.
				dialog.setTag(false);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if ((!(Boolean) ((ShowMessageDialog) dialog).getTag()) && (iListener != null))
							iListener.onRootInformationDialogCancelled();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ShowMessageDialog) dialog).setTag(true);
						// getActivity is used because inside this anonymous listener "this" is the
						// listener, not the activity.
						ShellProcess.RootShellProcessConnectorTask.start(getShellProcess(), getActivity());
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		}
	}
	public void connect(int informationMessageResourceId, String uniqueMessageIdentifier) {
		// A resource id of 0 means no message, which leads to a direct connection.
		this.connect((informationMessageResourceId != 0) ? getString(informationMessageResourceId) : null, uniqueMessageIdentifier);
	}

	public synchronized void disconnect() { if (iShellProcess != null) iShellProcess.disconnect(); }
	
	public synchronized void setListener(OnRootActionListener listener) { iListener = listener; }
	/**
	 * Clears only if the given listener is still the registered one, so an old listener
	 * unregistering can't drop a newer one.
	 */
	public synchronized void unsetListener(OnRootActionListener listener) { if (iListener == listener) iListener = null; }

	public RootActivity getActivity() { return this; }
}
